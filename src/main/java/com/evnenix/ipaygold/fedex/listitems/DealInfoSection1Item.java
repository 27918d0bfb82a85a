/*
 * A title/value pair for the first deal-info section. The value's colour is held as a colour
 * resource id that defaults to the global text colour, and both the value and the colour can be
 * changed after construction.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.R;

public class DealInfoSection1Item extends BaseItem {

	String value;
	int valueColorResId;

	public DealInfoSection1Item(String title, String amount) {
		this(title, amount, R.color.global_text_color);
	}

	/**
	 * The title becomes the name, and the id stays null, so compareTo cannot be used on these
	 * items.
	 */
	public DealInfoSection1Item(String title, String amount, int valueColorResId) {
		this.name = title;
		this.value = amount;
		this.valueColorResId = valueColorResId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String newValue) {
		this.value = newValue;
	}

	public int getValueColorResId() {
		return valueColorResId;
	}

	public void setValueColorResId(int valueColorResId) {
		this.valueColorResId = valueColorResId;
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_deal_info_section_1;
	}

	@Override
	public BaseItem copy() {
		return null;
	}

}
