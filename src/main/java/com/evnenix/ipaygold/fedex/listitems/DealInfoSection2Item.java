/*
 * A list row that pairs the inherited name with a value string, both kept as given with no null
 * check, and shown with its own fixed layout.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.R;

public class DealInfoSection2Item extends BaseItem {

	String value;

	public DealInfoSection2Item(String name, String value) {
		// name is the row's label, value the shown text.
		this.name = name;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_deal_info_section_2;
	}

	@Override
	public BaseItem copy() {
		return null;
	}

}
