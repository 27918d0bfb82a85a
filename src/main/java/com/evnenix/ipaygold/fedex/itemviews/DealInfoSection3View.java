/*
 * Row for an ItemItem that shows its price, quantity and name in its first three child text views,
 * in that order.
 */
package com.evnenix.ipaygold.fedex.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.listitems.ItemItem;

public class DealInfoSection3View extends BaseItemView {
	TextView price;
	TextView quantity;
	TextView name;
	
	public DealInfoSection3View(Context context) {
		super(context);
	}
	
	public DealInfoSection3View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DealInfoSection3View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void init() {
		price = (TextView) getChildAt(0);
		quantity = (TextView) getChildAt(1);
		name = (TextView) getChildAt(2);
		
	}
	
	@Override
	protected void onUpdate() {
		ItemItem item = (ItemItem)mItem;
		// The price becomes text through String.valueOf, with no formatting.
		price.setText(String.valueOf(item.getPrice()));
		// The quantity is followed by a space and a suffix string resource. For a quantity of 3,
		// the text is 3, a space, then that suffix.
		quantity.setText(item.getQuantity() + " " + getResources().getString(R.string.deal_screen_item_quantity_suffix));
		name.setText(item.getName());
	}
}
