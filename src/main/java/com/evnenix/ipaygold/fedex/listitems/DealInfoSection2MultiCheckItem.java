/*
 * One cheque row in a multi-cheque deal detail, built either from separate strings or from a map
 * with the keys pan, amount, date and number. The pan goes to the parent as the name and the
 * cheque number is stored as the id. The date stays an unparsed string.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.R;

import java.util.Map;

public class DealInfoSection2MultiCheckItem extends DealInfoSection2Item {

	String date;

	public DealInfoSection2MultiCheckItem(String amount, String pan,
			String date, String checkNum) {
		// The parent constructor receives pan first and amount second.
		super(pan, amount);
		this.date = date;
		this.id = checkNum;
	}

	public DealInfoSection2MultiCheckItem(Map<String, String> multicheckMap) {
		// Missing map keys produce null fields rather than an error.
		super(multicheckMap.get("pan"), multicheckMap.get("amount"));
		this.date = multicheckMap.get("date");
		this.id = multicheckMap.get("number");
	}

	public String getPan() {
		return this.name;
	}

	public String getCheckNumber() {
		return this.getId();
	}

	public String getDate() {
		return date;
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_deal_info_section_2_multicheck;
	}

	@Override
	public BaseItem copy() {
		return null;
	}

}
