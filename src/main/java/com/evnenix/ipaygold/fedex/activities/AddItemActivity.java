/*
 * Full-screen form for creating or editing an item with a name, code and price. An update id in
 * the intent fills the form from the cached item. Otherwise a create id only pre-fills the code.
 * The scan button opens the barcode screen for a result, and a returned code replaces the code
 * field. Saving validates and sends the item to the server. On a true reply it updates the cached
 * item in place or replaces its cache entry, then returns RESULT_OK. Cancel and back return
 * RESULT_CANCELED.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.listitems.ItemItem;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;

public class AddItemActivity extends BaseActivity {

	/**
	 * Request code checked in onActivityResult to recognise a reply from the barcode screen.
	 */
	public static final int REQUEST_CODE_BARCODE = 1;
	public static final String REQUEST_CREATE_ITEM_WITH_ID = "create_item";
	public static final String REQUEST_UPDATE_ITEM_WITH_ID = "update_item";
	EditText name;
	EditText code;
	EditText price;
	Button addBtn;
	private ImageButton scanQrBtn;
	private boolean isClosingScreen = false;
	private ItemItem toUpdate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_add_item);

		findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		findViewById(R.id.clear).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						name.setText("");
						code.setText("");
						price.setText("");
					}
				});

		name = (EditText) findViewById(R.id.name);
		code = (EditText) findViewById(R.id.code);
		price = (EditText) findViewById(R.id.price);

		addBtn = (Button) findViewById(R.id.next);
		scanQrBtn = (ImageButton) findViewById(R.id.scan_btn);

		scanQrBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openQrScreen();
			}
		});
		addBtn.setOnClickListener(new OnAddBtnClickedListener());
		
		String toUpdateId = getIntent().getStringExtra(REQUEST_UPDATE_ITEM_WITH_ID);
		if (toUpdateId != null) {
			ItemItem mItem = MyApplication.getItem(toUpdateId);
			if (mItem != null) {
				name.setText(mItem.getName());
				code.setText(mItem.getCode());
				price.setText(String.valueOf(mItem.getPrice()));
				((TextView) findViewById(R.id.title)).setText(R.string.additem_screen_title_update);
				addBtn.setText(R.string.additem_next_update);
				toUpdate = mItem;
			}		
		} else {
			// The create id is read only when no update id is present; it becomes the initial code
			// and is not looked up.
			toUpdateId = getIntent().getStringExtra(REQUEST_CREATE_ITEM_WITH_ID);
			if (toUpdateId != null) {
				code.setText(toUpdateId);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		new Handler().postDelayed(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				getWindow().getAttributes().dimAmount = 0.8f;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		}, 100);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled scan leaves the code field unchanged; the "code" key matches the extra the
		// barcode screen sets on success.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_BARCODE:
				String strCode = data.getStringExtra("code");
				code.setText(strCode);
				// Moves the cursor to the end of the scanned code so typing continues after it.
				code.setSelection(code.getText().length());
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		dismiss();
		super.onBackPressed();
	}
	
	private void dismiss() {
		addBtn.setVisibility(View.GONE);
		findViewById(R.id.edittext_host).setVisibility(View.GONE);
	}

	private void openQrScreen() {
		Intent scan = new Intent(this, BarcodeActivity.class);
		startActivityForResult(scan, REQUEST_CODE_BARCODE);
	}

	/**
	 * Flags every empty field, not only the first, and returns null if any is empty. The price is
	 * passed on as the trimmed string and the last constructor argument is null.
	 */
	private ItemItem checkInput() {
		boolean ans = true;
		ItemItem item = null;
		String s_name = name.getText().toString().trim();
		if (s_name.isEmpty()) {
			name.setError(getString(R.string.err_empty_item_name));
			ans = false;
		}
		String s_code = code.getText().toString().trim();
		if (s_code.isEmpty()) {
			code.setError(getString(R.string.err_empty_item_code));
			ans = false;
		}
		String s_price = price.getText().toString().trim();
		if (s_price.isEmpty()) {
			price.setError(getString(R.string.err_empty_item_price));
			ans = false;
		}
		if (ans)
			item = new ItemItem(s_price, s_name, s_code, null);

		return item;
	}

	private class OnAddBtnClickedListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Disabling covers only validation and queueing; the button is enabled again before
			// the server answers.
			v.setEnabled(false);
			ItemItem item = checkInput();
			if (item != null) {
				showProgress();
				NetworkUtilities.getInstance(AddItemActivity.this).addItem(item, new OnItemAddedListener(item));
			}
			v.setEnabled(true);
		}
	}
	
	private class OnItemAddedListener implements Response.Listener<Boolean> {

		private ItemItem toAdd;
		
		public OnItemAddedListener(ItemItem add) {
			toAdd = add;
		}

		@Override
		public void onResponse(Boolean response) {
			dismissProgress();
			if (response != null && response) {
				// Edit mode copies name, code and price into the cached item and leaves its id as
				// it was.
				if (toUpdate != null) {
					toUpdate.setName(toAdd.getName());
					toUpdate.setCode(toAdd.getCode());
					toUpdate.setPrice(toAdd.getPrice());
				} else {
					// Create mode removes any cached item with the new item's id before adding it,
					// so the id appears once.
					MyApplication.removeItem(toAdd.getId());
					MyApplication.addItem(toAdd, true);
				}
				setResult(Activity.RESULT_OK);
				dismiss();
				finish();
			}
		}
	}
}
