/*
 * Base screen that swaps the action bar title for a custom layout with a countdown text view, and
 * lets subclasses change the bar icon or show an animated loading icon. The countdown state lives
 * only in that text view: a handler reposts a runnable each second that reads the number back,
 * decrements it and writes it again. Action bar calls are skipped before Honeycomb or when no bar
 * exists.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.utils.Utilities;

@SuppressLint("NewApi")
public abstract class ActionBarActivity extends BaseActivityWithAudioIc {

	private TextView abCounter;
	private Handler counterHandler = new Handler();
	private CounterRunnable counterRunnable = new CounterRunnable();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionBar();
	}

	protected void setupActionBar() {
		if (Utilities.isNewAPI(Build.VERSION_CODES.HONEYCOMB)) {
			ActionBar mActionBar = getActionBar();
			if (mActionBar != null) {
				mActionBar.setDisplayShowTitleEnabled(false);
				mActionBar.setDisplayShowCustomEnabled(true);
				mActionBar.setCustomView(R.layout.actionbar);
				// Keeps the counter view from the custom layout for the timer methods below.
				abCounter = (TextView) mActionBar.getCustomView().findViewById(R.id.counter);
			}
		}
	}

	public void setActionbarTitle(CharSequence title) {
		//Do nothing
	}

	public void setActionbarTitle(int resId) {
		//Do nothing
	}

	public void setActionBarIcon(int resId) {
		if (Utilities.isNewAPI(Build.VERSION_CODES.HONEYCOMB)) {
			ActionBar mActionBar = getActionBar();
			if (mActionBar != null) {
				// Zero or a negative id falls back to the default logo, which is how the loading
				// icon is turned off.
				mActionBar.setIcon((resId > 0 ? resId : R.drawable.ic_menu_logo));
			}
		}
	}

	public void setActionBarLoadingIcon(boolean show) {
		if (Utilities.isNewAPI(Build.VERSION_CODES.HONEYCOMB)) {
			ActionBar mActionBar = getActionBar();
			if (mActionBar != null) {
				if (show) {
					AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.actionbar_loading);
					drawable.start();
					mActionBar.setIcon(drawable);
				} else {
					setActionBarIcon(0);
				}
			}
		}
	}

	public void setActionBarTimerVisible(boolean visible) {
		if (visible)
			abCounter.setVisibility(View.VISIBLE);
		else
			abCounter.setVisibility(View.INVISIBLE);
	}
	
	public void startActionBarTimer(int sec, boolean visible) {
		setActionBarTimerVisible(visible);
		abCounter.setText("" + sec);
		// Removing any pending tick first keeps a restart from running two countdowns at once.
		counterHandler.removeCallbacks(counterRunnable);
		counterHandler.postDelayed(counterRunnable, 1000);
	}

	public void stopActionBarTimer() {
		counterHandler.removeCallbacks(counterRunnable);
		abCounter.setText("");
	}

	private class CounterRunnable implements Runnable {

		@Override
		public void run() {
			// The shown text is the state: "3" becomes "2" and another tick is queued, until "0"
			// is shown and no tick follows.
			int secs = Integer.valueOf(abCounter.getText().toString());
			abCounter.setText(""+ (--secs));
			if (secs > 0)
				counterHandler.postDelayed(this, 1000);
		}
	}
}
