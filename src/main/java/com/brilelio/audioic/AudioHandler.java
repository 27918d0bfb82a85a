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
		case 3:
			bConfig = (Boolean) msg.obj;
			onPowerOn();
			break;
		case 1:
			handleStartResult(msg);
			break;
		case 2:
			handleStopResult();
			break;
		case 0:
			handleOvertime();
			break;
		case 5:
			handleGetVersionResult(new String((byte[]) msg.obj));
			break;
		case 7:
			handleGetKsnResult((byte[]) msg.obj);
			break;
		case 8:
			handleSetKSN(msg.arg1);
			break;
		case 12:
			handleGetCardDataResult(msg);
			break;
		case 13:
			handlePowerOnICResult((byte[]) msg.obj);
			break;
		case 14:
			handlePowerOffICResult(msg.arg1);
			break;
		case 15:
			handleApduCmdResult((byte[]) msg.obj);
			break;
		case 16:
			handleGetBatteryResult((byte[]) msg.obj);
			break;
		case 17:
			handleTestCardResult((byte[]) msg.obj);
			break;
		case 18:
			handleSetLEDResult(msg.arg1);
			break;
		case 19:
			handleKeyboardCmdResult((byte[]) msg.obj);
			break;
		case 20:
			handleSelectKaZuoCmdResult((byte[]) msg.obj);
			break;
		case 22:
			if (tdi != null) {
				tdi.handleSendReturnCmdResult((byte[]) msg.obj);
			}
			break;
		case 30:
			if (tdi != null) {
				tdi.handleTestingAllCmdResult((String) msg.obj);
			}
			break;
		}
		super.handleMessage(msg);
	}

	abstract protected void onStartSuccess();

	private void handleStartResult(Message msg) {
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

	public static TestDataInt tdi = null;

	public interface TestDataInt {
		void handleSendReturnCmdResult(byte[] obj);

		void handleTestingAllCmdResult(String obj);
	}

	private void handleGetCardDataResult(Message msg)
	{
		if (msg.obj != null)
			onSwipeCompleted((CardData) msg.obj);
		else
			onSwipeError(msg.arg1);
	}

	protected boolean GetConfigArg() {
		return bConfig;
	}
	
	abstract public Context getMyContext();
}
