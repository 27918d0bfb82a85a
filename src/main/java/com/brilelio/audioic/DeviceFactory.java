/*
 * Creates a new AudioMessager from the given handler and integer on every call.
 */
package com.brilelio.audioic;

public class DeviceFactory {

	public static final AudioMessager getController(AudioHandler handler, int iGet) {
		return new AudioMessager(handler, iGet);
	}
}
