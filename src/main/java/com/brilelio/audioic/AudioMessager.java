/*
 * Front end that owns one AudioThread and turns public calls into instruction messages for the
 * handler that thread exposes. startDevice must run first: it starts the thread, picks
 * ServerHandler when the type is above zero or ServerHandlerV2 otherwise, and sends START. Later
 * commands check that the thread is alive, so calls made before startDevice are dropped silently.
 * The type is kept in a static field, so the most recently constructed instance decides the
 * routing for every instance.
 */
package com.brilelio.audioic;

public class AudioMessager {
	
	private AudioThread thread;
	private ServerHandler server;
	private ServerHandlerV2 serverV2;
	private boolean bCardReaderType;
	private boolean bSetValue;
	
	private static int iType;

	public AudioMessager(AudioHandler handler, int iiType) {		
		
		thread = new AudioThread(handler, iiType);
		bCardReaderType = true;
		bSetValue = false;
		iType = iiType;
	}

	/**
	 * Only 1 and 2 change the reader type, to true and false. Any other positive value sets
	 * bSetValue but keeps the current type, and zero or a negative value is ignored. The parameter
	 * shadows the static iType. Call this before startDevice, since START carries both flags.
	 */
	public void SetCardReaderType(int iType) {
		if (iType > 0) {
			bSetValue = true;
			if (iType == 1)
				bCardReaderType = true;
			else if (iType == 2)
				bCardReaderType = false;
		}
	}

	public void startDevice() {
		if (!thread.isAlive()) {
			thread.start();
			if (iType > 0)
				server = thread.getHandler();
			else
				serverV2 = thread.getHandlerV2();
			// START carries the pair {bSetValue, bCardReaderType} in that order, as a Boolean
			// array in obj.
			Boolean[] bObjs = { bSetValue, bCardReaderType };
			sendMessage(Messages.Instruction.START, bObjs);
		}
	}

	public void executeConfig() {
		if (thread.isAlive()) {
			sendMessage(Messages.Instruction.CONFIG);
		}
	}

	public void stopDevice() {
		if (thread.isAlive()) {
			sendMessage(Messages.Instruction.STOP);
		}
	}

	public void getVersion() {
		if (thread.isAlive()) {
			sendMessage(Messages.Instruction.GET_VERSION);
		}
	}

	public void getKsn() {
		if (thread.isAlive()) {
			sendMessage(Messages.Instruction.GET_KSN);
		}
	}

	public void setKsn(KeyKsn ksn) {
		if (thread.isAlive()) {
			sendMessage(Messages.Instruction.SET_KEY_KSN, ksn);
		}
	}

	public void waitForSwipe(int timeoutSeconds) {
		if (thread.isAlive()) {
			// The timeout travels in arg1, and arg2 is fixed at -1.
			sendMessage(Messages.Instruction.GET_CARD_DATA, timeoutSeconds, -1);
		}
	}

	public void PowerOnIC() {
		if (thread.isAlive()) {
			sendMessage(Messages.Instruction.POWERON_IC);
		}
	}

	public void PowerOffIC() {
		if (thread.isAlive()) {
			sendMessage(Messages.Instruction.POWEROFF_IC);
		}
	}

	public void ApduCmd(byte[] cmd) {
		if (thread.isAlive()) {
			sendMessage(Messages.Instruction.APDU_IC, cmd);
		}
	}

	public void SelectKaZuoCmd(byte[] sz) {
		if (thread.isAlive()) {
			sendMessage(Messages.Instruction.KAZUO_SELECT, sz);
		}
	}

	public void KeyboardCmd(byte[] szCmd) {
		if (thread.isAlive()) {
			sendMessage(Messages.Instruction.KEYBOARD_CMD, szCmd);
		}
	}

	public void GetBattery() {
		if (thread.isAlive()) {
			sendMessage(Messages.Instruction.GET_BATTERY);
		}
	}

	public void TestCard() {
		if (thread.isAlive()) {
			sendMessage(Messages.Instruction.TEST_CARD);
		}
	}

	public void SetLED(boolean state) {
		if (thread.isAlive()) {
			sendMessage(Messages.Instruction.SET_LED, new Boolean(state));
		}
	}

	public void powerOn(boolean on) {
		if (thread.isAlive()) {
			// Sends SET_VOLUME with the requested state boxed as a Boolean in obj.
			sendMessage(Messages.Instruction.SET_VOLUME, new Boolean(on));
		}
	}

	/**
	 * Each overload routes on the static iType, the same way startDevice chose which handler to
	 * fetch.
	 */
	private void sendMessage(int what) {
		if (iType > 0)					
			server.sendEmptyMessage(what ); // 送給 ServerHandler 的 handlerMessage 處理
		else
			serverV2.sendEmptyMessage(what ); // 送給 ServerHandlerV2 的 handlerMessage 處理
	}

	private void sendMessage(int what, int arg1, int arg2)
	{
		if (iType > 0)					
			server.obtainMessage(what, arg1, arg2).sendToTarget();
		else
			serverV2.obtainMessage(what, arg1, arg2).sendToTarget(); // 送給　ServerHandlerV2 的 handlerMessage 處理
	}

	private void sendMessage(int what, Object obj)
	{
		if (iType > 0)
			server.obtainMessage(what, obj).sendToTarget();
		else
			serverV2.obtainMessage(what, obj).sendToTarget();
	}
	
	/**
	 * Static method that routes on its argument rather than on the stored type, so the caller must
	 * pass the same kind of value used at construction.
	 */
	public static void SetResetArg(int iiType) {
		if (iiType > 0)
			ServerHandler.CheckAgain();
		else
			ServerHandlerV2.CheckAgain();
	}

	public void testAllCommand() {
		if (iType > 0)					
			server.testAllCommand();
		else
			serverV2.testAllCommand();
	}
}
