/*
 * Holds one RFCOMM connection to a bonded device chosen by name prefix, and reports failures as
 * BluetoothResult codes on the given Handler. init runs prepare and then connect: prepare checks
 * the adapter, stops discovery and needs exactly one matching device, and connect opens the socket
 * and its two streams. read and write use those streams and close the socket on any IOException.
 * cancel clears isActive, and nothing sets it back, so reads, writes and messages sent through
 * sendMessage stop for good after that.
 */
package com.evnenix.airmag;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

class BluetoothManager {

	public static final String TAG = BluetoothManager.class.getSimpleName();

	private static final UUID MAIN_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothDevice bluetoothDevice;
	private BluetoothSocket bluetoothSocket;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Cleared only by cancel. Once it is false, read returns null, write returns false and
	 * sendMessage drops its message.
	 */
	private boolean isActive = true;
	/**
	 * Set only after both streams are obtained, and cleared by close, so init can connect again
	 * after a close.
	 */
	private boolean isConnection = false;
	private boolean isOld = false;
	private String deviceName;
	private Handler handler;

	public BluetoothManager(BluetoothAdapter bluetoothAdapter, Handler handler,
			String name) {
		this.bluetoothAdapter = bluetoothAdapter;
		this.handler = handler;
		deviceName = name;
	}

	/**
	 * 初始化设备
	 * 
	 * @return
	 */
	public boolean init() {
		// Returns false without posting any message.
		if (isConnection) { // already connected
			return false;
		}
		// connect runs only when prepare has set bluetoothDevice to the single matching device.
		return prepare() && connect();
	}

	/**
	 * 判断连接前的准备
	 * 
	 * @return
	 */
	private boolean prepare() {
		boolean result = false;
		// prepare posts through handler directly, not through sendMessage, so these results still
		// go out after cancel.
		if (bluetoothAdapter == null) {
			handler.obtainMessage(Messages.BluetoothResult.BLUETOOTH_NONE_ADAPTER).sendToTarget();

		} else if (!bluetoothAdapter.isEnabled()) {
			handler.obtainMessage(Messages.BluetoothResult.BLUETOOTH_DISABLED_ADAPTER).sendToTarget();

		} else {
			final boolean isDiscovering = bluetoothAdapter.isDiscovering();
			if (isDiscovering) {
				bluetoothAdapter.cancelDiscovery();
			}
			ArrayList<BluetoothDevice> devices = getPairedDevices(deviceName);
			// A null list counts as zero matches and leads to BLUETOOTH_UNPAIRED_ADAPTER.
			int count = devices == null ? 0 : devices.size();
			System.out.println("device count:" + count);
			if (count == 0) {
				handler.obtainMessage(Messages.BluetoothResult.BLUETOOTH_UNPAIRED_ADAPTER).sendToTarget();
			} else if (count > 1) {
				// The matching devices travel as msg.obj.
				handler.obtainMessage(Messages.BluetoothResult.BLUETOOTH_CONFLICTING_DEVICE_NAME, devices).sendToTarget();
			} else {
				bluetoothDevice = devices.get(0);
				result = true;
			}
		}
		return result;
	}

	/**
	 * 对比设备列表获得符合设备
	 * 
	 * @param deviceName
	 * @return
	 */
	private ArrayList<BluetoothDevice> getPairedDevices(String deviceName) {
		// Stays null only when getBondedDevices returns null. Otherwise the list may be empty.
		// Example: a deviceName of "ABCD" matches a bonded device named "ABCD-01".
		ArrayList<BluetoothDevice> retList = null;
		Set<BluetoothDevice> devicesSet = bluetoothAdapter.getBondedDevices();
		if (devicesSet != null) {
			retList = new ArrayList<BluetoothDevice>();
			Iterator<BluetoothDevice> it = devicesSet.iterator();
			while (it.hasNext()) {
				BluetoothDevice device = it.next();
				// Compares only the first four characters of the bonded name, so a deviceName of
				// any other length never matches. A name not yet resolved (null) never matches.
				if (device.getName() != null && device.getName().length() > 3 && deviceName.equals(device.getName().substring(0, 4))) {
					retList.add(device);
				}
			}
		}
		return retList;
	}

	/**
	 * 连接
	 * 
	 * @return
	 */
	private boolean connect() {
		boolean result = true;
		try {
			// An IOException from either creating or connecting the socket is reported as
			// BLUETOOTH_SOCKET_TIMEOUT.
			bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(MAIN_UUID);
			bluetoothSocket.connect();
		} catch (IOException ex) {
			sendMessage(Messages.BluetoothResult.BLUETOOTH_SOCKET_TIMEOUT);
			Log.e(TAG, ex.getMessage());
			// Closing here releases a half-open socket and keeps isConnection false.
			this.close();
			return false;
		}

		try {
			inputStream = bluetoothSocket.getInputStream();
			outputStream = bluetoothSocket.getOutputStream();
		} catch (IOException ex) {
			sendMessage(Messages.BluetoothResult.BLUETOOTH_SOCKET_EXCEPTION);
			Log.e(TAG, ex.getMessage());
			this.close();
			return false;
		}
		isConnection = true;
		return result;

	}

	/**
	 * 读数据
	 * 
	 * @param len
	 * @return
	 */
	public byte[] read(int len) {
		if (!isActive) { // 检测取消标识位
			return null;
		}
		if (len < 1) {
			return null;
		}
		// The result always has length len. If the stream ends first, the bytes that were not
		// filled stay zero.
		byte[] result = new byte[len];
		try {
			byte[] temp = new byte[256];
			int count = 0;
			int need = len;

			// 读取数据
			do {
				// Example: len 600 asks for 256, then 256, then 88 if each read fills its request.
				// The fourth pass sees need at 0 and breaks before reading.
				int size = need > 256 ? 256 : need;
				if (need == 0) {
					break;
				}
				// Blocks until data arrives. A return of -1 at end of stream ends the loop.
				count = inputStream.read(temp, 0, size);
				if (count > 0) {
					// len - need is the number of bytes already filled, so each chunk lands right
					// after the previous one.
					System.arraycopy(temp, 0, result, len - need, count);
					need -= count;
				}

			} while (count > 0);
		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage());
			sendMessage(Messages.BluetoothResult.BLUETOOTH_SOCKET_EXCEPTION);
			this.close();
			result = null;
		}
		return result;
	}

	/**
	 * 写数据
	 * 
	 * @param buffer
	 * @return
	 */
	public boolean write(byte[] buffer) {
		// Returns false without a message when the manager has been cancelled.
		boolean result = false;
		if (isActive) {
			try {
				outputStream.write(buffer);
				result = true;
			} catch (IOException ex) {
				sendMessage(Messages.BluetoothResult.BLUETOOTH_SOCKET_EXCEPTION);
				Log.e(TAG, ex.getMessage());
				this.close();
			}
		}
		return result;
	}

	/**
	 * 关闭资源 ,mainly for bluetoothSocket
	 */
	public void close() {
		try {
			if (bluetoothSocket != null) {
				bluetoothSocket.close();
			}
		} catch (IOException ex) {
			// Goes through sendMessage, so it is dropped after cancel. isConnection is cleared
			// below even when close throws.
			sendMessage(Messages.BluetoothResult.BLUETOOTH_SOCKET_EXCEPTION);
			Log.e(TAG, ex.getMessage());
		}
		isConnection = false;
	}

	/**
	 * 取消操作标识符
	 */
	public void cancel() {
		// isActive is cleared before close so that any close error is not posted.
		this.isActive = false;
		this.close();
	}

	private void sendMessage(int msg) {
		if (isActive) {
			handler.obtainMessage(msg).sendToTarget();
		}
	}

	/**
	 * 是否是旧版本设备
	 * 
	 * @return
	 */
	public boolean isOldDevice() {
		return isOld;
	}

}
