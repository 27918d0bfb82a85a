/*
 * Shows a SummaryItem as a title, a main sales amount and an inner list of amounts. The three
 * TextViews are looked up by id rather than by position. onUpdate colours the main amount red when
 * total sales are below zero and uses the normal text colour otherwise.
 */
package com.evnenix.ipaygold.fedex.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.listitems.SummaryItem;

public class SummaryView extends BaseItemView {

	TextView mainAmount;
	TextView title;
	TextView amountList;

	public SummaryView(Context context) {
		super(context);
	}

	public SummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SummaryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init() {
		mainAmount = (TextView) findViewById(R.id.main_amount);
		title = (TextView) findViewById(R.id.title);
		amountList = (TextView) findViewById(R.id.amount_list);
	}

	protected void onUpdate() {
		SummaryItem item = (SummaryItem) mItem;
		// Both branches set a colour on every update, so a view bound again keeps no red left over
		// from an earlier negative item.
		if (item.getTotalSales() < 0)
			mainAmount.setTextColor(getResources().getColor(R.color.theme_red));
		else
			mainAmount.setTextColor(getResources().getColor(R.color.global_text_color));
		mainAmount.setText(item.getMainFormattedSales());
		amountList.setText(item.getInnerFormattedSales());
		title.setText(item.getName());
	}
}
