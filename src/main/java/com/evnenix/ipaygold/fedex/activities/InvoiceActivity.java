/*
 * Shows a full-screen invoice for the transaction held by MyApplication, filled from intent extras
 * and that transaction, and lets the user finish with an optional e-mail copy. onCreate fills the
 * views and builds the item list. If the paid amount is below the total due, it then offers, after
 * a delay, a way back to payment. The finish button sends the invoice when the address looks
 * usable and refreshes the cached client record. A self-dismissing dialog then ends the activity.
 * finish() clears the stored transaction, so every read of it has to happen before that.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.adapters.RegularItemsAdapter;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.listitems.CheckItem;
import com.evnenix.ipaygold.fedex.listitems.ClientItem;
import com.evnenix.ipaygold.fedex.listitems.ItemItem;
import com.evnenix.ipaygold.fedex.listitems.TransactionItem;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.MyDialog;
import com.evnenix.ipaygold.fedex.views.MyProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the invoice of the last transaction and lets the user e-mail it
 */
public class InvoiceActivity extends BaseDialogActivity {
	
	/**
	 * Intent extra keys; onCreate reads the formatted amount with the same literal string rather
	 * than this constant.
	 */
	public final static String KEY_TRANSACTION_FORMATTED_AMOUNT = "formatted_amount";
	public final static String KEY_TRANSACTION_TOTAL_TO_AMOUNT = "totalto_amount";

	TextView title;
	TextView invoiceNumberTitle;
	TextView lastCreditDigits, paidAmount, terminalName, toBeAddressed;
	Button finishBtn;
	EditText email;
	RegularItemsAdapter adapter;
	MyProgressDialog progressDialog;

	/**
	 * Start empty and are filled in onCreate and on the finish click; they become the arguments of
	 * the mail request, so an absent transaction leaves the id empty.
	 */
	String sendtoTransId = "";
	String sendtoClientId = "";
	String sendtoEmail = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_invoice);
		title = (TextView) findViewById(R.id.title);
		invoiceNumberTitle = (TextView) findViewById(R.id.invoice_number_title);
		lastCreditDigits = (TextView) findViewById(R.id.last_credit_digits_field);
		paidAmount = (TextView) findViewById(R.id.total_amount);
		terminalName = (TextView) findViewById(R.id.terminal_name);
		toBeAddressed = (TextView) findViewById(R.id.to_be_addressed);
		email = (EditText) findViewById(R.id.email);
		finishBtn = (Button) findViewById(R.id.finish_btn);
		ListView listView = (ListView) findViewById(R.id.item_list);

		terminalName.setText(LoginUtils.getTerminalName(this));
		// append keeps the layout's own label text in front of the name.
		toBeAddressed.append(getIntent().getStringExtra("name"));
		sendtoEmail  =getIntent().getStringExtra("email");
		if (sendtoEmail !=null &&!sendtoEmail .isEmpty())
			email.setText(sendtoEmail);
		final String s_paidAmount = getIntent().getStringExtra("formatted_amount");
		paidAmount.append(s_paidAmount);

		// if total to amount is not fully paid, alert the user
		final double totalToAmount = getIntent().getDoubleExtra(KEY_TRANSACTION_TOTAL_TO_AMOUNT, -1);
		final double totalPaid = Utilities.parseThousandsNumberText(s_paidAmount);		
		// Example: a total due of 500 and a parsed paid amount of 300 give a dialog, after 750 ms,
		// showing a balance of 200 formatted in the deal's coin.
		if (totalToAmount > totalPaid)
		{
			// The integer coin code, default 0, is turned into text because fromServerCode takes a
			// server code string.
			final TransactionItem.COIN_TYPE dealCoinType = TransactionItem.COIN_TYPE.fromServerCode(""+getIntent().getIntExtra("coinCode", 0));
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() 
				{
					 MyDialog.create(InvoiceActivity.this, R.string.pay_now, 0)
							 .setHeader(R.string.dialog_title_pay_balance_amount)
							 .setMessage(0,
								 String.format(InvoiceActivity.this.getString(R.string.dialog_msg_pay_balance_amount),
										 Utilities.formatAmount(totalToAmount - totalPaid, dealCoinType.getServerCode())))
							 .setOkCallback(new Handler.Callback() {								 
								 @Override
								 public boolean handleMessage(Message msg) 
								 {
									 // Opens MainActivity with the open_awb flag so the remaining
									 // balance can be paid.
									 goToPaymentScreenToCompleteDeal();			
									 return true;
								 }
							 })
							 .show();
				}
			}, 750);
		}		

		finishBtn.setOnClickListener(new OnFinishClickListener());

		TransactionItem trans = MyApplication.getLastTransaction();
		if (trans != null) {
			sendtoTransId = getIntent().getStringExtra("TransId");
			trans.setTransactionId(sendtoTransId);
			String raw = "";
			Object[] args = null;
			// The chosen format string and its arguments must match in count: CASH passes only the
			// id, the others pass a detail first.
			switch (trans.getType()) {
			case CREDIT:
				raw = getString(R.string.invoice_recieved_credit);
				args = new String[] { getIntent().getStringExtra("4digit"),
						trans.getId() };
				break;
			case CHECK:
				raw = getString(R.string.invoice_recieved_check);
				args = new String[] { trans.getCheck().getCheckNumber(),
						trans.getId() };
				break;
			case MULTICHECK:
				raw = getString(R.string.invoice_recieved_multicheck);
				StringBuilder checks = new StringBuilder();
				for (CheckItem check : trans.getChecks()) {
					checks.append(check.getCheckNumber());
					checks.append(",");
				}
				// Drops the trailing separator, so checks 101 and 102 give "101,102".
				checks.deleteCharAt(checks.length() - 1);
				args = new String[] { checks + "", trans.getId() };
				break;
			case CASH:
				raw = getString(R.string.invoice_recieved_cash);
				args = new String[] { trans.getId() };
				break;
			}
			lastCreditDigits.setText(String.format(raw, args));

			List<ItemItem> items = trans.getItems();
			List<ItemItem> copy = new ArrayList<ItemItem>();
			if (items.size() > 0) {
				for (ItemItem item : items) {
					// Each line is built on a copy, so the list shows line totals without changing
					// the transaction's own items.
					ItemItem current = (ItemItem) item.copy();
					current.setQuantity(current.getQuantity());
					// The price becomes the line total from the integer part of the quantity:
					// quantity 3 at 10 gives 30, and 2.5 would count as 2.
					current.setPrice(current.getQuantity().intValue()
							* current.getPrice());
					current.setSelected(true);
					copy.add(current);
				}
			} else {
				// With no items, a single general line built from the transaction amount is shown
				// instead.
				ItemItem current = new ItemItem(String.valueOf(trans
						.getAmount()), getString(R.string.invoice_general_item),
						"", null);
				copy.add(current);
			}
			adapter = new RegularItemsAdapter(this, copy, listView);
			
			ClientItem client = trans.getClient();
			if (client != null)
			{
				// Kept for the mail request and the client update; stays empty when the
				// transaction has no client.
				sendtoClientId = client.getId();
			}
		}

		// The asm extra is the invoice number; 0 or a missing extra shows the no-asm text in both
		// title views.
		int invoiceNumber = getIntent().getIntExtra("asm", 0);
		if (invoiceNumber > 0)
		{
			invoiceNumberTitle.append("" + getIntent().getIntExtra("asm", 0));
		} else
		{
			title.setText(R.string.invoice_title_no_asm);
			invoiceNumberTitle.setText(R.string.invoice_title_no_asm);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The background dim is applied 100 ms after post-create rather than immediately.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// dim the background
				getWindow().getAttributes().dimAmount = 0.8f;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		}, 100);

	}

	@Override
	public void onBackPressed() {
		// Back reports RESULT_CANCELED, while the finish button reports RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// Clearing happens on every finish path, so a later updateClient or new invoice sees no
		// transaction.
		MyApplication.setLastTransaction(null);
		super.finish();
	}

	public void showProgress(boolean dim, int titleResId) {
		// Dismisses any open dialog first, so at most one progress dialog is held in the field.
		dismissProgress();
		progressDialog = MyProgressDialog.create(this, dim, titleResId);
		progressDialog.show();
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private class OnFinishClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			v.setEnabled(false);

			setResult(Activity.RESULT_OK);
			sendtoEmail = email.getText().toString();
			// The auto-dismiss callback calls finish(), so showing this dialog is what ends the
			// activity.
			final MyDialog finishDialog = MyDialog.create(InvoiceActivity.this, -1)
					.setHeaderIcon(R.drawable.ic_success).setAutoDismiss(true, 2,
							new Handler.Callback() {
								@Override
								public boolean handleMessage(Message msg) {
									finish();
									return true;
								}
							});
			// An address counts as usable when it is non-empty and contains "@": "a@b" is sent,
			// "ab" just shows the plain completion dialog.
			if (!sendtoEmail.isEmpty() && sendtoEmail.contains("@")) {
				finishDialog
						.setHeader(R.string.dialog_title_transaction_complete_email_sent);
				showProgress(false, 0);
				NetworkUtilities.getInstance(InvoiceActivity.this)
						.sendInvoiceToMail(sendtoTransId, sendtoClientId, sendtoEmail,
								new Response.Listener<Boolean>() {
									@Override
									public void onResponse(Boolean response) {
										dismissProgress();
										// The success dialog, and with it finish(), only follows a
										// true response; otherwise the progress is dismissed and
										// the activity stays open.
										if (response != null && response) 
											finishDialog.show();
									}
								});
				
				// update client
				updateClient(); 
				
			} else
			{				
				finishDialog
				.setHeader(R.string.dialog_title_transaction_complete)
				.show();				
			}

			v.setEnabled(true);
		}

	}
	
	
	private void goToPaymentScreenToCompleteDeal() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("open_awb", true);
		startActivity(intent);
	}

	private void updateClient() {		
		// Reads the transaction again instead of a field; returns early when there is no
		// transaction or no client.
		final TransactionItem trans = MyApplication.getLastTransaction();
		if(trans == null || trans.getClient() ==null)
			return;
		
		final ClientItem currentClient = trans.getClient();
		
		 // Loads the full client list first, so the getClient lookup below searches a populated
		 // cache.
		 MyApplication.getAllClients(this, new Response.Listener<List<BaseItem>>()
		 {
			 @Override
			 public void onResponse(List<BaseItem> response)
			 {
		
				 if (currentClient == null ||
						 currentClient.getId().isEmpty()||
						 currentClient.getName().isEmpty())
						 return;
				 
				 // The address entered on this screen replaces the client's, whether or not it was
				 // sent.
				 currentClient.setEmail(sendtoEmail);
				 
				 ClientItem toUpdate = MyApplication.getClient(currentClient
						 .getId());
				 
				 // An unknown client is added, and a known one is re-sent only when its name
				 // differs, or as it is known with the new address when only the address differs.
				 if (toUpdate == null)					 
					 updateClient(currentClient);
				 else 
				 {
					 if (!(currentClient.getName().equals(toUpdate
							 .getName()))) 
						 updateClient(currentClient);
					 else if (!sendtoEmail.equals(toUpdate.getEmail()))
					 {
						 // The address change is sent on a copy; the cached entry itself is only
						 // updated by the success handler.
						 ClientItem changed = (ClientItem) toUpdate.copy();
						 changed.setEmail(sendtoEmail);
						 updateClient(changed);
					 }
				 	 
				 }
				 
			 }
		 }, false,false);
		
		 
	}
	
	/**
	 * Sends the client to the server; a false response leaves the local cache unchanged.
	 */
	private void updateClient(final ClientItem client) {
		NetworkUtilities.getInstance(InvoiceActivity.this).addClient(client, new Response.Listener<Boolean>() {
			@Override
			public void onResponse(Boolean response) {
				if (response)
				{
					// After a successful send, the local cache gains a new client or gets the
					// known client's name and address updated.
					ClientItem toUpdate = MyApplication.getClient(client.getId());
					if (toUpdate == null)
						 MyApplication.addClient(client, true);
					else
					{
						toUpdate.setFullName(client.getName());
						toUpdate.setEmail(client.getEmail());
					}
				}
			}
		});
	}
	
}
