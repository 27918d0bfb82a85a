/*
 * Receives Bluetooth reader result messages and passes connection, card and failure events to the
 * owning activity. handleResponse switches on arg1 as the result type and reads arg2 as the
 * status, where 48 means success; key, name, serial, version and download results are only logged.
 * Timeouts and exceptions stop the reader thread before reporting a disconnect, unpaired,
 * conflicting and disabled states only report the disconnect, and a missing adapter reports a
 * start failure.
 */
package com.evnenix.ipaygold.fedex.readerutils;

import android.os.Message;

import com.evnenix.airmag.BluetoothHandler;
import com.evnenix.airmag.CardData;
import com.evnenix.airmag.DeviceParameter;
import com.evnenix.airmag.MessagerController;
import com.evnenix.airmag.Messages;
import com.evnenix.ipaygold.fedex.activities.BaseBluetoothActivity;
import com.evnenix.ipaygold.fedex.utils.Logger;

public class MyBluetoothHandler extends BluetoothHandler {
	private static String LOG_TAG = MyBluetoothHandler.class.getSimpleName();

	/**
	 * Receives every callback; set once in the constructor.
	 */
	private BaseBluetoothActivity mContext;
	private MessagerController controller;
	
	public MyBluetoothHandler(BaseBluetoothActivity context) {
		mContext = context;
	}
	
	public void setController(MessagerController c) {
		controller = c;
	}

	@Override
	protected void handleResponse(Message msg) {
		int arg1 = msg.arg1;
		int arg2 = msg.arg2;
		// 48 (0x30) is the reader's success code
		boolean actionSuccess = (arg2 == 48);
		// Hex status for failure logs, e.g. arg2 0x31 gives "31".
		String s_arg2 = Integer.toHexString(msg.arg2);
		// A byte payload is turned into text only on success; otherwise the log shows "failure".
		String resultText = (actionSuccess && msg.obj instanceof byte[]) ?
				new String((byte[])msg.obj) : "failure";
		
		Logger.log(LOG_TAG, "Message: arg1:" + arg1);
		
		switch (arg1) {
		case Messages.Result.RESULT_CONNECT: // connected
			mContext.onReceiveMsgConnected();
			break;
						
		case Messages.Result.RESULT_DISCONNECT: // disconnected
			mContext.onReceiveMsgDisconnected();
			break;
			
		// A non-null payload is cast to the Bluetooth library's CardData; a null payload logs the
		// hex status and reports a card failure.
		case Messages.Result.RESULT_GET_CARD_DATE: // card data
			if (msg.obj != null) {
				CardData cardData = (CardData) msg.obj;
				mContext.onReceiveMsgCardData(cardData);
			} else {
				Logger.log(LOG_TAG, "RESULT_GET_CARD_DATA: failure - " + s_arg2);
				mContext.onReceiveMsgCardDataFailure();
			}
			break;
			
		case Messages.Result.RESULT_GET_KSN:
			Logger.log(LOG_TAG, "RESULT_GET_KSN: " + resultText);
			break;
			
		case Messages.Result.RESULT_GET_NAME:
			Logger.log(LOG_TAG, "RESULT_GET_NAME: " + resultText);
			break;

		case Messages.Result.RESULT_GET_SNR:
			Logger.log(LOG_TAG, "RESULT_GET_SNR: " + resultText);
			break;
			
		case Messages.Result.RESULT_GET_VERSION:
			Logger.log(LOG_TAG, "RESULT_GET_VERSION: " + resultText);
			break;
			
		case Messages.Result.RESULT_DOWNLOAD_KEY_KSN:
			Logger.log(LOG_TAG, "RESULT_DOWNLOAD_KEY_KSN: " + (actionSuccess?"success":"failure - "+s_arg2));
			break;
			
		case Messages.Result.RESULT_DOWNLOAD_PARAMETER:
			Logger.log(LOG_TAG, "RESULT_DOWNLOAD_PARAMETER: " + (actionSuccess?"success":"failure - "+s_arg2));
			break;

		// A reset stops the reader thread but does not report a disconnect.
		case Messages.Result.RESULT_RESET:
			mContext.stopReaderThread();
			break;
			
		case Messages.Result.RESULT_READ_PARAMETER:
			// Success here needs both status 48 and a DeviceParameter payload; otherwise only the
			// hex status is logged.
			actionSuccess = (actionSuccess && msg.obj != null);
			StringBuffer sb = new StringBuffer();
			if (actionSuccess) {
				DeviceParameter param = (DeviceParameter) msg.obj;
				sb.append("ShutdownMode : ").append(param.getShutdownMode()).append("\n");
				sb.append("DelayTime (seconds) : ").append(param.getDelayTime()).append("\n");
				sb.append("buzzer : ").append(param.isBuzzerEnabled()).append("\n");
				sb.append("bluetooth : ").append(param.isBluetoothEnabled()).append("\n");
				sb.append("trackOne : ").append(param.isTrackOneEnabled()).append("\n");
				sb.append("trackTwo : ").append(param.isTrackTwoEnabled()).append("\n");
				sb.append("trackThree : ").append(param.isTrackThreeEnabled());
			}
			Logger.log(LOG_TAG, "RESULT_READ_PARAMETER: " + (actionSuccess? "success\n" + sb.toString() : "failure - "+s_arg2));
			break;
			
		// Logs arg2 in decimal and reports the same card failure as a null card payload.
		case Messages.Result.RESULT_FAILURE: // card data error
			Logger.log(LOG_TAG, "onSwipeError(" + arg2 + ")");
			mContext.onReceiveMsgCardDataFailure();
			break;
		}
	}

	@Override
	protected void handleTimeout(Message msg) {
		// The thread is stopped before the activity hears of the disconnect.
		mContext.stopReaderThread();
		mContext.onReceiveMsgDisconnected();
	}

	@Override
	protected void handleException(Message msg) {
		// An exception is handled exactly like a timeout.
		handleTimeout(msg);
	}

	@Override
	protected void handleUnpaired(Message msg) {
		mContext.onReceiveMsgDisconnected();
	}

	@Override
	protected void handleConflicting(Message msg) {
		mContext.onReceiveMsgDisconnected();
	}

	@Override
	protected void handleDisabled(Message msg) {
		mContext.onReceiveMsgDisconnected();
	}

	@Override
	protected void handleNone(Message msg) {
		Logger.log(LOG_TAG, "No Bluetooth adapter");
		mContext.onReaderStartFailure();
	}

}
