package com.brilelio.audioic;

/**
 * ServerHandler over the newer modem: AudioRecordThread1 at 22050 Hz and AudioTrackThread1.
 * Commands, replies and the card packet are the same as in ServerHandler; LEN is always two bytes.
 */
class ServerHandler1 extends ServerHandler {

	private static AudioRecordThread1 currentRecordThread;

	private AudioRecordThread1 recordThread;
	private AudioTrackThread1 trackThread;

	ServerHandler1(AudioHandler handler) {
		super(handler);
	}

	/**
	 * Drops any partly received packet of the running reader.
	 */
	static void CheckAgain() {
		AudioRecordThread1 thread = currentRecordThread;
		if (thread != null) {
			thread.ResetReceiveArg();
		}
	}

	@Override
	void startModem(boolean cardReaderType) {
		lengthBytes = 2;
		recordThread = new AudioRecordThread1(this, 22050, cardReaderType, 0);
		trackThread = new AudioTrackThread1(this, AudioTrackThread1.GetDirect());
		currentRecordThread = recordThread;
		recordThread.start();
		trackThread.start();
	}

	@Override
	void stopModem() {
		if (currentRecordThread == recordThread) {
			currentRecordThread = null;
		}
		recordThread.doStop();
		trackThread.doStop();
	}

	@Override
	void write(byte[] packet) {
		trackThread.write(packet);
	}

	@Override
	void setVolume(boolean max) {
		trackThread.doSetStereoVolume(max);
	}
}
