/*
 * Captures a customer's signature for a transaction, showing the formatted amount and, when given,
 * the client's name from the intent. Finish uploads the signature bitmap with the TransId extra
 * through NetworkUtilities and reports progress on the bar. A true response sets RESULT_OK and
 * forwards the same intent to InvoiceActivity. Any other response returns RESULT_ERROR, and back
 * returns RESULT_CANCELED.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.telvinex.android.myvolley.responses.ProgressListener;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.views.MyTextViewButton;
import com.evnenix.ipaygold.fedex.views.SignatureView;

public class SignatureActivity extends BaseDialogActivity {
	public static final String KEY_TRANSACTION_FORMATTED_AMOUNT = "formatted_amount";
	/**
	 * Based on RESULT_FIRST_USER so it cannot clash with RESULT_OK or RESULT_CANCELED.
	 */
	public static final int RESULT_ERROR = RESULT_FIRST_USER;
	
	
	MyTextViewButton clear;
	TextView title;
	SignatureView signature;
	TextView hint;
	Button finishBtn;
	ProgressBar progressBar;
	TextView clientName;
	View clientDivider;
	
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_signature);
		
		clear = (MyTextViewButton) findViewById(R.id.clear);
		title = (TextView) findViewById(R.id.title);
		signature = (SignatureView) findViewById(R.id.signature);
		hint = (TextView) findViewById(R.id.hint);
		clientDivider = findViewById(R.id.client_divider);
		clientName = (TextView) findViewById(R.id.name);
		finishBtn = (Button) findViewById(R.id.finish_btn);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		title.append(getIntent().getStringExtra(KEY_TRANSACTION_FORMATTED_AMOUNT));
		
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signature.clear();
				hint.setVisibility(View.VISIBLE);
			}
		});
		signature.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//hide the hint once drawing starts
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					hint.setVisibility(View.INVISIBLE);
				}
				
				// Returning false lets SignatureView still receive the touch and draw the stroke.
				return false;
			}
		});
		
		
		//finish button
		String transactionId = getIntent().getStringExtra("TransId");
		// TransId is read once here and kept by the listener for every upload attempt.
		finishBtn.setOnClickListener(new OnFinishClickListener(transactionId));
				
		
		//client name
		String s_clientName = getIntent().getStringExtra("name");
		// The name and its divider become visible only for a non-null, non-empty name.
		if (s_clientName != null && !s_clientName.isEmpty()) {
			clientName.setText(s_clientName);
			clientName.setVisibility(View.VISIBLE);
			clientDivider.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		//dim view
		new Handler().postDelayed(new Runnable() {
			public void run() {
				getWindow().getAttributes().dimAmount = 0.8f;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		}, 100L);
	}
	
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
	
	
	/**
	 * Finishes after starting InvoiceActivity, so back from the invoice does not return to the
	 * signature screen.
	 */
	private void openInvoice() {
		//open invoice with extra transaction id and amount
		Intent invoice = getIntent();

		// The incoming intent is reused, so every extra (TransId, amount, name) reaches
		// InvoiceActivity.
		invoice.setClass(this, InvoiceActivity.class);
		
		startActivity(invoice);
		finish();
	}
	
	
	
	private class OnFinishClickListener implements View.OnClickListener {
		String transactionId;
		
		/**
		 * @param transactionId
		 *            json request field <i>TransId</i>
		 */
		public OnFinishClickListener(String transactionId) {
			this.transactionId = transactionId;
		}

		@Override
		public void onClick(final View v) {
			// Disabled while the upload is in flight so a second tap cannot send it twice; it is
			// re-enabled when the response arrives.
			v.setEnabled(false);
			
			NetworkUtilities.getInstance(SignatureActivity.this).sendSignature(signature.getBitmap(),
					transactionId, "",
					new ProgressListener() {
						@Override
						public void onProgress(long progress, long total) {
							// Progress is converted to a percentage; for example, 512 of 2048
							// bytes gives 25.
							Logger.log("SignatureActivity - uploading signature",
									(int) ((progress * 100.0) / total) + "% out of " + total + " bytes");
							progressBar.setProgress((int) ((progress * 100.0) / total));
						}
					},
					new Response.Listener<Boolean>() {
						@Override
						public void onResponse(Boolean success) {
							v.setEnabled(true);
							
							// A null response counts as failure, the same as false.
							if(success != null && success) {
								// The result is set before openInvoice calls finish, so the caller
								// receives RESULT_OK.
								setResult(Activity.RESULT_OK);
								openInvoice();
							} else {
								setResult(RESULT_ERROR);
								finish();
							}
						}
					});
		}
		
	}
}
