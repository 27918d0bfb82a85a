/*
 * Holds the settings that MessagerController.setParameter sends with DOWNLOAD_PARAMETER: a
 * shutdown mode and delay, five on/off flags stored as the bytes 1 or 0, and one raw switch byte.
 */
package com.evnenix.airmag;

/**
 * 设备参数实体类
 */
public class DeviceParameter {
	/**
	 * shutdownMode starts at 0, which is neither of these constants.
	 */
	public final static byte SHUTDOWN_MODE_NOW = -1;
	public final static byte SHUTDOWN_MODE_DELAY = 1;

	// 关机时间
	private short seconds = 0;
	// 是否开启蜂鸣器
	private byte buzzer = 1;
	// 是否开启蓝牙
	private byte bluetooth = 1;
	// 是否开启道3
	private byte trackOne = 1;
	// 是否开启道2
	private byte trackTwo = 1;
	// 是否开启道1
	private byte trackThree = 1;
	// 拨动开关
	private byte sendother = -128;

	// 断电方式
	private byte shutdownMode;

	public byte getShutdownMode() {
		return shutdownMode;
	}

	public void setShutdownMode(byte shutdownMode) {
		this.shutdownMode = shutdownMode;
	}

	public short getDelayTime() {
		return seconds;
	}

	public void setDelayTime(short delayTime) {
		// A short can't exceed Short.MAX_VALUE, so every value, negative ones included, is stored
		// as given.
		this.seconds = delayTime > Short.MAX_VALUE ? Short.MAX_VALUE
				: delayTime;
	}

	public boolean isBuzzerEnabled() {
		// Only the exact byte 1 counts as enabled. The setters write 1 or 0, and all five flags
		// start at 1.
		return buzzer == 1;
	}

	public void setBuzzerEnabled(boolean isEnable) {
		buzzer = (byte) (isEnable ? 1 : 0);
	}

	public boolean isBluetoothEnabled() {
		return bluetooth == 1;
	}

	public void setBluetoothEnabled(boolean isEnable) {
		bluetooth = (byte) (isEnable ? 1 : 0);
	}

	public boolean isTrackOneEnabled() {
		return trackOne == 1;
	}

	public void setTrackOneEnabled(boolean isEnable) {
		trackOne = (byte) (isEnable ? 1 : 0);
	}

	public boolean isTrackTwoEnabled() {
		return trackTwo == 1;
	}

	public void setTrackTwoEnabled(boolean isEnable) {
		trackTwo = (byte) (isEnable ? 1 : 0);
	}

	public boolean isTrackThreeEnabled() {
		return trackThree == 1;
	}

	public void setTrackThreeEnabled(boolean isEnable) {
		trackThree = (byte) (isEnable ? 1 : 0);
	}

	public byte getSendOther() {
		return sendother;
	}

	/**
	 * Stored unchanged. It defaults to -128.
	 */
	public void setSendOther(byte sendOther) {
		this.sendother = sendOther;
	}

}
