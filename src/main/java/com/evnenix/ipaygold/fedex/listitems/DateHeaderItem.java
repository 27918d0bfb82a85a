/*
 * A section header for a date, whose name is the date formatted as dd/MM/yy. isInSameDay checks
 * whether another date falls on the same calendar day, using the default Calendar, by comparing
 * both the year and the day of the year.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.util.Calendar;
import java.util.Date;

public class DateHeaderItem extends SectionHeaderItem {

	Date date;

	public DateHeaderItem(Date date) {
		this.date = date;
	}

	public DateHeaderItem(DateHeaderItem item) {
		super(item);
		this.date = item.date;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String getName() {
		return getFormattedDate();
	}

	public String getFormattedDate() {
		return Utilities.formatDate(date, "dd/MM/yy");
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_list_date_header;
	}

	public boolean isInSameDay(Date compareDate) {

		Calendar thisCalendarDate = Calendar.getInstance();
		// A null date, either here or in compareDate, throws from Calendar.setTime.
		thisCalendarDate.setTime(date);
		Calendar otherCalendarDate = Calendar.getInstance();
		otherCalendarDate.setTime(compareDate);
		return isInSameDay(thisCalendarDate, otherCalendarDate);

	}

	private boolean isInSameDay(Calendar cal1, Calendar cal2) {
		// Both fields must match, because day of year alone would equate, for example, day 40 of
		// two different years.
		return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1
				.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}

	@Override
	public BaseItem copy() {
		return new DateHeaderItem(this);
	}

}
