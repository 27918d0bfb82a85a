/*
 * Streams stereo 16-bit audio at 44100 Hz to carry data. Between orders it keeps writing a
 * square-wave carrier, and each order is encoded as one sine tone per bit and played once. run()
 * calls init() to build the track and carrier, starts playback at full volume, posts a started
 * message, then loops until doStop() clears isRunning. write() encodes the bytes and raises
 * orderPending, and the loop then calls continuousWrite(). Both are synchronized, so orderBuffer
 * can't be replaced while it is being played.
 */
package com.brilelio.audioic;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

class AudioTrackThread extends Thread
{
	private static final String	TAG 				= null;
	private static final int 		FREQUENCY 			= 44100; 			//(Hz)  (44100 ,22050,11025)	//播放使用sample rate
	private static final int 		CHANNELCONFIG 		= AudioFormat.CHANNEL_OUT_STEREO; 	//聲道配置
	private static final int 		AUDIOFORMAT 		= AudioFormat.ENCODING_PCM_16BIT;  	//音頻格式
	enum UartState {STARTBIT,SAMEBIT,NEXTBIT,STOPBIT,STARTBIT_FALL,DECODE,DECODENEW};

	private static int 			HIGHFREQ 			= 11025; 				//高頻率采樣點 
	private static int 			SAMPLESPERBIT 		= 32; 					//每一個位元 sample 數
	/**
	 * Computed once at class load with integer division: 5512 Hz.
	 */
	private static int 			LOWFREQ 			= HIGHFREQ/2; 		 //低頻率采樣點=高頻率采樣點/2
	
	private AudioTrack 			mAudioTrack;          							//音頻輸出類
	private Handler 			handler; 										//Handler type
	private int 				playBufSize; 									//播放緩衝區大小
	/**
	 * Volatile so run() sees the flag write() raises from another thread without taking the lock.
	 */
	private volatile boolean 	orderPending 		= false; 					//輸出資料
	private volatile boolean 	isRunning 			= true; 					//播放執行緒

	private short[] 			generatedSndnew; 								//載波數據
	private short[] 			orderBuffer 		= null; 					//訂單數據

	/**
	 * 類構造函數
	 * @param handler 音頻消息轉發類
	 */
	public AudioTrackThread(Handler handler) 
	{
		this.handler = handler;
	}

	@Override
	public void run() 
	{
		//播放音頻配置
		init(); 
		//獲取最大音量
		float v = AudioTrack.getMaxVolume();
		mAudioTrack.setStereoVolume(v, v);//設置當前播放音量(v)
		mAudioTrack.play();//開始播放順序audiotrack始終保持在停止或播放狀態

		handler.obtainMessage(ServerHandler.MSG_TRACK_STARTED,
				31, -1).sendToTarget();
		//播放正弦波執行緒 開始
		while (isRunning) 
		{
			// In stream mode write blocks until the data is queued, which paces this loop to the
			// playback rate.
			if (orderPending)
			{
				continuousWrite(); //發送訂單
			}
			else
			{
				mAudioTrack.write(generatedSndnew, 0, playBufSize); //正弦波發送(等待訂單中...直接發送正弦波)
			}
		}// end of while
		mAudioTrack.stop(); 
		mAudioTrack.release();
		super.run();
	}

	/**
	* 播放音頻配置方法
	*/
	private void init() 
	{
		//配置生成正弦波數組大小以及波形編碼
		generatedSndnew = new short[20000];
		int idx = 0;
		int k = 1;
		//配置播放當前緩衝音頻buffer length
		playBufSize = AudioTrack.getMinBufferSize(FREQUENCY, CHANNELCONFIG,
						AUDIOFORMAT);
		//配置AudioTrack
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, FREQUENCY,
						CHANNELCONFIG, AUDIOFORMAT,
						playBufSize, //播放buffer大
						AudioTrack.MODE_STREAM);//AudioTrack音頻流模式
		//生成載波
		for (int i = 0; i < playBufSize; i += 2) 
		{ //左右聲道各一個sample
			// idx counts stereo frames and k flips at each multiple of 10, giving 20 frames per
			// period, 44100/20 = 2205 Hz, after a first half of 9 frames.
			idx++; //采樣點個數
			if (idx % 10 == 0) 
			{ 
				k = -k; // 20分频
			}
			generatedSndnew[i] = (short) (k * 32767);//左声道
			generatedSndnew[i + 1] = (short) (-k * 32767);//右声道
		}
	}


	/**
	 * 訂單輸出方法
	 */
	private synchronized void continuousWrite() 
	{
		//當前數據
		short[] orderShorts = new short[playBufSize]; 
		// Starting from carrier means a short final chunk is padded with carrier, not silence.
		System.arraycopy(generatedSndnew, 0, orderShorts, 0, playBufSize);
		//當有訂單發送時,將原始數據數組分多次播放
		if (orderBuffer != null && orderBuffer.length != 0) 
		{
			//訂單數據長度
			int index = orderBuffer.length;
			//獲取分包總數
			int number = index / playBufSize;
			// Example: playBufSize 4000 and 9000 samples give number 3. Samples 0-3999 and
			// 4000-7999 go straight from orderBuffer, then orderShorts with the last 1000 samples
			// and 3000 of carrier.
			int temp = index;
			if (index % playBufSize > 0) 
			{
				//覆蓋當前正弦波數據包
				System.arraycopy(orderBuffer,//原先數組(訂單數組)
						index - index % playBufSize,
						orderShorts, //新數組
						0, index % playBufSize);
			}
			//如果還有半包 則+1包一起發
			if (index % playBufSize > 0) 
			{
				number++;
			}
			//循環發送所有訂單包
			for (int i = 0; i < number; i++) 
			{
				//播放大於一包的數據 
				if (temp >= playBufSize) 
				{
					mAudioTrack.write(orderBuffer, //原先數組(訂單數組)
							index - temp, playBufSize);
					temp -= playBufSize;
				} 
				else //播放最後小於一包的數據
				{
					mAudioTrack.write(orderShorts, 0, playBufSize);
				}
			}
			//清空訂單
			orderBuffer = null;
		}
		// Cleared even when no order was stored, so the loop returns to the carrier.
		orderPending = false;
	}

	/**
	 * 訂單寫入方法
	 * @param order 訂單數據
	 */
	public synchronized void write(byte[] order) 
	{
		if (order != null) 
		{
			// A later write before playback replaces the pending order; null is ignored.
			orderBuffer = encode(order);
			orderPending = true;
		}
	}

	/**
	 * 結束播放緒方法
	 */
	public void doStop() 
	{
		isRunning = false;
	}

	/**
	 * 訂單處理 波形生成方法
	 * @param order 訂單數據
	 * @return short[] --> 左右聲道交錯的音頻數據(result*32767)
*/
	private short[] encode(byte[] order) 
	{
		int giSendLen		= order.length;
		int byteCounter		= 1;
		
		byte giSendBitNum	= 0;
		byte lastBit		= 1;
		int szSendingIndex	= 0;
		int taryLen			= SAMPLESPERBIT;
		
		byte currentByte	= 0;
		int currentBit		= 0;
		int currentPhase	= 0;
		UartState currentState = UartState.STARTBIT;

		float[] currentBaudSamples	= new float[SAMPLESPERBIT];
		
		// 500 stereo frames per byte. A byte takes 15 slots of 32 frames, 480 frames, so the index
		// wraps and bytes repeat: 10 bytes give 5000 frames, 4800 for the order and 200 for 6.25
		// bits of order[0].
		int sampleCount = (order.length) *500*2;
		short[] samples = new short[sampleCount];
		double twoPiOverRate = (2.0 * Math.PI) / FREQUENCY;
		for (int i = 0; i < sampleCount; i += 2) //左/右聲道
		{ 
			//依据状态机传送
			if ((currentPhase >= taryLen))
			{
				if (currentBit >= 10+5) 
				{
					currentState = UartState.STARTBIT;
				}
				else 
				{
					currentState = UartState.NEXTBIT;
				}
			}
			//狀態機
			switch (currentState) 
			{
				case NEXTBIT: //本byte下一個bit
					break; //if break
				case STARTBIT: //本byte起始bit
					currentByte = order[szSendingIndex++];//讀出這個byte值
					szSendingIndex = (szSendingIndex>=giSendLen) ? 0:szSendingIndex;
					byteCounter++;
					currentBit = 0;//對應bit清0
					giSendBitNum = 0;
					break;
					
				default:
					break;
			}
			//僅在起始bit或下一個bit時生成新的波形
			if (currentState == UartState.STARTBIT || currentState == UartState.NEXTBIT)
			{
				//發送
				byte nextBit;
				//取出發送值
				if (currentBit == 0) 
				{
					nextBit = 0;
				} 
				else if (currentBit >= 9) 
				{
					nextBit = 1;//結束位中止
				} 
				else 
				{
					//取出bit值
					nextBit = (byte) (((currentByte >> (currentBit - 1)) & 1));
					giSendBitNum += nextBit; //1Bit
				}
				//獲取當前波形,是新還是連續
				if (nextBit == lastBit)
				{
					//如果是相同,是連續複製
					if (nextBit == 0)
					{ 
						//bit 0 生成(SAMPLESPERBIT)個低頻正弦采樣
						for (byte j = 0; j < SAMPLESPERBIT; j++) 
						{
							currentBaudSamples[j] = (float) (Math.sin(twoPiOverRate* LOWFREQ * (j + 1)));
						}
					} 
					else 
					{
						//bit 1 生成(SAMPLESPERBIT)個高頻正弦采樣
						for (byte j = 0; j < SAMPLESPERBIT; j++) 
						{
							currentBaudSamples[j] = (float) (Math.sin(twoPiOverRate* HIGHFREQ * (j + 1)));
						}
					}
				} 
				else 
				{
					if (nextBit == 0) 
					{
						//bit 0 生成(SAMPLESPERBIT)個低頻正弦采樣
						for (byte j = 0; j < SAMPLESPERBIT; j++) 
						{
							currentBaudSamples[j] = (float) (Math.sin(twoPiOverRate* LOWFREQ * (j + 1)));
						}
					} 
					else 
					{
						//bit 1 生成(SAMPLESPERBIT)個高頻正弦采樣
						for (byte j = 0; j < SAMPLESPERBIT; j++) 
						{
							currentBaudSamples[j] = (float) (Math.sin(twoPiOverRate* HIGHFREQ * (j + 1)));
						}
					}
				}
				//保持當前位
				lastBit = nextBit;
				currentPhase = 0;
				currentBit ++;
				currentState = UartState.SAMEBIT;
				taryLen = SAMPLESPERBIT;
			}
			samples[i] = (short) (currentBaudSamples[currentPhase% SAMPLESPERBIT] * 32767f);
			samples[i + 1] = (short) (currentBaudSamples[currentPhase% SAMPLESPERBIT] * -32767f);//左右聲道相位反相
			currentPhase++;
		}// end for i
	return samples;
	}

	/**
	 * @method 設置左右聲道音量
	 * @param max true --> 最大音量,反之最小音量
	 */
	public void doSetStereoVolume(boolean max) 
	{
		// Valid only after run() has built mAudioTrack in init(); before that the field is null.
		float maxv = AudioTrack.getMaxVolume();
		float minv = AudioTrack.getMinVolume();
		if (max) 
		{
			mAudioTrack.setStereoVolume(maxv, maxv);
		} 
		else 
		{
			mAudioTrack.setStereoVolume(minv, minv);
		}
	}
}
