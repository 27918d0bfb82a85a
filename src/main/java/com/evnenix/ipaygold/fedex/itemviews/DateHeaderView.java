/*
 * Header row that shows the bound item's name as a date label and takes no part in checking or
 * clicks. Its checked-state methods do nothing, so update leaves both the item's checked flag and
 * the background unchanged.
 */
package com.evnenix.ipaygold.fedex.itemviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class DateHeaderView extends BaseItemView {

	public DateHeaderView(Context context) {
		super(context);
	}

	public DateHeaderView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
	}

	public DateHeaderView(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
	}

	TextView date;

	@Override
	public void init() {
		date = (TextView) getChildAt(0);
	}

	@Override
	protected void onUpdate() {
		date.setText(mItem.getName());
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch, so taps on the header go no further.
		return true;
	}

	@Override
	protected void setBackground(boolean checked) {

	}

	@Override
	public void toggle() {

	}

	@Override
	public void setChecked(boolean checked) {

	}
}
