/*
 * Full-screen form for entering a client, or editing one when the intent carries a client id. In
 * edit mode the fields are first filled from the cached client, then a server lookup refreshes
 * them when it answers. The add button validates the fields and sends the client to the server.
 * Only a true reply updates the cache and returns RESULT_OK, while cancel and back return
 * RESULT_CANCELED. Both paths hide the button and fields before the screen closes.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.listitems.ClientItem;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;

public class AddClientActivity extends BaseActivity {

	public static final String REQUEST_UPDATE_ITEM_WITH_ID = "update_client";
	EditText firstname;
	EditText lastname;
	EditText id;
	EditText email;
	EditText phone;
	EditText address;
	EditText city;
	Button addBtn;
	/**
	 * Cached client being edited; null means the form creates a new client.
	 */
	private ClientItem toUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_add_client);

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
						firstname.setText("");
						lastname.setText("");
						id.setText("");
						email.setText("");
						phone.setText("");
						address.setText("");
						city.setText("");
					}
				});

		id = (EditText) findViewById(R.id.id);
		firstname = (EditText) findViewById(R.id.firstname);
		lastname = (EditText) findViewById(R.id.lastname);
		email = (EditText) findViewById(R.id.email);
		phone = (EditText) findViewById(R.id.phone);
		address = (EditText) findViewById(R.id.address);
		city = (EditText) findViewById(R.id.city);

		addBtn = (Button) findViewById(R.id.next);
		addBtn.setOnClickListener(new OnAddBtnClickedListener());
		
		String toUpdateId = getIntent().getStringExtra(REQUEST_UPDATE_ITEM_WITH_ID);
		// With no id extra, or an id not found in the cache, the form stays blank in create mode.
		if (toUpdateId != null) {
			ClientItem mClient = MyApplication.getClient(toUpdateId);
			if (mClient != null) {
				updateClient(mClient);
				toUpdate = mClient;
				showProgress();
				NetworkUtilities.getInstance(this).getClientInfo(mClient.getId(), new OnClientInfoReceivedListener());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The dim behind the dialog window is set 100 ms after creation rather than during
		// onCreate.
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
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		dismiss();
		super.onBackPressed();
	}

	private void updateClient(ClientItem client) {
		id.setText(client.getId());
		firstname.setText(client.getFirstName());
		lastname.setText(client.getLastName());
		// String.valueOf turns a null email, phone, address or city into the text "null" instead
		// of throwing.
		email.setText(String.valueOf(client.getEmail()));
		phone.setText(String.valueOf(client.getPhone()));
		address.setText(String.valueOf(client.getAddress()));
		city.setText(String.valueOf(client.getCity()));
		((TextView) findViewById(R.id.title)).setText(R.string.addclient_screen_title_update);
		addBtn.setText(R.string.addclient_next_update);
	}
	
	private void dismiss() {
		addBtn.setVisibility(View.GONE);
		findViewById(R.id.edittext_host).setVisibility(View.GONE);
	}

	/**
	 * Checks every required field before returning, so all missing ones get an error mark at once.
	 * Returns null if first name, last name or id is empty. Email, phone, address and city may be
	 * empty. The full name is the first and last name joined by one space.
	 */
	private ClientItem checkInput() {
		boolean ans = true;
		ClientItem client = null;
		String s_firstname = firstname.getText().toString().trim();
		if (s_firstname.isEmpty()) {
			firstname.setError(getString(R.string.err_empty_client_firstname));
			ans = false;
		}
		String s_lastname = lastname.getText().toString().trim();
		if (s_lastname.isEmpty()) {
			lastname.setError(getString(R.string.err_empty_client_lastname));
			ans = false;
		}
		String s_id = id.getText().toString().trim();
		if (s_id.isEmpty()) {
			id.setError(getString(R.string.err_empty_client_id));
			ans = false;
		}
		String s_email = email.getText().toString().trim();
		String s_phone = phone.getText().toString().trim();
		String s_address = address.getText().toString().trim();
		String s_city = city.getText().toString().trim();

		if (ans)
			client = new ClientItem(s_firstname+" "+s_lastname, s_id, s_email, s_phone, s_address, s_city);

		return client;
	}

	private class OnAddBtnClickedListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The button is enabled again as soon as this method returns, before any server reply
			// arrives.
			v.setEnabled(false);
			ClientItem client = checkInput();
			if (client != null) {
				showProgress();
				NetworkUtilities.getInstance(AddClientActivity.this).addClient(client, new OnClientAddedListener(client));
			}
			v.setEnabled(true);
		}
	}
	
	private class OnClientAddedListener implements Response.Listener<Boolean> {

		private ClientItem toAdd;
		
		public OnClientAddedListener(ClientItem add) {
			toAdd = add;
		}

		@Override
		public void onResponse(Boolean response) {
			dismissProgress();
			// A null or false reply hides the progress but leaves the form open with its values,
			// so the user can try again.
			if (response != null && response) {
				// In edit mode the cached object is changed in place, including its id, so
				// anything holding that object sees the new values.
				if (toUpdate != null) {
					toUpdate.setFullName(toAdd.getFullName());
					toUpdate.setId(toAdd.getId());
					toUpdate.setEmail(toAdd.getEmail());
					toUpdate.setPhone(toAdd.getPhone());
					toUpdate.setAddress(toAdd.getAddress());
					toUpdate.setCity(toAdd.getCity());
				} else {
					// Create mode removes any cached client with the same id before adding, so the
					// id appears once in the cache.
					MyApplication.removeClient(toAdd.getId());
					MyApplication.addClient(toAdd, true);
				}
				setResult(Activity.RESULT_OK);
				dismiss();
				finish();
			}
		}
	}
	
	private class OnClientInfoReceivedListener implements Response.Listener<ClientItem> {

		@Override
		public void onResponse(ClientItem response) {
			dismissProgress();
			// A null reply keeps the values already filled from the cache.
			if (response != null) {
				updateClient(response);
			}			
		}		
	}
}
