/*
 * Entry screen that starts crash reporting and then routes the user. When signed out, it opens
 * FedexLoginActivity at once. Otherwise it posts a runnable that opens MainActivity if the last
 * login was less than 24 hours ago, or FedexLoginActivity if not, and passes on any
 * uncaught_exception extra. Pressing back removes the pending runnable.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.fedex.FedexLoginActivity;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.util.Date;

public class SplashScreen extends Activity {
	/**
	 * A delay of zero still posts the runnable to a later pass of the message loop, so a back
	 * press can cancel it.
	 */
	private final int delay = 0;
	private Handler mHandler = new Handler();
	private Runnable mRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// When not signed in, login opens at once and the splash finishes, so back does not return
		// to it.
		if(isSignedOut()) {
			Intent login = new Intent(this, FedexLoginActivity.class);
			startActivity(login);
			finish();
		} else {
			openLoginActivity();
		}
	}

	@Override
	public void onBackPressed() {
		// Cancels the pending runnable so no next screen opens after the user leaves.
		mHandler.removeCallbacks(mRunnable);
		super.onBackPressed();
	}

	@SuppressWarnings("unused")
	private void openDemoScreensActivity() {
		mRunnable = new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(SplashScreen.this, DemoScreensActivity.class));
				finish();
			}
		};
		
		mHandler.postDelayed(mRunnable, delay);
	}

	private void openLoginActivity() {
		mRunnable = new Runnable() {
			public void run() {
				Date lastLogin = LoginUtils.getLastLogin(SplashScreen.this);

				Intent main = new Intent(SplashScreen.this, FedexLoginActivity.class);
				
				if (lastLogin != null) {
					Date current = Utilities.getCurrentDate();
					// Elapsed time is counted in whole hours by integer division. For example, 23
					// h 59 min gives 23, which opens MainActivity, while exactly 24 h gives 24,
					// which opens login.
					if ((current.getTime() - lastLogin.getTime()) / (60 * 60 * 1000) < 24) {
						main = new Intent(SplashScreen.this, MainActivity.class);
					}
				}

				//check if uncaught exception occurred
				Intent calling = getIntent();
				// Passes the crash reason on to whichever screen opens next.
				if(calling != null && calling.getStringExtra("uncaught_exception") != null) {
					main.putExtra("uncaught_exception", calling.getStringExtra("uncaught_exception"));
				}
				
				startActivity(main);
				finish();
			}
		};
		
		mHandler.postDelayed(mRunnable, delay);
	}
	
	/**
	 * false if logged in
	 */
	private boolean isSignedOut() {
		return !LoginUtils.isSignedIn(this);
	}
}
