/*
 * Base for list rows that each display one BaseItem. Subclasses grab their child views in init,
 * which runs once XML inflation finishes, and fill them in onUpdate; update binds an item, applies
 * its checked state, then calls onUpdate. Checked and selected state live on the item rather than
 * the view, so update must run before any checked or selected call.
 */
package com.evnenix.ipaygold.fedex.itemviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.utils.Utilities;

public abstract class BaseItemView extends LinearLayout implements Checkable {

	protected BaseItem mItem;

	@SuppressLint("NewApi")
	public BaseItemView(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
	}

	public BaseItemView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
	}

	public BaseItemView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation finishes, so init cannot run from the constructors.
		init();
	}

	public abstract void init();

	protected abstract void onUpdate();

	public void update(BaseItem item) {
		mItem = item;
		// The checked state is applied before onUpdate so the background already matches the item.
		setChecked(mItem.isChecked());
		onUpdate();
	}

	public BaseItem getItem() {
		return mItem;
	}

	@Override
	public boolean isChecked() {
		return mItem.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		mItem.setChecked(checked);
		setBackground(checked);
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}

	@SuppressLint("NewApi")
	protected void setBackground(boolean checked) {
		if (checked) {
			Drawable mark = getResources().getDrawable(mItem.getCheckedBackgroundResId());
			// An alpha of 127 out of 255 draws the checked background at about half opacity.
			mark.setAlpha(127);

			// Jelly Bean and later use setBackground; older versions use setBackgroundDrawable.
			if (Utilities.isNewAPI(Build.VERSION_CODES.JELLY_BEAN)) // Setting
				// background
				// according to
				// API version
				super.setBackground(mark);
			else
				setBackgroundDrawable(mark);
		} else
			setBackgroundResource(mItem.getUncheckedBackgroundResId());
	}

	@Override
	public boolean isSelected() {
		return mItem.isSelected();
	}

	@Override
	public void setSelected(boolean selected) {
		// The argument is ignored; the view always takes the bound item's selected state.
		super.setSelected(isSelected());
	}

	public void toggleSelected() {
		// The item is toggled first, since setSelected applies the item's state.
		setSelected(mItem.toggleSelected());
	}
}
