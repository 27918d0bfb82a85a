/*
 * Builds a new MessagerController, and with it a new service thread, on each call.
 */
package com.evnenix.airmag;

public class DeviceFactory {
	/**
	 * 返回指定的Controller
	 * 
	 * @param deviceName
	 * @return
	 */
	public final static MessagerController getController(String deviceName,
			BluetoothHandler client) {
		return new MessagerController(deviceName, client);
	}

}
