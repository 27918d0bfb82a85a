package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.util.Map;

/**
 * One bar of a chart: a sales value and its x axis label.
 */
public class StatisticsItem extends BaseItem {

	//expected keys
	public static final String KEY_SALES = "sales";
	public static final String KEY_DAY_OF_MONTH = "day";
	
	private double sales;
	private String xAxisLabel;

	/**
	 * @param map
	 *            a Map<String, Object> where sales is held by KEY_SALES = "sales"
	 *            and the x axis label is held by KEY_DAY_OF_MONTH = "day"
	 */
	public StatisticsItem(Map<String, Object> map) {
		this.id = (String) map.get("id");
		this.name = "";
		// Goes through String.valueOf, so the map value may be a number or a string.
		this.sales = Double.valueOf(String.valueOf(map.get(KEY_SALES)));
		xAxisLabel = (String) map.get(KEY_DAY_OF_MONTH);
	}

	@Override
	public BaseItem copy() {
		return null;
	}

	public double getSales() {
		return sales;
	}
	public String getXLabel() {
		return xAxisLabel;
	}

	public String getFormattedSales() {
		// Whole numbers only, with no decimal places.
		return Utilities.formatAmount(sales, -1, 0);
	}

	@Override
	public int getLayoutId() {
		return R.layout.barview;
	}

	@Override
	public Map<String, String> getMap() {
		Map<String, String> ans = super.getMap();
		ans.put(KEY_SALES, String.valueOf(sales));
		ans.put(KEY_DAY_OF_MONTH, xAxisLabel);
		return ans;
	}

}
