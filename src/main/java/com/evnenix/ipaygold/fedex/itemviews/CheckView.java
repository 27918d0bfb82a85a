/*
 * Row view for a CheckItem that shows its formatted amount, check number and formatted date. A
 * remove button passes taps to the bound item's onDeleteItemClicked. Children are read by index,
 * so the layout order must be amount, check number, date, then the image button.
 */
package com.evnenix.ipaygold.fedex.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.listitems.CheckItem;

public class CheckView extends BaseItemView {

	public CheckView(Context context) {
		super(context);
	}

	public CheckView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
	}

	public CheckView(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
	}

	TextView amount;
	TextView checkNumber;
	TextView date;
	ImageButton remove;

	@Override
	public void init() {
		amount = (TextView) getChildAt(0);
		checkNumber = (TextView) getChildAt(1);
		date = (TextView) getChildAt(2);
		remove = (ImageButton) getChildAt(3);
		remove.setOnClickListener(new OnRemoveCheckClicked());
	}

	private class OnRemoveCheckClicked implements OnClickListener {

		@Override
		public void onClick(View v) {
			mItem.onDeleteItemClicked();
		}
	}

	@Override
	protected void onUpdate() {
		CheckItem check = (CheckItem) mItem;
		// The item supplies the amount and date already formatted; this view only sets the text.
		amount.setText(check.getFormattedAmount());
		checkNumber.setText(check.getCheckNumber());
		date.setText(check.getFormattedDate());
	}
}
