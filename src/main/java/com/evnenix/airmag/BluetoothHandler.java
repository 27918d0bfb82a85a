/*
 * Passes each Bluetooth result code arriving on this Android Handler to its own abstract callback,
 * so a subclass decides how each connection outcome is shown to the user.
 */
package com.evnenix.airmag;

import android.os.Handler;
import android.os.Message;

public abstract class BluetoothHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {
		// Codes with no case here, such as BLUETOOTH_FIND_MY_DEVICES, reach no callback and go
		// only to the base Handler.
		switch (msg.what) {
		case Messages.BluetoothResult.BLUETOOTH_SUCCESS:
			handleResponse(msg);
			break;

		case Messages.BluetoothResult.BLUETOOTH_NONE_ADAPTER:
			handleNone(msg);
			break;
		case Messages.BluetoothResult.BLUETOOTH_DISABLED_ADAPTER:
			handleDisabled(msg);
			break;
		case Messages.BluetoothResult.BLUETOOTH_UNPAIRED_ADAPTER:
			handleUnpaired(msg);
			break;
		case Messages.BluetoothResult.BLUETOOTH_CONFLICTING_DEVICE_NAME:
			handleConflicting(msg);
			break;
		case Messages.BluetoothResult.BLUETOOTH_SOCKET_TIMEOUT:
			handleTimeout(msg);
			break;
		case Messages.BluetoothResult.BLUETOOTH_SOCKET_EXCEPTION:
			handleException(msg);
			break;

		}

		// Runs for every message after the matching callback, whether or not a case matched.
		super.handleMessage(msg);
	}

	protected abstract void handleResponse(Message msg);

	protected abstract void handleNone(Message msg);

	protected abstract void handleDisabled(Message msg);

	protected abstract void handleUnpaired(Message msg);

	protected abstract void handleConflicting(Message msg);

	protected abstract void handleTimeout(Message msg);

	protected abstract void handleException(Message msg);

}
