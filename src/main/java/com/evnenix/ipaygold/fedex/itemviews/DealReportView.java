/*
 * Row for a DealReportTransactionItem that shows amount, name, date, a status icon and, for errors
 * only, a code in parentheses. The three text fields are read by position, while the icon and code
 * view are found by id, so the layout needs both that order and those ids.
 */
package com.evnenix.ipaygold.fedex.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.listitems.DealReportTransactionItem;

public class DealReportView extends BaseItemView {
	TextView amount;
	TextView name;
	TextView date;
	ImageView status;
	TextView shvaCode;

	public DealReportView(Context context) {
		super(context);
	}

	public DealReportView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
	}

	public DealReportView(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
	}

	@Override
	public void init() {
		this.amount = (TextView) getChildAt(0);
		this.name = (TextView) getChildAt(1);
		this.date = (TextView) getChildAt(2);
		this.status = (ImageView) findViewById(R.id.status);
		this.shvaCode = (TextView) findViewById(R.id.shva_code);
	}

	@Override
	protected void onUpdate() {
		DealReportTransactionItem report = (DealReportTransactionItem) mItem;
		// negative amounts are shown in red
		if (report.getAmount() < 0) {
			amount.setTextColor(getResources().getColor(R.color.theme_red));
			name.setTextColor(getResources().getColor(R.color.theme_red));
			date.setTextColor(getResources().getColor(R.color.theme_red));
		} else {
			amount.setTextColor(getResources().getColor(R.color.global_text_color));
			name.setTextColor(getResources().getColor(R.color.global_text_color));
			date.setTextColor(getResources().getColor(R.color.global_text_color));
		}

		amount.setText(String.valueOf(report.getFormattedAmount()));
		name.setText(report.getName());
		date.setText(report.getFormattedDate());
		status.setImageResource(report.getStatusIcon());
		// An error row shows the code in parentheses, so code X becomes (X). Other rows hide it
		// with INVISIBLE, which keeps its space so the row's layout does not change with the error
		// state.
		if (report.isError()) {
			shvaCode.setText("(" + report.getShvaCode() + ")");
			shvaCode.setVisibility(View.VISIBLE);
		} else shvaCode.setVisibility(View.INVISIBLE);
	}
}
