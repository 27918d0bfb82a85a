/*
 * Shows an invoice in a full-screen web view and lets the user email its PDF. onCreate looks up
 * the invoice by the id passed in the starting intent, then posts the terminal credentials as a
 * form to load the invoice page. Sharing downloads the PDF, keeps its Uri in pdfPath, and opens an
 * email chooser with the PDF attached once both the file and the client's email are ready.
 * gotEmail and pdfPath are the shared flags that decide when share runs, and finish deletes the
 * cached PDF. One progress dialog at a time is kept in progressDialog.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.listitems.ClientItem;
import com.evnenix.ipaygold.fedex.listitems.InvoiceReportTransactionItem;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;
import com.evnenix.ipaygold.fedex.utils.FileUtils;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.views.MyDialog;
import com.evnenix.ipaygold.fedex.views.MyProgressDialog;
import com.evnenix.ipaygold.fedex.views.MyWebView;

import java.util.Map;

public class WebInvoiceActivity extends BaseDialogActivity {

	/**
	 * Intent extra key for the invoice id that onCreate passes to MyApplication.getInvoice.
	 */
	public static String REQUEST_OPEN_INVOICE_ID = "id";
	InvoiceReportTransactionItem invoice;
	MyWebView webView;
	MyProgressDialog progressDialog;
	/**
	 * Starts true, so a finished PDF download goes straight to share without waiting for a client
	 * lookup.
	 */
	boolean gotEmail = true;
	Uri pdfPath = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, which is why this precedes the
		// layout.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
		setContentView(R.layout.activity_web_invoice);
		
		webView = (MyWebView) findViewById(R.id.webview);
		View share = findViewById(R.id.share);
		View exit = findViewById(R.id.cancel);
		
		exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		share.setOnClickListener(new onShareClickListener());
		
		invoice = MyApplication.getInvoice(getIntent().getStringExtra(REQUEST_OPEN_INVOICE_ID));
		
		webView.setBuiltInZoomControls(true);
		webView.setLoadWithOverviewMode(true);
		webView.setUseWideViewPort(true);
		setWebUrl();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		 // Applies a 0.8 background dim 100 ms after creation rather than immediately.
		 new Handler().postDelayed(new Runnable() {
			 public void run() {
					getWindow().getAttributes().dimAmount = 0.8f;
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			 }
		 }, 100);
	}
	
	@Override
	public void finish() {
		// Deleting here covers every exit path, since back and the cancel button both end in
		// finish.
		deletePdfFromStorage();
		super.finish();
	}
	
	private class onShareClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			v.setEnabled(false);
			getPdf();
			v.setEnabled(true);
		}
		
	}
	
	private void getClientEmail() {
		
		// Whichever of this lookup and the PDF download completes second triggers share: this
		// callback shares only if pdfPath is already set, and the download shares only if gotEmail
		// is true.
		NetworkUtilities.getInstance(this).getClientInfo(invoice.getClient().getId(), new Response.Listener<ClientItem>() {

			@Override
			public void onResponse(ClientItem clientWithMail) {
				if (clientWithMail != null) {
					invoice.getClient().setEmail(clientWithMail.getEmail());
					gotEmail = true;
					if (pdfPath != null) {
						dismissProgress();
						share();
					}
				} else {
					dismissProgress();
					Logger.logE(WebInvoiceActivity.class.getSimpleName(), "error receiving client info");
				}
			}
		});
		
	}
	
	private void getPdf() {

		String remoteName = invoice.getRemoteFileName();
		// An invoice without a remote file name shows a dialog and starts no download.
		if (remoteName == null || remoteName.isEmpty()) {
			MyDialog.create(this)
					.setMessage(R.string.dialog_msg_invoice_pdf_not_signed)
					.show();
			return;
		}
		showProgress();
		NetworkUtilities.getInstance(this).downloadInvoicePdf(invoice.getInvoiceNumber(), remoteName,
				new Response.Listener<Uri>() {

					@Override
					public void onResponse(Uri response) {
						// A null Uri is treated as a failed download: progress is dismissed, the
						// error is logged and nothing is shared.
						if (response == null) {
							dismissProgress();
							Logger.logE(WebInvoiceActivity.class
									.getSimpleName(),
									"error downloading invoice pdf");
							return;
						}
						pdfPath = response;
						if (gotEmail) {
							dismissProgress();
							share();
						}
					}
				});
	}

	private void setWebUrl() {
		
		StringBuilder sb = new StringBuilder(128);
		String address = MyVolleyRequests.gatewayUrl("https://invoices.example/cgi-bin/pay/payfedex.pl?action=PrintHesh&type=HTML");
		sb.append(address);
		
		String userName,pw,masof;
		boolean isHash;
		Map<LoginUtils.LOGIN_PARAMETERS,String> userMap = LoginUtils.getUserParameters(this);
		masof = userMap.get(LoginUtils.LOGIN_PARAMETERS.TERMINAL_ID);
		userName = userMap.get(LoginUtils.LOGIN_PARAMETERS.USERNAME);
		pw = userMap.get(LoginUtils.LOGIN_PARAMETERS.PASSWORD);
		// Boolean.valueOf is true only for the text "true" in any case, so a missing or other
		// value gives isHash false and sends "0".
		isHash = Boolean.valueOf(userMap.get(LoginUtils.LOGIN_PARAMETERS.IS_HASH));
		
		sb.append("&asm=").append(invoice.getInvoiceNumber());
		// The credentials go in the posted form, not in the address (history, caches, server logs).
		String form = new Uri.Builder().appendQueryParameter("Masof", masof)
				.appendQueryParameter("User", userName).appendQueryParameter("Pass", pw)
				.appendQueryParameter("isHash", isHash ? "1" : "0").build().getEncodedQuery();
		
		// The dialog opened here is closed by the page-finished listener below.
		showProgress();
		webView.postUrl(sb.toString(), form.getBytes());
		webView.setOnPageFinishedListener(new MyWebView.OnPageFinishedListener() {
			
			@Override
			public void onPageFinished(String fullUrl) {
				dismissProgress();
			}
		});
	}
	
	private void deletePdfFromStorage() {
		if (pdfPath != null)
			FileUtils.removeCachedFile(this, pdfPath);
	}

	@Override
	public void onBackPressed() {
		// Hides the web view before the activity closes.
		webView.setVisibility(View.GONE);
		super.onBackPressed();
	}
	
	public void showProgress() {
		showProgress(false);
	}
	
	public void showProgress(boolean dim) {
		showProgress(dim, 0);
	}
	
	public void showProgress(boolean dim, int titleResId) {
		// Any dialog already open is dismissed first, so repeated calls never leave an earlier
		// dialog orphaned on screen.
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
	
	private void share() {
		
		//emailWith attach
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		// The recipient comes from the invoice's client; the subject is built from the invoice
		// number and name.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
				new String[]{invoice.getClient().getEmail()});
		
		String s = String.format(getString(R.string.webinvoice_email_subject),
				invoice.getInvoiceNumber(), invoice.getName());
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  s);
		
		s = getString(R.string.webinvoice_email_message);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
		
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, pdfPath);
		// The message/rfc822 type limits the chooser to apps that handle email, and the PDF goes
		// in EXTRA_STREAM.
		emailIntent.setType("message/rfc822");
		
		startActivityForResult(
				Intent.createChooser(emailIntent, 
						getString(R.string.webinvoice_email_choose_client)), 
				0);
	}
}
