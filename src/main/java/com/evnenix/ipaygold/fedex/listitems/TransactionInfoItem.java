/*
 * Builds a transaction detail view from one server map: the base transaction fields first, then
 * two sections of label/value rows and a list of item rows. Section 1 labels name other top-level
 * keys whose values are shown, section 2 reads its values from a per-type hash, and MULTICHECK
 * transactions also get one row per check.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.activities.MyApplication;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TransactionInfoItem extends TransactionItem {
	
	//expected JSON keys
	public static final String KEY_ITEM_LIST = "PARITarray";
	public static final String KEY_SHOW_SIGN = "ShowSign";
	
	private boolean showSign = false;
	
	private List<DealInfoSection1Item> section1Details = new ArrayList<DealInfoSection1Item>();
	private List<DealInfoSection2Item> section2Details = new ArrayList<DealInfoSection2Item>();
	private int shvaCode;
	
	public TransactionInfoItem(Map<String, Object> item) {
		// The client's display name joins first and last name with a space; a missing part is
		// rendered as "null" by string concatenation.
		super(new ClientItem(
				item.get("firstname")
				+ " " + item.get("lastname"),
				(String) item.get("ClientId"),
				null),
				TRANSACTION_TYPE.fromServerCode((String) item.get(KEY_TRANS_TYPE)), 
				COIN_TYPE.fromServerCode((String) item.get(KEY_COIN_CODE)),
				Double.valueOf(String.valueOf(item.get(KEY_AMOUNT))),
				(String) item.get(KEY_INFO),
				null,
				(String) item.get("id"));
		
		// Must run before the section 1 loop, since setCustomItemValues reads shvaCode to color
		// the status row; a missing or non-numeric ShvaCode throws NumberFormatException.
		shvaCode = Integer.valueOf(String.valueOf(item.get("ShvaCode")));

		List<Map<String, String>> section1List = (List<Map<String, String>>) item.get("textDisplayArray1");
		
		for(Map<String, String> p1item : section1List) {
			String p1name = p1item.get("text");
			// valueName is a key into the top-level map, so the value is looked up indirectly; a
			// missing key yields the text "null".
			DealInfoSection1Item toAdd = new DealInfoSection1Item(p1name, String.valueOf(item.get(p1item.get("valueName"))));
			setCustomItemValues(toAdd);
			section1Details.add(toAdd);
		}

		// The hash key is the type's server text upper-cased plus "hash": CREDIT gives "CChash"
		// and MULTICHECK gives "MULTIhash".
		Map<String, String> p2values = (Map<String, String>) item.get(getType().toString().toUpperCase(Locale.US)+"hash");
		List<Map<String, String>> p2names = (List<Map<String, String>>) item.get("textDisplayArray2");
		
		for(Map<String, String> p2name : p2names) {
			section2Details.add(new DealInfoSection2Item(p2name.get("text"), p2values.get(p2name.get("valueName"))));
		}
		if(getType() == TRANSACTION_TYPE.MULTICHECK) {
			List<Map<String, String>> multichecks = (List<Map<String, String>>) item.get("MULTIarray");
			for(Map<String, String> check : multichecks) {
				section2Details.add(new DealInfoSection2MultiCheckItem(check));
			}
		}
		
		// setItemList copies the list, but the ItemItem objects are the same ones held in the map,
		// so the layout change also applies to them there.
		setItemList((List<ItemItem>) item.get(KEY_ITEM_LIST));
		for(ItemItem listItem : this.getItems()) {
			listItem.setCustomLayout(R.layout.item_deal_info_section_3);
		}
		
		// Only a value whose string form is exactly "1" enables it, so an Integer 1 counts but
		// "true" or a missing key does not.
		showSign = String.valueOf(item.get(KEY_SHOW_SIGN)).equals("1");
	}

	public boolean isShowSign() {
		return showSign;
	}

	public List<DealInfoSection1Item> getSection1Details() {
		return section1Details;
	}

	public List<DealInfoSection2Item> getSection2Details() {
		return section2Details;
	}
	
	/**
	 * Sets specific values and colors for fields from Section 1 with names:
	 * Status - colors it green or red based on shvaCode
	 * Amount - formats the amount with the transaction's currency
	 * @param item
	 */
	private void setCustomItemValues(DealInfoSection1Item item) {
		// Rows are matched by comparing their label with localized string resources, so a label
		// that differs from those resources gets no special handling.
		if(item.getName().equals(MyApplication.getAppContext().getString(R.string.deal_screen_infoitem_status))) {
			//Fix color according to shvaCode
			if(shvaCode == 0) {
				item.setValueColorResId(R.color.green);
			} else {
				item.setValueColorResId(R.color.theme_red);
			}
		} else if(item.getName().equals(MyApplication.getAppContext().getString(R.string.deal_screen_infoitem_amount))) {
			//Format amount with the currency
			item.setValue(Utilities.formatAmount(Double.valueOf(item.getValue()), getCoinType().getServerCode()));
		}
	}

	@Override
	public BaseItem copy() {
		return null;
	}
	
}
