/*
 * Renders an ItemItem row from five children fetched by index: price, quantity, name, code and a
 * delete button. onUpdate turns price, name and code red when the price is negative, caps the
 * shown quantity, shows quantity only while the view is selected, and hides the code when it is
 * empty. When the item has a delete listener, setBackground shows the delete button on selection
 * instead of changing the background.
 */
package com.evnenix.ipaygold.fedex.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.listitems.ItemItem;

public class ItemView extends BaseItemView {

	TextView price;
	TextView quantity;
	TextView name;
	TextView code;
	ImageButton delete;
	/**
	 * This is the largest quantity printed as a plain number; anything above it is shown as
	 * "999+".
	 */
	final int maxQuantityToShow = 999;

	public ItemView(Context context) {
		super(context);
	}

	public ItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void init() {
		price = (TextView) getChildAt(0);
		quantity = (TextView) getChildAt(1);
		name = (TextView) getChildAt(2);
		code = (TextView) getChildAt(3);
		// The fifth child must be an ImageButton; its clicks are forwarded to the bound item,
		// which passes them on to its delete listener.
		delete = (ImageButton) getChildAt(4);

		delete.setOnClickListener(new OnDeleteItemClickListener());
	}

	@Override
	protected void onUpdate() {
		ItemItem item = (ItemItem) mItem;
		String codeStr = item.getCode();
		name.setText(item.getName());
		code.setText(item.getCode());
		price.setText(item.getFormattedPrice());
		// Zero counts as non-negative, so a free item keeps the normal colour; only a price below
		// zero turns the three fields red.
		if (item.getPrice() >= 0) {
			price.setTextColor(getResources().getColor(
					R.color.global_text_color));
			name.setTextColor(getResources().getColor(R.color.global_text_color));
			code.setTextColor(getResources().getColor(R.color.global_text_color));
		} else {
			price.setTextColor(getResources().getColor(
					R.color.theme_red));
			name.setTextColor(getResources().getColor(R.color.theme_red));
			code.setTextColor(getResources().getColor(R.color.theme_red));
		}
		int qnt = item.getQuantity();
		// For example, a quantity of 1200 shows "999+", while 999 shows "999".
		quantity.setText(qnt > maxQuantityToShow ? (maxQuantityToShow + "+")
				: String.valueOf(qnt));
		quantity.setVisibility(isSelected() ? View.VISIBLE : View.GONE);

		// codeStr was read from the item above; getCode must not return null, because isEmpty is
		// called on it.
		if (codeStr.isEmpty()) {
			code.setVisibility(View.GONE);
		} else {
			code.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void setBackground(boolean isSelected) {
		// With deletion enabled, selection is shown only through the delete button's visibility,
		// and the base background change is skipped.
		if (mItem.isDeleteEnabled()) {
			delete.setVisibility(isSelected ? View.VISIBLE : View.GONE);
		} else {
			super.setBackground(isSelected);
		}
	}

	private class OnDeleteItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// BaseItem.onDeleteItemClicked does nothing when no listener is set, so the click is
			// harmless then.
			mItem.onDeleteItemClicked();
		}

	}

}
