/*
 * Groups the int codes that pass between the controller, the service thread and the client
 * handler. Instruction codes go to the service. BluetoothResult codes report connection outcomes.
 * Result codes match the Instruction names one to one, with 0 meaning failure where Instruction
 * has CANCEL.
 */
package com.evnenix.airmag;

/**
 * 服务端与客户端之间异步通信的消息实体
 */
public class Messages {

	private Messages() {
	}

	/**
	 * Handlers switch on these values, so each one must stay distinct within its class. They start
	 * at 0.
	 */
	public class Instruction {
		public static final int CANCEL = 0;
		public static final int CONNECT = 1;
		public static final int DISCONNECT = 2;
		public static final int RESET = 3;
		public static final int GET_NAME = 4;
		public static final int GET_VERSION = 5;
		public static final int GET_SNR = 6;
		public static final int GET_KSN = 7;

		public static final int DOWNLOAD_KEY_KSN = 8;
		public static final int DOWNLOAD_PARAMETER = 9;
		public static final int READ_PARAMETER = 10;
		public static final int GET_CARD_DATE = 11;
	}

	public class BluetoothResult {
		/**
		 * The value 1 is also used by Instruction.CONNECT and Result.RESULT_CONNECT, so a receiver
		 * can tell these codes apart only by which group it expects.
		 */
		public static final int BLUETOOTH_SUCCESS = 1;
		public static final int BLUETOOTH_NONE_ADAPTER = 2;
		public static final int BLUETOOTH_DISABLED_ADAPTER = 3;
		public static final int BLUETOOTH_UNPAIRED_ADAPTER = 4;
		public static final int BLUETOOTH_CONFLICTING_DEVICE_NAME = 5;

		public static final int BLUETOOTH_SOCKET_TIMEOUT = 6;
		public static final int BLUETOOTH_SOCKET_EXCEPTION = 7;

		public static final int BLUETOOTH_FIND_MY_DEVICES = 8;

		private BluetoothResult() {
		}
	}

	public class Result {
		public static final int RESULT_FAILURE = 0;
		public static final int RESULT_CONNECT = 1;
		public static final int RESULT_DISCONNECT = 2;
		public static final int RESULT_RESET = 3;
		public static final int RESULT_GET_NAME = 4;
		public static final int RESULT_GET_VERSION = 5;
		public static final int RESULT_GET_SNR = 6;
		public static final int RESULT_GET_KSN = 7;
		public static final int RESULT_DOWNLOAD_KEY_KSN = 8;
		public static final int RESULT_DOWNLOAD_PARAMETER = 9;
		public static final int RESULT_READ_PARAMETER = 10;
		public static final int RESULT_GET_CARD_DATE = 11;
	}

}
