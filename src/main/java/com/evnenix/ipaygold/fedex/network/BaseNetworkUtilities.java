/*
 * Extends VolleyHelper with a static singleton instance, optional request-lifetime measuring
 * through LifetimeCalc, and a default error listener that turns Volley errors into debug toasts or
 * error dialogs. startLoggingRequestLifetimes must run before insertRequestForLifetimeLogging
 * records anything, and stopLoggingRequestLifetimes ends the logging and returns the running
 * average. respondOnUiThread, the dialog helpers and the toast helper all cast the held context to
 * Activity to reach its UI thread, so that context must be an Activity.
 */
package com.evnenix.ipaygold.fedex.network;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvinex.android.myvolley.helper.EmptyRegException;
import com.telvinex.android.myvolley.helper.HttpStatusCodes;
import com.telvinex.android.myvolley.helper.VolleyHelper;
import com.telvinex.android.myvolley.requests.MyRequest;
import com.telvinex.android.myvolley.toolbox.LifetimeCalc;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.activities.BaseActivityWithAudioIc;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.views.MyDialog;

/**
 * Network client base, built on VolleyHelper
 */
public abstract class BaseNetworkUtilities extends VolleyHelper {
	private static final String TAG = "BaseNetworkUtilities";

	//^^
	// Singleton // //
	//--
	
	protected static BaseNetworkUtilities mInstance = null; 

	//^^
	// Members // //
	//--

	protected LifetimeCalc lifetimeCalc = null;
	/**
	 * The mean of the finished calculations' results, updated as each run finishes; lifetimeRuns
	 * counts the runs.
	 */
	protected double lifetimeAvg = 0;
	protected int lifetimeRuns = 0;

	//^^
	// Initialization // //
	//--
	
	protected BaseNetworkUtilities(Context context) {
		super(context);
	}
	
	/**
	 * Replaces the context that every listener, dialog and toast in this class reads, including
	 * the inner ServerErrorListener.
	 */
	protected void setContext(Context context) {
		this.context = context;
	}
	
	// ^^
	// Execute (queue) request // //
	// -- //
	
	protected void insertRequestForLifetimeLogging(MyRequest<?> r) {
		// Requests are recorded only while a calculator exists, that is between
		// startLoggingRequestLifetimes and stopLoggingRequestLifetimes; at other times they are
		// silently ignored.
		if (lifetimeCalc != null && r != null) {
			lifetimeCalc.insertRequest(r);
		}
	}
	
	public double getAverageRequestLifetime() {
		return lifetimeAvg;
	}

	// ^^
	// Respond // //
	//--
	
	public static <T> void respondOnUiThread(final Response.Listener<T> listener, final T failedResponse) {
		// Does nothing unless a singleton, its context and a listener all exist; otherwise the
		// given response is delivered on the activity's UI thread.
		if (mInstance != null && mInstance.context != null && listener != null) {
			((Activity)mInstance.context).runOnUiThread(new Runnable() {
				@Override public void run() {
					listener.onResponse(failedResponse);
				}
			});
		}
	}
	
	// ^^
	// Queue maintenance // //
	//--

	/** 
	 * cancelAll() and then set mInstance to null
	 * @return true if successfully cancelled all requests
	 */
	public synchronized boolean deleteInstance() {
		boolean ans = cancelAll();
	   	// The singleton is cleared whether or not cancelAll succeeded; the returned flag only
	   	// reports the cancellation.
	   	mInstance = null;
	   	
	   	return ans;
	}

	// ^^
	// Networking stats // //
	//--

	public void startLoggingRequestLifetimes(final int numberOfSamples, 
			final LifetimeCalc.OnCalculatorFinishListener listener, final boolean stopAfterFirstOne) {
		lifetimeCalc = new LifetimeCalc(numberOfSamples, true, new LifetimeCalc.OnCalculatorFinishListener(null) {
			@Override public void onCalculationFinished(final double time) {
				// Incremental mean; the pre-increment counts this run before dividing. Example:
				// avg 0, time 200 gives runs 1 and avg 200; then time 400 gives runs 2 and avg 200
				// + 200/2 = 300.
				lifetimeAvg += (time - lifetimeAvg) / ++lifetimeRuns;
				Logger.log("BaseNetworkUtilities, Lifetime Calculator", "Current Lifetime: " + time);

				if (listener != null) {
					// The caller's listener is posted to the main looper, so it runs on the main
					// thread whichever thread reports the result.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override public void run() {
							listener.onResponse(time, true);
						}
					});
				}

				// Unless stopping after one, lifetimeCalc is replaced by a fresh calculator with
				// the same settings, so measuring continues round after round while the average
				// keeps accumulating.
				if (!stopAfterFirstOne) {
					//repeat
					startLoggingRequestLifetimes(numberOfSamples, listener, stopAfterFirstOne);
				}
			}
		});
	}
	
	public double stopLoggingRequestLifetimes() {
		if (lifetimeCalc != null){
			// Detaches the listener that updates the average and starts the next round.
			lifetimeCalc.setOnCalculatorFinishListener(null);
		}
		lifetimeCalc = null;
		// The average is not reset here, so a later start keeps averaging into it.
		return lifetimeAvg;
	}

	// ^^
	// Error handling // //
	//--
	
	/**
	 * Check if user is logged in and throw exception accordingly
	 * @throws EmptyRegException if not signed in
	 */
	public void checkLoginStatus() throws EmptyRegException {
		if(!LoginUtils.isSignedIn(context)) {
			throw new EmptyRegException(context.getString(R.string.dialog_msg_must_login));
		}
	}

	protected class ServerErrorListener extends MyErrorListener {
		//^^
		// VolleyHelper.MyErrorListener // //
		//--

		@Override
		public void onErrorResponse(VolleyError error) {
			// A null error is only logged and toasted; no dialog is shown.
			if (error == null) {
				Logger.log(TAG, "NULL ERROR");
				Logger.toastDebug(context, "NULL ERROR");

			} else {
				String errorMsg = error.getMessage();
				if (errorMsg == null) { errorMsg = ""; }

				MyVolleyRequests.STATUS_CODES code = null;
				boolean isHttpError = false;

				try {
					// networkResponse is null when no response arrived; the catch leaves
					// isHttpError false.
					isHttpError = error.networkResponse.statusCode != HttpStatusCodes.STATUS_CODE_OK; 
				} catch (NullPointerException e) { /* default state */ }

				try {
					// A message that matches a status code wins; after that come a non-OK HTTP
					// status, an unreachable network, an empty message (treated as a timeout), and
					// finally the raw message shown as a dialog.
					code = MyVolleyRequests.STATUS_CODES.fromString(errorMsg);
					Logger.logE("BaseNetworkUtilities, ServerErrorListener", "server error status: " + code);
				} catch (NullPointerException e){ /* code is null*/ }

				if (code != null) {
					handleServerError(code);
					return;

				} else if (isHttpError) {
					//Http error, not a server error
					try {
						Logger.toastDebug(context, "HTTP Error " + error.networkResponse.statusCode);
					} catch (NullPointerException e) {
						/* network response null */
					}

				} else if (errorMsg.contains("ENETUNREACH")) {
					// Reports a lost connection only when the context is a
					// BaseActivityWithAudioIc; any other context ignores it.
					try {
						((BaseActivityWithAudioIc)context).onInternetConnectionStatusChanged(false);
					} catch (ClassCastException e) { /* context != BaseActivity */ }

				} else if (errorMsg.isEmpty()) {
					Logger.toastDebug(context, "Timeout Error?");
					showErrorDialog(R.string.dialog_title_server_error, R.string.dialog_msg_unknown_server_error);			

				} else {
					//handle 'errorMsg' instead of status code
					handleServerError(errorMsg);
				} 
			}
		}


		//^^
		// My Error listener // //
		//--

		/** Default handling of server error by status code */
		public void handleServerError(MyVolleyRequests.STATUS_CODES code) {
			String errorMsg;

			switch (code) {
			case DEFAULT_ERROR: case UNKONWN_ERROR:
				showErrorDialog(R.string.dialog_title_server_error, R.string.dialog_msg_unknown_server_error);			
				break;

			case HTTP_ERROR:
				errorMsg = null;
				if (context != null) {
					// Appends the code's name to the unknown-error text; with no context the
					// message stays null.
					errorMsg = context.getString(R.string.dialog_msg_unknown_server_error) + " " + code.toString();
				}

				showErrorDialog(R.string.dialog_title_server_error, errorMsg);
				break;

			default:
				Logger.toastDebug(context, "UnHandled Server Error: " + code);
				break;
			}
		}
		
		/** Default handling of server error by error message */
		public void handleServerError(String errorMsg) {
			showErrorDialog(R.string.dialog_title_server_error, errorMsg);
		}
		
		/** Show an error dialog */
		private void showErrorDialog(final int titleId, final int msgId) {
			if (context != null) {
				// A message id of 0 means a dialog with only a header.
				showErrorDialog(titleId, msgId == 0? null : context.getString(msgId));
			}			
		}

		private void showErrorDialog(final int titleId, final String msg) {
			if (context != null) {
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MyDialog dialog = MyDialog.create(context).setHeader(titleId);
						if (msg != null) {
							dialog.setMessage(0, msg);
						}
						dialog.show();
					}
				});
				
				// The progress dismissal runs at once on the calling thread, not inside the posted
				// runnable.
				try {
					((BaseActivityWithAudioIc)context).dismissProgress();
				} catch(ClassCastException e) { /* context != baseactivity */ }
			}
		}
		
	} // ServerErrorListener

	//^^
	// Log // //
	//--

	private void toastDebugOnUi(final String text, final boolean isLong) {
		// Posts a debug toast to the UI thread; without a context nothing happens.
		if (context != null) {
			((Activity)context).runOnUiThread(new Runnable() {
				@Override public void run() {
					Logger.toastDebug(context, text, isLong);
				}
			});
		}
	}



}//class
