package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class OldStatisticsItem extends BaseItem {

	//expected keys
	public static final String KEY_SALES = "sales";
	public static final String KEY_DAY_OF_MONTH = "day";
	
	private double sales;
	private Calendar myDay;

	/**
	 * @param item
	 *            a Map<String, Object> where sales is held by KEY_SALES = "sales"
	 *            and day of month is held by KEY_DAY_OF_MONTH = "day"
	 */
	public OldStatisticsItem(Map<String, Object> item) {
		this.id = (String) item.get("id");
		this.name = "";
		this.sales = Double.valueOf(String.valueOf(item.get(KEY_SALES)));
		// The stored text is day and month only, "d/MM"; "5/03" is the 5th of March.
		Date mDate = Utilities.parseDate((String) item.get(KEY_DAY_OF_MONTH), "d/MM");
		myDay = Calendar.getInstance();
		myDay.setTime(mDate);
		//upgrade year to current year; a day still ahead (December seen in January) is last year's
		myDay.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
		if (myDay.after(Calendar.getInstance()))
			myDay.add(Calendar.YEAR, -1);
	}

	@Override
	public BaseItem copy() {
		return null;
	}

	public double getSales() {
		return sales;
	}

	public String getFormattedSales(int coinSymbolIndex) {
		return Utilities.formatAmount(sales, coinSymbolIndex, 2);
	}

	/**
	 * True when the date is within 7 days of now on either side, so dates up to 6 days ahead also
	 * count. Example: stored 3 March, today 8 March, a 5-day gap, so true.
	 */
	public boolean isInLast7Days() {
		Calendar today = Calendar.getInstance();
		// Clone it, because getDayDiff moves the calendar it is given forward.
		Calendar mInstance = (Calendar) myDay.clone();
		boolean ans = false;

		// Calendar.compareTo returns exactly -1, 0 or 1, so these cases cover every result.
		switch (mInstance.compareTo(today)) {
		case -1:
			//myDate is before today
			if (getDayDiff(mInstance, today) < 7) {
				ans = true;
			}
			break;

		case 0:
			// date equals today
			ans = true;
			break;
		case +1:
			//myDate is after today
			if (getDayDiff(today, mInstance) < 7) {
				ans = true;
			}
			break;
		}
		return ans;
	}
	/**
	 * Counts days by rolling 'before' forward one day at a time, comparing days of the year only,
	 * so time of day is ignored. The passed calendar is changed.
	 */
	private long getDayDiff(Calendar before, Calendar after) {
		long diff = 0;

		while(before.get(Calendar.YEAR) < after.get(Calendar.YEAR)) {
			before.roll(Calendar.DAY_OF_YEAR, 1);
			diff++;
		}
		while(before.get(Calendar.DAY_OF_YEAR) < after.get(Calendar.DAY_OF_YEAR)) {
			before.roll(Calendar.DAY_OF_YEAR, 1);
			diff++;
		}

		return diff;
	}
	private boolean isInSameWeek(Calendar today, Calendar myDay) {
		today.setFirstDayOfWeek(Calendar.SUNDAY);
		myDay.setFirstDayOfWeek(Calendar.SUNDAY);

		//same year and week -> true
		return myDay.get(Calendar.YEAR) == today.get(Calendar.YEAR) && myDay.get(Calendar.WEEK_OF_YEAR) == today.get(Calendar.WEEK_OF_YEAR);
	}

	public String getDayOfMonth() {
		return "" + myDay.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public int getLayoutId() {
		return 0;
	}

	@Override
	public Map<String, String> getMap() {
		Map<String, String> ans = super.getMap();
		ans.put(KEY_SALES, String.valueOf(sales));
		// Written back in the same "d/MM" form the constructor parses.
		ans.put(KEY_DAY_OF_MONTH, Utilities.formatDate(myDay.getTime(), "d/MM"));
		return ans;
	}

}
