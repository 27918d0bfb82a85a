/*
 * Turns audio reader callbacks into calls on the reader activity: swipe results, timeouts,
 * power-on, version and start outcomes are passed on, while most command results are only logged
 * as hex. A swipe error arrives as onReceiveMsgCardData(null), so the activity gets both
 * successful reads and errors through one method. The activity also serves as the Android Context
 * the base handler asks for, and toHexString is the shared formatter for byte payloads.
 */
package com.evnenix.ipaygold.fedex.readerutils;

import android.content.Context;

import com.evnenix.ipaygold.fedex.activities.BaseReaderActivity;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.brilelio.audioic.AudioHandler;
import com.brilelio.audioic.CardData;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class ReaderHandler extends AudioHandler {
	private static String LOG_TAG = ReaderHandler.class.getSimpleName();

	/**
	 * Set once in the constructor; every forwarded event and getMyContext use it.
	 */
	private BaseReaderActivity mContext;

	public ReaderHandler(BaseReaderActivity context) {
		mContext = context;
	}

	@Override
	protected void handleOvertime() {
		Logger.log(LOG_TAG, "handleOvertime(): ");
		mContext.onReceiveMsgTimeout();
	}

	@Override
	protected void onSwipeCompleted(CardData cardData) {
		// Here is swipe finished
		Logger.log(LOG_TAG, "onSwipeCompleted()");
		// Both arrays are read here, so cardData and its ciphertext and key serial number must be
		// non-null.
		Logger.log(LOG_TAG,
				"EncryptData : "
						+ ReaderHandler.toHexString(cardData.getEncryptData()));
		Logger.log(LOG_TAG,
				"Ksn : " + ReaderHandler.toHexString(cardData.getKsn()));
		// For logging only: the ciphertext is decoded with the platform charset and the key serial
		// number as UTF-8.
		Logger.log(LOG_TAG, "EncryptData : " + new String(cardData.getEncryptData()));
		try {
			// If UTF-8 decoding throws, only the stack trace is printed; the activity is still
			// told about the card below.
			Logger.log(LOG_TAG, "Ksn : " + new String(cardData.getKsn(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mContext.onReceiveMsgCardData(cardData);
	}

	@Override
	protected void onSwipeError(int state) {
		Logger.log(LOG_TAG, "onSwipeError(" + state + ")");
		// A null card marks the error; the state code only goes to the log.
		mContext.onReceiveMsgCardData(null);
	}

	@Override
	protected void handleGetKsnResult(byte[] data) {
		Logger.log(LOG_TAG,
				"handleGetKsnResult(" + ReaderHandler.toHexString(data)
						+ ")");
	}

	@Override
	protected void handleGetVersionResult(String version) {
		Logger.log(LOG_TAG, "handleGetVersionResult(" + version + ")");
		// Only the event is passed on; the version string itself stays in the log.
		mContext.onDeviceGotVersion();
	}

	@Override
	protected void handlePowerOnICResult(byte[] data) {
		Logger.log(LOG_TAG,
				"handlePowerOnICResult(" + ReaderHandler.toHexString(data)
						+ ")");

	}

	@Override
	protected void handlePowerOffICResult(int state) {
		Logger.log(LOG_TAG,
				"handlePowerOffICResult(" + Integer.toHexString(state) + ")");
	}

	@Override
	protected void handleGetBatteryResult(byte[] battery) {
		Logger.log(LOG_TAG,
				"handleGetBatteryResult(" + ReaderHandler.toHexString(battery)
						+ ")");
	}

	@Override
	protected void handleApduCmdResult(byte[] data) {
		Logger.log(LOG_TAG,
				"handleApduCmdResult(" + ReaderHandler.toHexString(data)
						+ ")");
	}

	@Override
	protected void handleKeyboardCmdResult(byte[] data) {
		Logger.log(LOG_TAG,
				"handleKeyboardCmdResult(" + ReaderHandler.toHexString(data)
						+ ")");
	}

	@Override
	protected void handleSelectKaZuoCmdResult(byte[] data) {
		Logger.log(LOG_TAG,
				"handleSelectKaZuoCmdResult("
						+ ReaderHandler.toHexString(data) + ")");
	}

	@Override
	protected void handleTestCardResult(byte[] data) {
		Logger.log(LOG_TAG,
				"handleTestCardResult(" + ReaderHandler.toHexString(data)
						+ ")");
	}

	@Override
	protected void handleSetLEDResult(int state) {
		Logger.log(LOG_TAG,
				"handleSetLEDResult(" + Integer.toHexString(state) + ")");
	}

	@Override
	protected void onPowerOn() {
		Logger.log(LOG_TAG, "onPowerOn()");
		// The activity hears of power-on before GetConfigArg runs; a false return is only logged.
		mContext.onDevicePowerOn();
		if (!this.GetConfigArg()) {
			Logger.log(LOG_TAG, "onPowerOn(): reader is configurating");
		}
	}

	@Override
	protected void onStartSuccess() {
		Logger.log(LOG_TAG, "onStartSuccess()");
		// A successful start is reported as a connection.
		mContext.onReceiveMsgConnected();
	}

	@Override
	protected void onStartFailure() {
		Logger.log(LOG_TAG, "onStartFailure()");
		// Reported through the same failure callback that the Bluetooth handler uses for a missing
		// adapter.
		mContext.onReaderStartFailure();
	}

	@Override
	protected void handleStopResult() {
		Logger.log(LOG_TAG, "handleStopResult(): ");
	}

	@Override
	protected void handleSetKSN(int state) {
		Logger.log(LOG_TAG,
				"handleSetKSN(" + Integer.toHexString(state) + ")");
	}

	@Override
	public Context getMyContext() {
		// Returning the activity here compiles only because BaseReaderActivity is an Android
		// Context.
		return mContext;
	}

	// to string of command,response and track data
	public static String toHexString(byte[] byteArray) {
		// Each byte becomes two uppercase digits, e.g. {0x05, 0xAB} gives "05AB"; an empty array
		// gives "", and a null array throws.
		final StringBuffer hexString = new StringBuffer(byteArray.length);
		String sTemp;
		for (int i = 0; i < byteArray.length; i++) {
			sTemp = Integer.toHexString(0xFF & byteArray[i]);
			if (sTemp.length() < 2) {
				hexString.append(0);
			}
			hexString.append(sTemp.toUpperCase(Locale.US));
		}
		return hexString.toString();
	}
}
