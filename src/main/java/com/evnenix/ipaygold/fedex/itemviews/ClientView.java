/*
 * Row view for a ClientItem that shows its id and name, with a delete button that calls the bound
 * item's onDeleteItemClicked. Children are read by index: id, name, then the image button. Instead
 * of changing the background, the checked state decides whether the delete button is visible.
 */
package com.evnenix.ipaygold.fedex.itemviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.listitems.ClientItem;

public class ClientView extends BaseItemView {
	public ClientView(Context context) {
		super(context);
	}

	public ClientView(Context context, AttributeSet attrSet) {
		super(context, attrSet);
	}

	public ClientView(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
	}

	TextView id;
	TextView name;
	ImageButton delete;

	@Override
	public void init() {
		id = ((TextView) getChildAt(0));
		name = ((TextView) getChildAt(1));
		delete = ((ImageButton) getChildAt(2));
		delete.setOnClickListener(new OnDeleteItemClickListener());
	}

	private class OnDeleteItemClickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			mItem.onDeleteItemClicked();
		}
	}

	@Override
	protected void onUpdate() {
		ClientItem client = (ClientItem) mItem;
		id.setText(client.getId());
		name.setText(client.getName());
	}

	@Override
	protected void setBackground(boolean checked) {
		// A checked row shows the button. An unchecked row uses GONE, so the button takes no
		// space; this runs from both setChecked and update.
		delete.setVisibility(checked ? View.VISIBLE : View.GONE);
	}
}
