/*
 * Records mono 16-bit PCM from the microphone on its own thread and decodes it in software into
 * framed packets, posting each packet that passes its check to the given Handler. run sets up
 * AudioRecord, reports failure or start, and feeds every buffer to handle until doStop clears the
 * running flag. handle counts the samples between zero crossings, maps each count to a bit, and
 * frames bytes as a start bit, eight data bits LSB first and a stop bit. Each byte goes to one of
 * two parsers, chosen by reader type; each parser finds the header 0x65 0x56, collects a
 * length-prefixed payload and checks an XOR byte before posting MSG_PACKET.
 */
package com.brilelio.audioic;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.util.Log;

class AudioRecordThread extends Thread {
	private volatile boolean isRunning = true;
	/**
	 * Static, so each constructor call overwrites the sample rate for every instance.
	 */
	public static int INPUTFREQ = 44100;
	private static final String TAG = null;
	/**
	 * Static, like miCmdLen, so packet progress is shared by all instances; ResetReceiveArg clears
	 * both of them along with TestSTX.
	 */
	private static int miRecvSize = 0;
	private static int miCmdLen = 0;
	private short[] shortBuffer = null;
	private int iOffset = 0;
	private int RateDIV = 3;
	/**
	 * Sliding window of the most recent decoded bytes, newest at index 0, used to spot a packet
	 * header.
	 */
	private byte[] gheadlist = new byte[5];
	private byte[] mszRecvData = new byte[512];
	private static boolean TestWave = false;
	private int phase3 = 0;

	private short valnow = 0;
	private boolean nowbit = true;
	private int samplecnt = 0;
	private int dcbitcnt = 0;
	private short sampleval1 = 0;
	private short sampleval2 = 0;
	private short sampleval3 = 0;
	private boolean TestSTX = false;
	private boolean TestWaveDirect = false;
	private boolean TestETX = false;
	private byte dcbyte = 0;
	private int sscnt = 0;
	private int ssok = 0;
	private int tempbit = 0;

	private boolean bCardReaderType;

	/**
	 * 录音最小buffer大小
	 */
	private int recBufSize;
	/**
	 * 录音对象
	 */
	private AudioRecord mAudioRecord;
	private Handler handler;

	public static void setup(boolean b) {
		TestWave = b;
	}

	public AudioRecordThread(Handler handler, int iINPUTFREQ, boolean bMyCardReaderType, int iOff) {
		this.handler = handler;
		INPUTFREQ = iINPUTFREQ;
		bCardReaderType = bMyCardReaderType;
		iOffset = iOff;
	}

	/**
	 *
	 * 停止录音
	 * */
	public void doStop() {
		// Only clears the volatile flag; the loop in run sees it after its current read returns,
		// then stops and releases the recorder.
		isRunning = false;
	}

	@Override
	public void run() {
		recBufSize = AudioRecord.getMinBufferSize(INPUTFREQ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize reports bytes. The recorder is given twice that, and each read fills
		// recBufSize shorts, which is the same number of bytes.
		if (recBufSize != AudioRecord.ERROR_BAD_VALUE) {
			mAudioRecord = new AudioRecord(AudioSource.MIC, INPUTFREQ, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
					recBufSize * 2);
			shortBuffer = new short[recBufSize];
			// If the recorder fails to initialize, it is released, the failure is reported, and
			// the thread ends without recording.
			if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				mAudioRecord.release();
				handler.obtainMessage(ServerHandler.MSG_RECORD_FAILED).sendToTarget();
				return;
			}
			mAudioRecord.startRecording();
			handler.obtainMessage(ServerHandler.MSG_RECORD_STARTED, 47, -1).sendToTarget();
			Log.e("AudioRecordThread", "run() AudioRecordThread");
			while (isRunning) {
				if (mAudioRecord.read(shortBuffer, 0, recBufSize) > 0) {
					handle(shortBuffer);
				}
			}
			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord = null;
		} else {
			handler.obtainMessage(ServerHandler.MSG_RECORD_FAILED).sendToTarget();
		}
		super.run();
	}

	public void handle(short[] source) {
		int i = 0;
		for (i = 0; i < recBufSize; i++) {
			// iOffset is added to every sample before the sign tests, which shifts the zero level
			// used to detect crossings.
			valnow = (short) (source[i] + (short) iOffset);

			// When the two older samples differ in sign, the incoming sample is discarded and the
			// history is filled with sampleval2. The next comparison then sees equal values, so
			// the same crossing cannot be flagged twice.
			if (((sampleval1 < 0) && (sampleval2 >= 0)) || ((sampleval1 >= 0) && (sampleval2 < 0))) {
				valnow = sampleval2;
				sampleval3 = sampleval2;
			}

			// With TestWave set, only falling crossings (positive to non-positive) are used;
			// otherwise only rising ones. Either way, each bit is timed over a whole period.
			if (TestWave)
				TestWaveDirect = ((sampleval1 > 0) && (sampleval2 <= 0));
			else
				TestWaveDirect = ((sampleval1 < 0) && (sampleval2 >= 0));

			if (TestWaveDirect) // zero crossing: decode the bit from the sample count since the last one
			{
				if ((samplecnt >= 3) && (samplecnt <= 8)) // short period
					tempbit = 0;
				else if ((samplecnt > 8) && (samplecnt <= 15)) // long period
					tempbit = 1;
				else {
					// A period outside both ranges, under 3 or over 15 samples, drops sync and
					// counts as a 0.
					ssok = 0;
					sscnt = 0;
					tempbit = 0;
				}
				samplecnt = 0;

				if (ssok == 0) // not yet synchronized
				{
					if (tempbit == 1) {
						// Sync needs ten one-bits in a row, and any zero restarts the count.
						if (++sscnt > 9) // more than 9 consecutive one-bits
						{
							ssok = 1;
							sscnt = 0;
							dcbitcnt = 0;
							samplecnt = 0;
						}
					} else
						sscnt = 0;
				} else // already start to rec
				{
					if (dcbitcnt == 0) // check start-bit0
					{
						if (tempbit == 0) {
							dcbitcnt = 1;
							dcbyte = 0;
						}
					} else if (dcbitcnt < 9) // get bit0~bit7
					{
						// Data bits arrive LSB first: each bit enters at 0x80 and shifts down, so
						// the bits 1,0,0,0,0,0,0,0 end up as 0x01.
						dcbyte = (byte) ((dcbyte & 0xFF) >> 1);
						dcbitcnt++;
						if (tempbit == 1)
							dcbyte |= 0x80;
					} else // check stop-bit9
					{
						if (tempbit == 1)
							dcbitcnt++;
						else {
							// A zero stop bit rejects the byte and forces a new sync; dcbitcnt
							// stays at 9 until the next sync resets it.
							ssok = 0;
							sscnt = 0;
						}
					}

				}
			} else {
				// Capped at 50 so a long silence cannot overflow the count; anything above 15 is
				// already out of range.
				if (samplecnt < 50)
					samplecnt++;
			}
			sampleval1 = sampleval2;
			sampleval2 = sampleval3;
			sampleval3 = valnow;
			// dcbitcnt reaches 10 only after a valid stop bit, which marks a complete byte.
			if (dcbitcnt > 9) {
				dcbitcnt = 0;

				if (TestSTX)
					phase3++;

				if (bCardReaderType)
					recvCardData(dcbyte);
				else
					recvCardData1(dcbyte);

			}

		}
	}

	private void recvCardData(byte ch) { // parsing

		int i = 0;

		if (!TestSTX) {
			for (i = 4; i > 0; i--)
				gheadlist[i] = gheadlist[i - 1];
			gheadlist[0] = ch;
			// Two-byte length, high byte first: the bytes 0x65 0x56 0x00 0x10 give a miCmdLen of
			// 16. Lengths of 512 or more are dropped.
			if (gheadlist[3] == (byte) 0x65 && gheadlist[2] == (byte) 0x56) {
				miCmdLen = (gheadlist[1] & 0xFF) * 256 + (gheadlist[0] & 0xFF);

				miRecvSize = 0;
				if (miCmdLen < mszRecvData.length)
					TestSTX = true;
				else
					miCmdLen = 0;
			}
		}
		if (TestSTX && (miCmdLen >= 2)) // get check xor data
		{
			// The low length byte is stored at index 0 in the same call that finds the header, so
			// the payload sits at indexes 1..miCmdLen and the byte after it is the check byte.
			if (miRecvSize < miCmdLen + 1)
				mszRecvData[miRecvSize++] = ch;
			else if (miRecvSize == miCmdLen + 1) // Reading XOR data
			{
				byte iCheck = ch;
				byte iTmp = (byte) 51; //(0xFF ^ 0xCC)
				// The expected check byte is 51 XOR both length bytes XOR every payload byte.
				// Whether or not it matches, the parser then goes back to searching for a header.
				iTmp = (byte) (iTmp ^ (gheadlist[1] & 0xFF));
				iTmp = (byte) (iTmp ^ (gheadlist[0] & 0xFF));
				for (i = 0; i < miCmdLen; i++)
					iTmp = (byte) (iTmp ^ mszRecvData[i + 1]);
				if (iTmp == iCheck) {
					// checksum

					ch = (byte) (iCheck ^ 0x65 ^ 0x56 ^ miCmdLen ^ 0xA6 ^ 0xAA ^ 0xFF);

					// arg2 carries the check byte XORed with the header constants and the length;
					// obj is ArraysUtil.subset of the buffer from index 1 with miCmdLen.
					handler.obtainMessage(ServerHandler.MSG_PACKET, 15, ch, ArraysUtil.subset(mszRecvData, 1, miCmdLen)).sendToTarget();
					/* 正確取得 */
					miCmdLen = 0;
					miRecvSize = 0;
					TestSTX = false;
				} else {
					// checksum error

					miCmdLen = 0;
					miRecvSize = 0;
					TestSTX = false;
				}
			}
		}

	}
	
	public void ResetReceiveArg() {
		miCmdLen = 0;
		miRecvSize = 0;
		TestSTX = false;
	}

	private void recvCardData1(byte ch) { // 解析
		int i = 0;

		if (!TestSTX) {
			for (i = 3; i > 0; i--)
				gheadlist[i] = gheadlist[i - 1];
			gheadlist[0] = ch;
			// Single-byte length: the byte after 0x65 0x56 is the length, so it ranges from 0 to
			// 255 and always fits the 512-byte buffer.
			if (gheadlist[2] == (byte) 0x65 && gheadlist[1] == (byte) 0x56) {
				miCmdLen = (gheadlist[0] & 0xFF);
				mszRecvData[0] = (byte) (miCmdLen & 0xFF);
				miRecvSize = 0;
				TestSTX = true;
			}
		}

		if (TestSTX && (miCmdLen >= 2)) // get check xor data
		{
			if (miRecvSize < miCmdLen + 1)
				mszRecvData[miRecvSize++] = ch;
			else if (miRecvSize == miCmdLen + 1) // Reading XOR data
			{
				byte iCheck = ch;
				byte iTmp = (byte) 51; //(0xFF ^ 0xCC)
				// Here the expected check byte is 51 XOR the single length byte XOR the payload.
				iTmp = (byte) (iTmp ^ miCmdLen);
				for (i = 0; i < miCmdLen; i++)
					iTmp = (byte) (iTmp ^ mszRecvData[i + 1]);
				if (iTmp == iCheck) {
					// checksum
					ch = (byte) (iCheck ^ 0x65 ^ 0x56 ^ miCmdLen ^ 0xA6 ^ 0xAA ^ 0xFF);
					handler.obtainMessage(ServerHandler.MSG_PACKET, 15, ch, ArraysUtil.subset(mszRecvData, 1, miCmdLen)).sendToTarget();
					/* 正確取得 */
					miCmdLen = 0;
					miRecvSize = 0;
					TestSTX = false;
				} else {
					// checksum error
					miCmdLen = 0;
					miRecvSize = 0;
					TestSTX = false;
				}
			}
		}

	}

}
