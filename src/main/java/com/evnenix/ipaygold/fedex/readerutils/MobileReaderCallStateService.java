package com.evnenix.ipaygold.fedex.readerutils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Watches the phone's call state while an audio-jack reader is in use, since a call takes over
 * the jack. Each state (the current one on start, then every change) is broadcast inside the app
 * as "com.evnenix.ipos.CALL_STATE" with the TelephonyManager state in the int extra "call_state".
 */
public class MobileReaderCallStateService extends Service {

	private static final String ACTION_CALL_STATE = "com.evnenix.ipos.CALL_STATE";
	private static final String EXTRA_CALL_STATE = "call_state";

	public enum CALL_STATE {
		IDLE(TelephonyManager.CALL_STATE_IDLE),
		RINGING(TelephonyManager.CALL_STATE_RINGING),
		OFFHOOK(TelephonyManager.CALL_STATE_OFFHOOK),
		UNKNOWN(-1);

		private final int value;

		CALL_STATE(int value) {
			this.value = value;
		}

		/**
		 * @return the state for a TelephonyManager call state, UNKNOWN for any other value
		 */
		public static CALL_STATE fromInt(int value) {
			for (CALL_STATE state : values()) {
				if (state.value == value) {
					return state;
				}
			}
			return UNKNOWN;
		}
	}

	private TelephonyManager telephonyManager;

	private final PhoneStateListener callStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Intent intent = new Intent(ACTION_CALL_STATE);
			intent.setPackage(getPackageName());
			intent.putExtra(EXTRA_CALL_STATE, state);
			sendBroadcast(intent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
