/*
 * Row that shows a DealInfoSection2MultiCheckItem's value, pan, date and check number. Each goes
 * into the child text view at that position, in that order. There are no buttons and no color
 * logic; the item supplies all text as it is.
 */
package com.evnenix.ipaygold.fedex.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.listitems.DealInfoSection2MultiCheckItem;

public class DealInfoSection2MulticheckView extends BaseItemView {
	TextView value;
	TextView pan;
	TextView date;
	TextView checkNumber;
	
	public DealInfoSection2MulticheckView(Context context) {
		super(context);
	}
	
	public DealInfoSection2MulticheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DealInfoSection2MulticheckView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void init() {
		value = (TextView) getChildAt(0);
		pan = (TextView) getChildAt(1);
		date = (TextView) getChildAt(2);
		checkNumber = (TextView) getChildAt(3);
	}
	
	@Override
	protected void onUpdate() {
		// The cast needs update to have bound a DealInfoSection2MultiCheckItem; any other BaseItem
		// type throws ClassCastException.
		DealInfoSection2MultiCheckItem item = (DealInfoSection2MultiCheckItem)mItem;
		this.value.setText(item.getValue());
		this.pan.setText(item.getPan());
		this.date.setText(item.getDate());
		this.checkNumber.setText(item.getCheckNumber());
		
	}
}
