/*
 * Row that shows a DealInfoSection2Item's value and name in its first two child text views, in
 * that order.
 */
package com.evnenix.ipaygold.fedex.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.listitems.DealInfoSection2Item;

public class DealInfoSection2View extends BaseItemView {
	TextView value;
	TextView name;
	
	public DealInfoSection2View(Context context) {
		super(context);
	}
	
	public DealInfoSection2View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DealInfoSection2View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void init() {
		value = (TextView) getChildAt(0);
		name = (TextView) getChildAt(1);
		
	}
	
	@Override
	protected void onUpdate() {
		// Both texts are replaced on each update, so nothing from an earlier bound item remains.
		DealInfoSection2Item item = (DealInfoSection2Item)mItem;
		this.value.setText(item.getValue());
		this.name.setText(item.getName());
		
	}
}
