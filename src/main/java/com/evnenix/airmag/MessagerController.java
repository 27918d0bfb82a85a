/*
 * Offers one method per device instruction. Each method posts its Messages.Instruction code, with
 * an optional payload, to a ServerHandler that runs on its own MessagerThread, so the caller never
 * blocks on Bluetooth input or output. The constructor starts that thread and waits until its
 * handler exists.
 */
package com.evnenix.airmag;

import android.bluetooth.BluetoothAdapter;

public class MessagerController {

	private BluetoothAdapter adapter;

	private MessagerThread thread;
	private ServerHandler server;

	public MessagerController(String deviceName,BluetoothHandler handler) {
		// May be null on a device with no Bluetooth. It is passed on as it is.
		adapter = BluetoothAdapter.getDefaultAdapter();
        thread = new MessagerThread(adapter, deviceName,handler);
        // Blocks until the thread's run method has created the ServerHandler.
        server = thread.getHandler();

	}

	public void connect() {
		sendMessage(Messages.Instruction.CONNECT);
	}

	public void disconnect() {
		sendMessage(Messages.Instruction.DISCONNECT);
	}

	public void reset() {
		sendMessage(Messages.Instruction.RESET);
	}

	public void getName() {
		sendMessage(Messages.Instruction.GET_NAME);
	}

	public void getVersion() {
		sendMessage(Messages.Instruction.GET_VERSION);
	}

	public void getSNR() {
		sendMessage(Messages.Instruction.GET_SNR);
	}

	public void getKSN() {
		sendMessage(Messages.Instruction.GET_KSN);
	}

	public void setKeyKSN(KeyKsn keyKsn) {
		sendMessage(Messages.Instruction.DOWNLOAD_KEY_KSN, keyKsn);
	}

	public void setParameter(DeviceParameter parameter) {
		sendMessage(Messages.Instruction.DOWNLOAD_PARAMETER, parameter);
	}

	public void getParameter() {
		sendMessage(Messages.Instruction.READ_PARAMETER);
	}

	public void getCardData() {
		sendMessage(Messages.Instruction.GET_CARD_DATE);
	}

	private void sendMessage(int messagerType) {
		// Instructions are dropped silently once the thread is no longer alive.
		if (thread != null && thread.isAlive()) {
			server.sendEmptyMessage(messagerType);
		}
	}

	private void sendMessage(int messagerType, Object object) {
		if (thread != null && thread.isAlive()) {
			server.obtainMessage(messagerType, object).sendToTarget();
		}
	}

	/**
	 * CANCEL is queued behind any instructions posted earlier.
	 */
	public void quit() {
		if (thread != null && thread.isAlive()) {
			sendMessage(Messages.Instruction.CANCEL);
		}
	}

}
