package com.brilelio.audioic;

/**
 * ServerHandler over the newer modem: AudioRecordThreadV2 at 22050 Hz and AudioTrackThreadV2.
 * Commands, replies and the card packet are the same as in ServerHandler; LEN is always two bytes.
 */
class ServerHandlerV2 extends ServerHandler {

	private static AudioRecordThreadV2 currentRecordThread;

	private AudioRecordThreadV2 recordThread;
	private AudioTrackThreadV2 trackThread;

	ServerHandlerV2(AudioHandler handler) {
		super(handler);
	}

	/**
	 * Drops any partly received packet of the running reader.
	 */
	static void CheckAgain() {
		AudioRecordThreadV2 thread = currentRecordThread;
		if (thread != null) {
			thread.ResetReceiveArg();
		}
	}

	@Override
	void startModem(boolean cardReaderType) {
		lengthBytes = 2;
		recordThread = new AudioRecordThreadV2(this, 22050, cardReaderType, 0);
		trackThread = new AudioTrackThreadV2(this, AudioTrackThreadV2.GetDirect());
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
