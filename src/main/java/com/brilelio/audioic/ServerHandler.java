package com.brilelio.audioic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Runs on the AudioThread Looper and owns the modem threads: AudioRecordThread (44100 Hz) decodes
 * what the reader sends, AudioTrackThread plays the carrier and the commands. Instructions from
 * AudioMessager become commands; replies go to the AudioHandler with what = the result code.
 * ServerHandlerV2 does the same over AudioRecordThreadV2 / AudioTrackThreadV2.
 *
 * Packet (the same both ways; the record threads decode it and post the payload as 65281):
 *   0x65 0x56 | LEN | PAYLOAD (LEN bytes) | CHECK
 *   LEN is two bytes, high byte first; only a record thread with cardReaderType false (reader
 *   type v1) uses a single LEN byte. CHECK = 0x33 XOR each LEN byte XOR each PAYLOAD byte.
 *   Every byte is a UART frame (start bit 0, eight data bits low bit first, stop bit 1); the bit
 *   timing is what AudioRecordThread.handle / AudioRecordThreadV2.handle decode.
 *
 * Payload:
 *   phone to reader: KEY [arguments]
 *   reader to phone: KEY | STATE | DATA   (STATE 0x30 = success; LEN is always at least 2)
 *   KEY = 0x40 + the result code the reply is posted under (Messages.Result):
 *     0x43 power on    sent once both modem threads run; reply posts 3, obj Boolean = START's
 *                      bSetValue (false: the reader type was not set by the app)
 *     0x45 version     sent for GET_VERSION and CONFIG; reply posts 5, obj = DATA
 *     0x47 KSN         reply posts 7, obj = DATA
 *     0x48 set key/KSN arguments old key, new key, KSN; reply posts 8, arg1 = STATE
 *     0x4C card        never sent: the reader sends it when a card is swiped; see below
 *     0x4D..0x54       IC power on, IC power off, APDU (+ APDU bytes), battery, test card,
 *                      LED (+ 1 on / 0 off), keyboard (+ bytes), KaZuo (+ bytes); replies post
 *                      13..20 with obj = DATA, except 14 and 18 with arg1 = STATE
 *     0x5E test all    sent by testAllCommand; reply posts 30, obj = DATA as a String
 *
 * Card packet (reader to phone), DATA after KEY 0x4C and STATE:
 *   KSN (10) | encrypted data (LEN - 52) | first six PAN digits (6, ASCII) | last four PAN
 *   digits (4, ASCII) | holder name (26, ASCII, e.g. "DOE/JOHN" padded with spaces) | expiry
 *   (4, ASCII, YYMM)
 *   It is reported only while GET_CARD_DATA waits: result 12 with obj = the CardData, or obj null
 *   and arg1 = STATE when STATE is not 0x30 or LEN is below 52. If no card packet comes within
 *   arg1 seconds of GET_CARD_DATA, result 0 (timeout) is posted instead.
 */
class ServerHandler extends Handler {

	private static final String TAG = ServerHandler.class.getSimpleName();

	// What the modem threads post to this handler
	static final int MSG_PACKET = 65281; // arg1 15, arg2 a check byte, obj the payload
	static final int MSG_RECORD_STARTED = 65282;
	static final int MSG_TRACK_STARTED = 65283;
	static final int MSG_RECORD_FAILED = 65286; // rate rejected, or the recorder failed to initialise

	private static final int KEY_BASE = 0x40;
	private static final int STATE_OK = 0x30;
	private static final int KSN_LENGTH = 10;
	private static final int PLAIN_LENGTH = 6 + 4 + 26 + 4;

	private static AudioRecordThread currentRecordThread;

	private final AudioHandler handler;
	private AudioRecordThread recordThread;
	private AudioTrackThread trackThread;
	/**
	 * Number of LEN bytes in the packets this handler sends.
	 */
	int lengthBytes = 2;
	private boolean bSetValue = false;
	private boolean recordStarted = false;
	private boolean trackStarted = false;
	/**
	 * Not null while a swipe is awaited.
	 */
	private OvertimeTimer overtimeTimer;
	private int swipeCount = 0;

	ServerHandler(AudioHandler handler) {
		this.handler = handler;
	}

	/**
	 * Drops any partly received packet of the running reader.
	 */
	static void CheckAgain() {
		AudioRecordThread thread = currentRecordThread;
		if (thread != null) {
			thread.ResetReceiveArg();
		}
	}

	void testAllCommand() {
		sendEmptyMessage(Messages.Result.RESULT_TEST_ALL_CMD);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case Messages.Instruction.START:
				Boolean[] args = (Boolean[]) msg.obj;
				bSetValue = args[0];
				startModem(args[1]);
				break;
			case Messages.Instruction.STOP:
				cancelSwipe();
				stopModem();
				handler.obtainMessage(Messages.Result.RESULT_STOP).sendToTarget();
				Looper.myLooper().quit();
				break;
			case Messages.Instruction.CONFIG:
				// The version reply confirms that the reader answers commands.
				send(Messages.Result.RESULT_GET_VERSION);
				break;
			case Messages.Instruction.SET_VOLUME:
				// The track exists only once its thread has started.
				if (trackStarted) {
					setVolume((Boolean) msg.obj);
				}
				break;
			case Messages.Instruction.GET_CARD_DATA:
				waitForSwipe(msg.arg1);
				break;
			// These instructions share their number with their result code.
			case Messages.Instruction.GET_VERSION:
			case Messages.Instruction.GET_KSN:
			case Messages.Instruction.POWERON_IC:
			case Messages.Instruction.POWEROFF_IC:
			case Messages.Instruction.GET_BATTERY:
			case Messages.Instruction.TEST_CARD:
			case Messages.Result.RESULT_TEST_ALL_CMD:
				send(msg.what);
				break;
			case Messages.Instruction.SET_KEY_KSN:
				KeyKsn keyKsn = (KeyKsn) msg.obj;
				send(msg.what, keyKsn.getOldKey(), keyKsn.getNewKey(), keyKsn.getKns());
				break;
			case Messages.Instruction.APDU_IC:
			case Messages.Instruction.KEYBOARD_CMD:
			case Messages.Instruction.KAZUO_SELECT:
				send(msg.what, (byte[]) msg.obj);
				break;
			case Messages.Instruction.SET_LED:
				send(msg.what, new byte[] { (byte) (((Boolean) msg.obj) ? 1 : 0) });
				break;
			case MSG_PACKET:
				onPacket((byte[]) msg.obj);
				break;
			case MSG_RECORD_STARTED:
				recordStarted = true;
				onModemStarted();
				break;
			case MSG_TRACK_STARTED:
				trackStarted = true;
				onModemStarted();
				break;
			case MSG_RECORD_FAILED:
				Log.e(TAG, "recorder rejected the sample rate or failed to initialise");
				stopModem();
				handler.obtainMessage(Messages.Result.RESULT_START, 1, 0).sendToTarget();
				Looper.myLooper().quit();
				break;
			default:
				break;
		}
		super.handleMessage(msg);
	}

	void startModem(boolean cardReaderType) {
		lengthBytes = cardReaderType ? 2 : 1;
		recordThread = new AudioRecordThread(this, 44100, cardReaderType, 0);
		trackThread = new AudioTrackThread(this);
		currentRecordThread = recordThread;
		recordThread.start();
		trackThread.start();
	}

	void stopModem() {
		if (currentRecordThread == recordThread) {
			currentRecordThread = null;
		}
		recordThread.doStop();
		trackThread.doStop();
	}

	void write(byte[] packet) {
		trackThread.write(packet);
	}

	void setVolume(boolean max) {
		trackThread.doSetStereoVolume(max);
	}

	/**
	 * Reports the start once both threads run, then asks the reader to power on.
	 */
	private void onModemStarted() {
		if (recordStarted && trackStarted) {
			handler.obtainMessage(Messages.Result.RESULT_START, 0, 0).sendToTarget();
			send(Messages.Result.RESULT_POWER_ON);
		}
	}

	private void waitForSwipe(int seconds) {
		cancelSwipe();
		final int swipe = ++swipeCount;
		overtimeTimer = new OvertimeTimer(new Runnable() {
			@Override
			public void run() {
				// Runs on the timer's thread; the check runs on this handler's thread, so a
				// swipe that came first, or a newer wait, wins.
				post(new Runnable() {
					@Override
					public void run() {
						if (swipe == swipeCount && overtimeTimer != null) {
							cancelSwipe();
							handler.obtainMessage(Messages.Result.RESULT_FAILURE).sendToTarget();
						}
					}
				});
			}
		}, seconds);
	}

	private void cancelSwipe() {
		if (overtimeTimer != null) {
			overtimeTimer.shutdown();
			overtimeTimer = null;
		}
	}

	private void onPacket(byte[] payload) {
		int result = (payload[0] & 0xFF) - KEY_BASE;
		int state = payload[1] & 0xFF;
		byte[] data = ArraysUtil.subset(payload, 2, payload.length - 2);
		switch (result) {
			case Messages.Result.RESULT_POWER_ON:
				handler.obtainMessage(result, Boolean.valueOf(bSetValue)).sendToTarget();
				break;
			case Messages.Result.RESULT_GET_CARD_DATA:
				if (overtimeTimer != null) {
					cancelSwipe();
					CardData card = (state == STATE_OK) ? decodeCardData(data) : null;
					handler.obtainMessage(result, state, 0, card).sendToTarget();
				}
				break;
			case Messages.Result.RESULT_SET_KEY_KSN:
			case Messages.Result.RESULT_POWEROFF_IC:
			case Messages.Result.RESULT_SET_LED:
				handler.obtainMessage(result, state, 0).sendToTarget();
				break;
			case Messages.Result.RESULT_TEST_ALL_CMD:
				handler.obtainMessage(result, new String(data)).sendToTarget();
				break;
			case Messages.Result.RESULT_GET_VERSION:
			case Messages.Result.RESULT_GET_KSN:
			case Messages.Result.RESULT_POWERON_IC:
			case Messages.Result.RESULT_APDU_IC:
			case Messages.Result.RESULT_GET_BATTERY:
			case Messages.Result.RESULT_TEST_CARD:
			case Messages.Result.RESULT_KEYBOARD_CMD:
			case Messages.Result.RESULT_KAZUO_SELECT:
				handler.obtainMessage(result, state, 0, data).sendToTarget();
				break;
			default:
				Log.d(TAG, "unexpected packet key " + (payload[0] & 0xFF));
				break;
		}
	}

	/**
	 * @return the card, or null when data is shorter than the fixed fields
	 */
	private static CardData decodeCardData(byte[] data) {
		int encryptedLength = data.length - KSN_LENGTH - PLAIN_LENGTH;
		if (encryptedLength < 0) {
			return null;
		}
		CardData card = new CardData();
		int pos = 0;
		card.setKsn(ArraysUtil.subset(data, pos, KSN_LENGTH));
		pos += KSN_LENGTH;
		card.setEncryptData(ArraysUtil.subset(data, pos, encryptedLength));
		pos += encryptedLength;
		card.setfCardnumber(new String(ArraysUtil.subset(data, pos, 6)));
		pos += 6;
		card.setL4pan(new String(ArraysUtil.subset(data, pos, 4)));
		pos += 4;
		card.setName(new String(ArraysUtil.subset(data, pos, 26)));
		pos += 26;
		card.setExpiryDate(new String(ArraysUtil.subset(data, pos, 4)));
		return card;
	}

	/**
	 * Sends KEY (0x40 + result) followed by the arguments, framed as in the class comment.
	 */
	private void send(int result, byte[]... args) {
		int length = 1;
		for (byte[] arg : args) {
			length += arg.length;
		}
		byte[] payload = new byte[length];
		payload[0] = (byte) (KEY_BASE + result);
		int pos = 1;
		for (byte[] arg : args) {
			System.arraycopy(arg, 0, payload, pos, arg.length);
			pos += arg.length;
		}
		write(frame(payload));
	}

	private byte[] frame(byte[] payload) {
		int head = 2 + lengthBytes;
		byte[] packet = new byte[head + payload.length + 1];
		packet[0] = 0x65;
		packet[1] = 0x56;
		if (lengthBytes == 2) {
			packet[2] = (byte) (payload.length >> 8);
			packet[3] = (byte) payload.length;
		} else {
			packet[2] = (byte) payload.length;
		}
		System.arraycopy(payload, 0, packet, head, payload.length);
		byte check = 0x33;
		for (int i = 2; i < packet.length - 1; i++) {
			check ^= packet[i];
		}
		packet[packet.length - 1] = check;
		return packet;
	}
}
