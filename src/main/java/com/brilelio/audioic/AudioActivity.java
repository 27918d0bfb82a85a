package com.brilelio.audioic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base activity for the audio-jack reader. It watches the headset jack through the sticky
 * ACTION_HEADSET_PLUG broadcast: a headset with a microphone counts as a plugged reader, and every
 * change of that state calls onDevicePluggedIn or onNoDevicePluggedIn. The first broadcast after
 * registering (the sticky one) always reports the current state.
 */
public abstract class AudioActivity extends FragmentActivity {

	private boolean pluggedIn = false;
	private boolean pluggedStateKnown = false;

	private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The reader sends on the microphone line, so a headset without one is not a reader.
			boolean plugged = intent.getIntExtra("state", 0) == 1 && intent.getIntExtra("microphone", 0) == 1;
			if (!pluggedStateKnown || plugged != pluggedIn) {
				pluggedStateKnown = true;
				pluggedIn = plugged;
				if (plugged) {
					onDevicePluggedIn();
				} else {
					onNoDevicePluggedIn();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_OnCreate(savedInstanceState);
		// Registered here, not in _OnCreate, because subclasses may skip super._OnCreate. It comes
		// after _OnCreate so the plug callbacks find the subclass set up.
		registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(headsetReceiver);
		_onDestroy();
		super.onDestroy();
	}

	/**
	 * Called from onCreate, after super.onCreate.
	 */
	protected void _OnCreate(Bundle savedInstanceState) {
	}

	/**
	 * Called from onDestroy, before super.onDestroy.
	 */
	protected void _onDestroy() {
	}

	/**
	 * @return true while a headset with a microphone is plugged into the jack
	 */
	protected boolean getPluggedInState() {
		return pluggedIn;
	}

	public abstract void onDevicePluggedIn();

	public abstract void onNoDevicePluggedIn();
}
