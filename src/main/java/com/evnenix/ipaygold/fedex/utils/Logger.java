/*
 * Sends screen-view hits to the app's analytics tracker and shows short toasts. Each resource-id
 * overload looks up its string through the context and passes it to the matching String overload.
 */
package com.evnenix.ipaygold.fedex.utils;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evnenix.ipaygold.fedex.activities.MyApplication;

public class Logger {

	public static final String TAG = "Logger";

	public static void onScreenOpen(Class<?> aClass) {
		// The screen name is set on the shared tracker before the hit is sent, so the view is
		// recorded under the class's simple name; for example, MainActivity is reported as
		// "MainActivity".
		Tracker tracker = MyApplication.getTracker(MyApplication.TrackerName.APP_TRACKER);
		// Set screen name.
		tracker.setScreenName(aClass.getSimpleName());
		// Send a screen view.
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	public static void log(String tag, String message) {
	}

	public static void logE(String tag, String message) {
	}

	public static void toast(Context context, int messageId) {
		// Unlike toastDebug, this overload does not check for null, so context must be non-null.
		toast(context, context.getString(messageId));
	}

	public static void toast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void toastDebug(Context context, int messageId) {
		if (context != null)
			toastDebug(context, context.getString(messageId));
	}

	public static void toastDebug(Context context, String message) {
		toastDebug(context, message, false);
	}

	public static void toastDebug(Context context, String message, boolean showLog) {
	}

}
