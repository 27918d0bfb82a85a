/*
 * Row that shows a DealInfoSection1Item as a value and a name, with the value text colored by a
 * color resource the item chooses. Children are read by index, value first.
 */
package com.evnenix.ipaygold.fedex.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.listitems.DealInfoSection1Item;

public class DealInfoSection1View extends BaseItemView {
	TextView value;
	TextView name;
	
	public DealInfoSection1View(Context context) {
		super(context);
	}
	
	public DealInfoSection1View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DealInfoSection1View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void init() {
		value = (TextView) getChildAt(0);
		name = (TextView) getChildAt(1);
	}
	
	@Override
	protected void onUpdate() {
		// The color is set again on each update, so a rebound view never keeps the previous item's
		// color.
		DealInfoSection1Item item = (DealInfoSection1Item)mItem;
		value.setText(item.getValue());
		name.setText(item.getName());
		
		//color
		value.setTextColor(getResources().getColor(item.getValueColorResId()));
	}
}
