/*
 * Turns result messages from the reader side into typed callbacks. handleMessage switches on
 * msg.what, unpacks arg1 or obj into the form each callback takes, and calls the abstract method
 * that a subclass supplies. Two result codes go instead to the static tdi hook, and only when one
 * is installed. The power-on result also stores a Boolean flag that subclasses read back through
 * GetConfigArg, so that flag stays false until the first RESULT_POWER_ON arrives.
 */
package com.brilelio.audioic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public abstract class AudioHandler extends Handler
{
	private boolean bConfig = false;

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case Messages.Result.RESULT_POWER_ON:
			// obj must be a Boolean here; a null is unboxed and throws, and any other type fails
			// the cast.
			bConfig = (Boolean) msg.obj;
			onPowerOn();
			break;
		case Messages.Result.RESULT_START:
			handleStartResult(msg);
			break;
		case Messages.Result.RESULT_STOP:
			handleStopResult();
			break;
		case Messages.Result.RESULT_FAILURE:
			handleOvertime();
			break;
		case Messages.Result.RESULT_GET_VERSION:
			// The version bytes are decoded with the platform default charset, because the String
			// constructor is given no charset.
			handleGetVersionResult(new String((byte[]) msg.obj));
			break;
		case Messages.Result.RESULT_GET_KSN:
			handleGetKsnResult((byte[]) msg.obj);
			break;
		case Messages.Result.RESULT_SET_KEY_KSN:
			handleSetKSN(msg.arg1);
			break;
		case Messages.Result.RESULT_GET_CARD_DATA:
			handleGetCardDataResult(msg);
			break;
		case Messages.Result.RESULT_POWERON_IC:
			handlePowerOnICResult((byte[]) msg.obj);
			break;
		case Messages.Result.RESULT_POWEROFF_IC:
			handlePowerOffICResult(msg.arg1);
			break;
		case Messages.Result.RESULT_APDU_IC:
			handleApduCmdResult((byte[]) msg.obj);
			break;
		case Messages.Result.RESULT_GET_BATTERY:
			handleGetBatteryResult((byte[]) msg.obj);
			break;
		case Messages.Result.RESULT_TEST_CARD:
			handleTestCardResult((byte[]) msg.obj);
			break;
		case Messages.Result.RESULT_SET_LED:
			handleSetLEDResult(msg.arg1);
			break;
		case Messages.Result.RESULT_KEYBOARD_CMD:
			handleKeyboardCmdResult((byte[]) msg.obj);
			break;
		case Messages.Result.RESULT_KAZUO_SELECT:
			handleSelectKaZuoCmdResult((byte[]) msg.obj);
			break;
		case Messages.Result.RESULT_SEND_RETURN:
			// tdi is static, so one hook serves every handler instance; with no hook installed,
			// these results are dropped.
			if (tdi != null) {
				tdi.handleSendReturnCmdResult((byte[]) msg.obj);
			}
			break;
		case Messages.Result.RESULT_TEST_ALL_CMD:
			if (tdi != null) {
				tdi.handleTestingAllCmdResult((String) msg.obj);
			}
			break;
		}
		super.handleMessage(msg);
	}

	abstract protected void onStartSuccess();

	private void handleStartResult(Message msg) {
		// An arg1 of 0 means success; any other value, negative ones included, goes to
		// onStartFailure.
		if (msg.arg1 == 0)
			onStartSuccess();
		else
			onStartFailure();
	}

	abstract protected void onStartFailure();

	abstract protected void onSwipeCompleted(CardData obj);

	abstract protected void onSwipeError(int arg1);

	protected abstract void handleStopResult();

	protected abstract void handleOvertime();

	protected abstract void handleGetVersionResult(String obj);

	protected abstract void handleGetKsnResult(byte[] obj);

	protected abstract void handleSetKSN(int arg1);

	protected abstract void handlePowerOnICResult(byte[] obj);

	protected abstract void handlePowerOffICResult(int arg1);

	protected abstract void handleApduCmdResult(byte[] obj);

	protected abstract void handleSetLEDResult(int arg1);

	protected abstract void handleGetBatteryResult(byte[] obj);

	protected abstract void handleTestCardResult(byte[] obj);

	protected abstract void onPowerOn();

	protected abstract void handleSelectKaZuoCmdResult(byte[] obj);

	protected abstract void handleKeyboardCmdResult(byte[] obj);

	/**
	 * Static test hook set from outside and null by default, which the two test result cases check
	 * before use.
	 */
	public static TestDataInt tdi = null;

	public interface TestDataInt {
		void handleSendReturnCmdResult(byte[] obj);

		void handleTestingAllCmdResult(String obj);
	}

	private void handleGetCardDataResult(Message msg)
	{
		// A non-null obj is a completed swipe; when obj is null, arg1 carries the error code
		// passed to onSwipeError.
		if (msg.obj != null)
			onSwipeCompleted((CardData) msg.obj);
		else
			onSwipeError(msg.arg1);
	}

	/**
	 * Returns the flag from the most recent RESULT_POWER_ON, or false if none has arrived.
	 */
	protected boolean GetConfigArg() {
		return bConfig;
	}
	
	abstract public Context getMyContext();
}
