/*
 * Binds an InvoiceReportTransactionItem to a row of three TextViews. init caches the children
 * once, and onUpdate casts mItem and copies the formatted amount, the item name and the invoice
 * number into them.
 */
package com.evnenix.ipaygold.fedex.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.listitems.InvoiceReportTransactionItem;

public class InvoiceReportView extends BaseItemView {

	TextView amount;
	TextView name;
	TextView number;

	public InvoiceReportView(Context context) {
		super(context);
	}

	public InvoiceReportView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InvoiceReportView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void init() {
		// Children are fetched by index, so the layout must list them in the order amount, name,
		// number. Reordering the layout swaps the fields or fails the TextView cast.
		amount = (TextView) getChildAt(0);
		name = (TextView) getChildAt(1);
		number = (TextView) getChildAt(2);
	}

	@Override
	protected void onUpdate() {
		InvoiceReportTransactionItem item = (InvoiceReportTransactionItem) mItem;
		amount.setText(String.valueOf(item.getFormattedAmount()));
		name.setText(item.getName());
		number.setText(String.valueOf(item.getInvoiceNumber()));
	}

}
