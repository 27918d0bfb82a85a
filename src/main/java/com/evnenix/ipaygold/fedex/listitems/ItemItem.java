/*
 * A priced list entry with an id, name and quantity, built either from separate form values or
 * from a string map, and written back by getMap under the same price and quantity keys. copy
 * builds a new instance through the copy constructor, so later changes to the copy's price or
 * quantity leave the source unchanged.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.util.Map;

public class ItemItem extends BaseItem {
	
	//expected keys
	public static final String KEY_PRICE = "price";
	public static final String KEY_QUANTITY = "quantity";
	
	private double price;
	private int quantity = 0;

	protected ItemItem(ItemItem item) {
		super(item);
		price = item.price;
		quantity = item.quantity;
	}

	public ItemItem(String amount, String name, String id, OnDeleteItemListener listener) {
		layoutId = R.layout.item_item;
		// Unlike the map constructor, commas are not stripped here, so the amount must be a plain
		// decimal such as "12.5" or parsing throws NumberFormatException.
		price = Double.parseDouble(amount);
		this.name = name;
		this.id = id;
		deleteListener = listener;
	}

	public ItemItem(Map<String, String> item) {
		layoutId = R.layout.item_item;
		// Thousands separators are removed before parsing, so "1,250.50" becomes 1250.5; a missing
		// price key makes the replace call throw.
		price = Double.parseDouble(item.get(KEY_PRICE).replace(",", ""));
		name = item.get("name");
		id = item.get("id");
		//Quantity may be missing; the parse failure is ignored and the default stays
		String s_quantity = String.valueOf(item.get(KEY_QUANTITY));
		if(s_quantity != null) {
			try {
				quantity = Integer.valueOf(s_quantity);
			} catch (NumberFormatException e) {
			}
		}
	}

	@Override
	public BaseItem copy() {
		return new ItemItem(this);
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public Double getPrice() {
		return price;
	}

	public String getCode() {
		return id;
	}

	public String getFormattedPrice() {
		return Utilities.formatAmount(price, null, 2);
	}


	@Override
	public int getLayoutId() {
		return layoutId;
	}

	@Override
	public String getSearchableData() {
		// Joins name and code with a single space, for example "Pen 12", so a search can match
		// either one.
		return getName() + ' ' + getCode();
	}

	@Override
	public Map<String, String> getMap() {
		Map<String, String> ans = super.getMap();
		ans.put(KEY_PRICE, String.valueOf(price));
		ans.put(KEY_QUANTITY, String.valueOf(quantity));
		return ans;
	}

	public void setPrice(double d) {
		price = d;
	}

	public void setCode(String s) {
		id = s;
	}

	public void setName(String n) {
		name = n;
	}

}
