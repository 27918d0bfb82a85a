/*
 * Builds a sales summary from the list under "sumArray", where each entry becomes an
 * InnerSummaryItem with a sales total, currency and transaction count. The first entry supplies
 * the main total, count and currency and is removed from the list, so only the remaining entries
 * appear in getInnerFormattedSales. getMap writes only the main totals, not the inner entries.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SummaryItem extends BaseItem {

	//expected keys
	public static final String KEY_TOTAL_SALES = "sumtotal";
	public static final String KEY_COIN_CODE = "coinCode";
	public static final String KEY_TRANSACTION_QUANTITY = "transnum";
	
	public class InnerSummaryItem {
		double sales;
		TransactionItem.COIN_TYPE coin;
		int transactionQuantity; 
		
		/**
		 * A missing or non-numeric transaction count falls back to 0, but a missing or non-numeric
		 * sales value throws, and an unknown coin code leaves coin null.
		 */
		public InnerSummaryItem(Map<String, String> item) {
			this.sales = Double.valueOf(item.get(KEY_TOTAL_SALES));
			this.coin = TransactionItem.COIN_TYPE.fromServerCode(item.get(KEY_COIN_CODE));
			try {
				this.transactionQuantity = Integer.valueOf(item.get(KEY_TRANSACTION_QUANTITY));
			}catch (ClassCastException | NumberFormatException e) {
				transactionQuantity = 0;
			}
		}
		
		public String getFormattedSales() {
			return Utilities.formatAmount(sales, coin.getServerCode(), 2);
		}
	}

	double totalSales;
	TransactionItem.COIN_TYPE coin;
	int transactionQuantity;

	List<InnerSummaryItem> innerList = new ArrayList<SummaryItem.InnerSummaryItem>();

	public SummaryItem(Map<String, Object> item) {

		List<Map<String, String>> list = (List<Map<String, String>>) item.get("sumArray");
		// An empty sumArray makes the removal of the first entry below throw
		// IndexOutOfBoundsException.
		for (int i = 0; i < list.size(); i++) {
			innerList.add(new InnerSummaryItem(list.get(i)));
		}
		//the first entry holds the main totals
		InnerSummaryItem main = innerList.remove(0);
		totalSales = main.sales;
		try {
			transactionQuantity = main.transactionQuantity;
		} catch (ClassCastException e) {
			transactionQuantity = 0;
		}
		coin = main.coin;
		name = (String) item.get("text");
		// The display text doubles as the id, so two summaries with the same text share an id.
		id = (name);
	}

	@Override
	public BaseItem copy() {
		return null;
	}

	public double getTotalSales() {
		return totalSales;
	}
	public int getTrasactionQuantity() {
		return transactionQuantity;
	}
	public TransactionItem.COIN_TYPE getCoinType() {
		return coin;
	}
	public String getMainFormattedSales() {
		return Utilities.formatAmount(totalSales, coin.getServerCode(), 2);
	}
	public String getInnerFormattedSales() {
		// Joins the inner entries with ", " and no trailing separator; three sumArray entries
		// leave two inner ones and give "a, b", and a single entry gives an empty string.
		StringBuilder ans = new StringBuilder();
		for (int i = 0; i < innerList.size(); i++) {
			ans.append(innerList.get(i).getFormattedSales());
			if(i < innerList.size()-1) {
				ans.append(", ");
			}
		}
		return ans.toString();
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_summary;
	}

	@Override
	public Map<String, String> getMap() {
		Map<String, String> ans = super.getMap();
		ans.put(KEY_COIN_CODE, String.valueOf(coin.getServerCode()));
		ans.put(KEY_TOTAL_SALES, String.valueOf(totalSales));
		ans.put(KEY_TRANSACTION_QUANTITY, String.valueOf(transactionQuantity));
		return ans;
	}
}
