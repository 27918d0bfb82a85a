/*
 * Declares a wakeful broadcast receiver whose onReceive returns at once without reading the
 * intent.
 */
package com.evnenix.ipaygold.fedex.broadcastreceivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class UrlReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
