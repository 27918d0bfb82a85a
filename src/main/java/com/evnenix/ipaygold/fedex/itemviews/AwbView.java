/*
 * Row view for an AwbItem: it shows the item's id and passes a tap on its remove button to the
 * bound item's onDeleteItemClicked. Children are read by position, so the text view must come
 * first and the image button second.
 */
package com.evnenix.ipaygold.fedex.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.listitems.AwbItem;

public class AwbView extends BaseItemView {

	public AwbView(Context context) {
		super(context);
	}

	public AwbView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
	}

	public AwbView(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
	}

	TextView number;
	ImageButton remove;

	@Override
	public void init() {
		number = (TextView) getChildAt(0);
		remove = (ImageButton) getChildAt(1);
		remove.setOnClickListener(new OnRemoveAwbClicked());
	}

	private class OnRemoveAwbClicked implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Calls whichever item update bound last, so a rebound row deletes its current item.
			mItem.onDeleteItemClicked();
		}
	}

	@Override
	protected void onUpdate() {
		AwbItem awb = (AwbItem) mItem;
		number.setText(awb.getId());
	}
}
