/*
 * A list item keyed by an awb string that serves as both its id and its name, shown with the
 * item_awb layout. copy goes through BaseItem's copy constructor, so the shared state carries
 * over.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.R;

public class AwbItem extends BaseItem {

	public AwbItem(String awb) {
		this.id = awb;
		this.name = awb;
	}
	
	public AwbItem(AwbItem item) {
		super(item);
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_awb;
	}

	@Override
	public BaseItem copy() {
		return new AwbItem(this);
	}


}
