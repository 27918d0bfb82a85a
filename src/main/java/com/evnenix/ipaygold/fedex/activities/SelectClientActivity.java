/*
 * Client picker built on SearchListActivity. It loads clients from the MyApplication cache,
 * fetching with progress on first use, and lets the id and name headers toggle sorting. A click
 * returns the chosen client's toString under SELECT_CLIENT_EXTRA_CLIENT with RESULT_OK. The add
 * button opens AddClientActivity with request code 0, and an OK result from it forces a refetch
 * without progress.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;

public class SelectClientActivity extends SearchListActivity {

	public static final String SELECT_CLIENT_EXTRA_CLIENT = "selected_client";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_client);
		findViewById(R.id.header_id).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The header's selected state doubles as the sort direction: the first
						// click selects it and passes true, the next clears it and passes false.
						if (v.isSelected()) {
							v.setSelected(false);
							sortById(false);
						} else {
							v.setSelected(true);
							sortById(true);
						}
					}
				});
		findViewById(R.id.header_name).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (v.isSelected()) {
							v.setSelected(false);
							sortByName(false);
						} else {
							v.setSelected(true);
							sortByName(true);
						}
					}
				});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after super.onPostCreate, which creates the adapter that OnItemsReceivedListener
		// fills.
		MyApplication.getAllClients(this, new OnItemsReceivedListener(), false,
				true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0: // Coming back from add client activity
			switch (resultCode) {
			case RESULT_OK:
				// forceUpdate is true so the cache is bypassed and the client just added shows up.
				MyApplication.getAllClients(this, new OnItemsReceivedListener(),
						true, false);
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected int getSearchHint() {
		return R.string.client_search_hint;
	}

	@Override
	protected void onItemClicked(final BaseItem selected) {
		// handleMessage is called directly with a null message, not through a Handler; it never
		// reads the message.
		new OnItemSelectedListener(selected).handleMessage(null);
	}

	private class OnItemSelectedListener implements Handler.Callback {
		BaseItem selected;

		public OnItemSelectedListener(BaseItem item) {
			selected = item;
		}

		@Override
		public boolean handleMessage(Message msg) {
			Intent result = new Intent();
			// The extra holds the item's toString, not its id.
			result.putExtra(SELECT_CLIENT_EXTRA_CLIENT, selected.toString());
			setResult(RESULT_OK, result);
			finish();
			return true;
		}

	}

	@Override
	protected void openAddItemScreen() {
		Intent add = new Intent(this, AddClientActivity.class);
		startActivityForResult(add, 0);
	}

}
