/*
 * Plays audio on its own thread through a stereo 16-bit 44.1 kHz streaming AudioTrack, sending
 * either a filler buffer or an encoded byte message. A caller thread uses write, which encodes the
 * bytes into interleaved samples and raises the volatile orderPending flag. The loop in run sees
 * the flag and hands off to continuousWrite, which streams the message in track-sized chunks and
 * then clears the flag. Between messages the loop keeps writing the filler buffer built in init.
 * The track only exists once init has run on the playback thread.
 */
package com.brilelio.audioic;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

class AudioTrackThreadV2 extends Thread {
	private AudioTrack mAudioTrack;
	private static final String TAG = null;
	private static final int FREQUENCY = 44100;

	private Handler handler;
	/**
	 * Volatile because write sets it on a caller thread while run reads it without taking the
	 * lock.
	 */
	private volatile boolean orderPending = false;

	/**
	 * Samples of the latest message; replaced by each write and reset to null once streamed,
	 * always under this object's lock.
	 */
	private short[] orderBuffer = null;

	/**
	 * Static, so SetDirect and every constructor change it for all instances; init reads it once,
	 * so later changes leave an existing filler buffer as it is.
	 */
	private static boolean Direct = false;

	private volatile boolean isRunning = true;

	/**
	 * Used both as the track buffer size and as the number of shorts in each write call.
	 */
	private int playBufSize;

	private short[] generatedSndnew;

	public AudioTrackThreadV2(Handler handler, boolean bDirect) {
		 
		this.handler = handler;
		Direct = bDirect;
	}

	@Override
	public void run() {
		init();
		mAudioTrack.play();
		this.handler.obtainMessage(ServerHandler.MSG_TRACK_STARTED, 31, -1).sendToTarget();

		// doStop takes effect only after the current blocking write returns; the track is then
		// stopped and released.
		while (isRunning) {
			if (orderPending) {
				continuousWrite();
			} else
				mAudioTrack.write(generatedSndnew, 0, playBufSize);
		}

		mAudioTrack.stop();
		mAudioTrack.release();
		super.run();
	}

	public static void SetDirect(boolean bArg) {
		Direct = bArg;
	}

	public static boolean GetDirect() {
		return Direct;
	}

	private void init() {

		// The fill loop below writes up to index playBufSize - 1, so playBufSize must not exceed
		// 50000.
		generatedSndnew = new short[50000];

		int level = 0;

		int frames = 0;
		playBufSize = AudioTrack.getMinBufferSize(FREQUENCY,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, FREQUENCY,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, playBufSize,
				AudioTrack.MODE_STREAM);

		
		// Steps through interleaved left/right pairs; when Direct is set, the level expression
		// goes in the second slot and 0 in the first, otherwise the reverse.
		for (int j = 0; j < playBufSize; j += 2) {
			
			
			frames++;
			
			if (frames % 1 == 0) {
				level = -level;
			}
			
			if (Direct) {
				generatedSndnew[j] = 0;
				generatedSndnew[j + 1] = (short) ((-1) * level * 32767);
			} else {
				generatedSndnew[j] = (short) ((-1) * level * 32767);
				generatedSndnew[j + 1] = 0;
			}
		}
	}

	/**
	 * Holding the lock through every blocking write means a caller of write waits until the whole
	 * message has been streamed.
	 */
	private synchronized void continuousWrite() {

		short[] orderShorts = new short[playBufSize];

		// The pad block starts as a copy of the filler, so a partial last chunk is followed by
		// filler samples.
		System.arraycopy(generatedSndnew, 0, orderShorts, 0, playBufSize);
		if (this.orderBuffer == null || this.orderBuffer.length == 0) {
			orderPending = false;
			return;
		}

		int len = orderBuffer.length;
		int num = len / playBufSize;

		int packet = len;
		// With playBufSize 1000 and len 2500 this is 2000: shorts 2000..2499 go into the pad block
		// and num becomes 3. The loop then writes from offsets 0 and 1000, followed by the
		// 1000-short pad block.
		int finishedPacket = len - len % playBufSize;

		if (len % playBufSize > 0) {
			System.arraycopy(orderBuffer, finishedPacket, orderShorts, 0, len
					% playBufSize);
		}
		if (len % playBufSize > 0) {
			num++;
		}

		for (int i = 0; i < num; i++) {
			if (packet >= playBufSize) {
				mAudioTrack.write(orderBuffer, len - packet, playBufSize);
				packet -= playBufSize;
			} else {
				mAudioTrack.write(orderShorts, 0, playBufSize);
			}

		}
		this.orderBuffer = null;
		orderPending = false;
	}

	/**
	 * Encodes under the lock and replaces any message not yet streamed. A null buffer is ignored,
	 * while an empty array encodes to no samples and continuousWrite drops it.
	 */
	public synchronized void write(byte[] buffer) {
		if (buffer != null) {
			this.orderBuffer = encode(buffer);
			orderPending = true;
		}
	}

	public void doStop() {
		isRunning = false;
	}

	private short[] encode(byte[] buffer) {

		int giSendLen = buffer.length;
		int phaseEnc = 0;
		// phaseEnc counts frames within the current bit; reaching nextPhaseEnc moves on to the
		// next bit.
		int nextPhaseEnc = SAMPLESPERBIT;
		int uartBitTx = 0;
		int uartByteCountTx = 1;

		// localInput starts all zero, so the first start bit (0) differs from this 1 and, since
		// localInput[3] is not 1, comes out as four +1 frames.
		byte toSendBitLast = 1;

		byte uartByteTx = 0X00;
		UartState stateEncode = UartState.STARTBIT;

		float[] localInput = new float[SAMPLESPERBIT];
		byte crc = 0;

		// 10 bits per byte, SAMPLESPERBIT frames per bit, two interleaved channels per frame
		int inNumberFrames = giSendLen * 40 * 2;
		short localOutput[] = new short[inNumberFrames];
		int outIndex = 0;

		int byteIndex = 0;

		while (outIndex < inNumberFrames)
		{
			int i;
			float sample;
			// After the stop bit, uartBitTx is 10 and a new byte starts. On the very first pass
			// phaseEnc is 0, so the initial STARTBIT stands.
			if (phaseEnc >= nextPhaseEnc) {
				if (uartBitTx >= 10) {
					stateEncode = UartState.STARTBIT;
				} else {
					stateEncode = UartState.NEXTBIT;
				}
			}

			switch (stateEncode) {
			case STARTBIT:
				uartByteTx = buffer[byteIndex];
				byteIndex++;
				// The output ends right after the last byte's stop bit, so this wrap only keeps
				// the index in range and no byte is loaded twice.
				if (byteIndex >= giSendLen) {
					byteIndex = 0;
				}

				uartByteCountTx++;
				uartBitTx = 0;
				crc = 0;
				// falls through to encode the start bit

			case NEXTBIT: {
				// bit 0 is the start bit, bits 1..8 the data, 9 the stop bit
				byte bit;
				if (uartBitTx == 0)
					bit = 0;
				else if (uartBitTx >= 9)
					bit = 1;
				else {
					bit = (byte) ((uartByteTx >> (uartBitTx - 1)) & 1);
					crc += bit;
				}

				// Every bit starts with the opposite of localInput[3]. The two-and-two pattern
				// adds a mid-bit flip, used when the previous bit was 0 (0 after 0, or 1 after 0),
				// while 1 after 1 and 0 after 1 hold a single level.
				if (bit == toSendBitLast) {
					if (bit == 0) {
						for (i = 0; i < SAMPLESPERBIT; i++) {
							if (localInput[SAMPLESPERBIT - 1] == 1) {
								localInput[0] = -1;
								localInput[1] = -1;
								localInput[2] = 1;
								localInput[3] = 1;
							} else {
								localInput[0] = 1;
								localInput[1] = 1;
								localInput[2] = -1;
								localInput[3] = -1;
							}
						}

					} else {
						
						for (i = 0; i < SAMPLESPERBIT; i++) {
							if (localInput[SAMPLESPERBIT - 1] == 1) {
								localInput[i] = -1;
							} else {
								localInput[i] = 1;
							}
						}

					}
				} else {
					if (bit == 0) {
						
						for (i = 0; i < SAMPLESPERBIT; i++) {
							if (localInput[SAMPLESPERBIT - 1] == 1) {
								localInput[i] = -1;
							} else {
								localInput[i] = 1;
							}
						}

					} else {
						for (i = 0; i < SAMPLESPERBIT; i++) {
							
							if (localInput[SAMPLESPERBIT - 1] == 1) {
								localInput[0] = -1;
								localInput[1] = -1;
								localInput[2] = 1;
								localInput[3] = 1;
							} else {
								localInput[0] = 1;
								localInput[1] = 1;
								localInput[2] = -1;
								localInput[3] = -1;
							}
						}

					}

				}

				toSendBitLast = bit;

				uartBitTx++;
				// SAMEBIT keeps localInput unchanged for the remaining frames of this bit.
				stateEncode = UartState.SAMEBIT;
				phaseEnc = 0;
				nextPhaseEnc = SAMPLESPERBIT;

			}
			case SAMEBIT:
				break;
			default:

				break;
			}

			
			sample = localInput[phaseEnc % SAMPLESPERBIT];
			// Each frame puts the sample in the first channel and its negation in the second.
			localOutput[outIndex++] = (short) (sample * 32767);
			localOutput[outIndex++] = (short) (sample * -32767);
			phaseEnc++;

		}
		
		
		return localOutput;
	}
	


	/**
	 * mAudioTrack is null until init has run on the playback thread.
	 */
	public void doSetStereoVolume(boolean max) {
		float maxVolume = AudioTrack.getMaxVolume();
		float minVolume = AudioTrack.getMinVolume();
		if (max) {
			mAudioTrack.setStereoVolume(maxVolume, maxVolume);
		} else {
			mAudioTrack.setStereoVolume(minVolume, minVolume);
		}
	}

	enum UartState {
		STARTBIT, SAMEBIT, NEXTBIT, STOPBIT, STARTBIT_FALL, DECODE, DECODENEW
	}
	
	/**
	 * Frames per bit; encode's fixed localInput indices 0..3 only fit when this is 4.
	 */
	private static int SAMPLESPERBIT = 4;
	
}
