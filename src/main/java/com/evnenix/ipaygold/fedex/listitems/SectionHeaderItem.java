/*
 * A list header row that shows only its name with the date header layout; its checked state cannot
 * change, since setChecked ignores its argument and toggleCheck only reports the current state.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.R;

public class SectionHeaderItem extends BaseItem {

	public SectionHeaderItem(SectionHeaderItem item) {
		super(item);
	}
	public SectionHeaderItem() {
		this.name = "";
	}
	public SectionHeaderItem(String name) {
		this.name = name;
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_list_date_header;
	}

	@Override
	public BaseItem setChecked(boolean set) {
		return this;
	}

	@Override
	public boolean toggleCheck() {
		return isChecked();
	}

	@Override
	public BaseItem copy() {
		return new SectionHeaderItem(this);
	}

}
