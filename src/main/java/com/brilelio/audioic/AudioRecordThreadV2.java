/*
 * Captures mono 16-bit microphone audio on its own thread, turns the spacing of zero crossings
 * into bits and bytes, frames the bytes into length-prefixed packets with an XOR checksum, and
 * posts each packet that checks out to the handler. run() opens the recorder and passes every
 * successful read to handle() until doStop() clears isRunning. handle() keeps its sample,
 * half-cycle, bit and byte state in fields between calls, so a byte split across two reads still
 * decodes. bCardReaderType picks recvCardData (two-byte length) or recvCardData1 (one-byte
 * length). The two share gheadlist, mszRecvData and the static length counters, which
 * ResetReceiveArg clears.
 */
package com.brilelio.audioic;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

class AudioRecordThreadV2 extends Thread
{
	private static final String	TAG						= null;
	/**
	 * Static and overwritten by every constructor, so run() uses whichever rate the most recent
	 * constructor set.
	 */
	public static int 			INPUTFREQ   			= 22050;	//(Hz)  (44100 ,22050,16000,11025)		//輸入使用sample rate
	/**
	 * Index of the next byte in mszRecvData; static like miCmdLen, so packet progress is shared by
	 * every instance.
	 */
	private static int 			miRecvSize 				= 0;				//原始之資料長度
	private static int 			miCmdLen 				= 0;				//命令實際長度 
	private static boolean		TestWave				= false;
	private static int  		HalfZero				= 0;				//音頻過零(0)檢測 0-An interval not including zero,1-Half cycle interval(positive or negative)

	private AudioRecord 		mAudioRecord;								//recoder
	private int 				recBufSize;									//recoder buffer size
	private Handler 			handler;									//Handler type
	/**
	 * Volatile because doStop() writes it from another thread while run() polls it.
	 */
	private volatile boolean 	isRunning 				= true;				//recoding status (true 表是否繼續運行,false stop)
	private short[] 			shortBuffer 			= null;				//音頻接收buffer
	private boolean				bCardReaderType			= false;			//讀卡器類型
	private int 				iOffset					= 0;				//輸入信號偏移量

	private int 				RateDIV					= 3;				//過零法解碼時，暫存一個bit的計數除數
	/**
	 * Window of the latest bytes, index 0 newest; it stops shifting once TestSTX is set, so in
	 * recvCardData indices 1 and 0 still hold the length bytes when the checksum is computed.
	 */
	private byte[] 				gheadlist 				= new byte[5];   	//分包時用的STX,Length暫存用 
	/**
	 * Index 0 gets the byte that completed the header, and payload bytes follow at 1 to miCmdLen.
	 */
	private byte[] 				mszRecvData 			= new byte[512];
	private int 				phase3 					= 0; 					// phase3 = previous phase
	private short 				valnow 					= 0;				// valnow = now value
	private boolean 			nowbit 					= true;				// nowbit = current bit
	/**
	 * Samples since the last reset; it keeps running after a first short half-cycle, so the next
	 * crossing sees the sum of both halves.
	 */
	private int 				samplecnt 				= 0;
	/**
	 * 0 while idle, 1 after a start bit, then one count per bit up to 10.
	 */
	private int 				dcbitcnt 				= 0;
	private short 	sampleval1				= 0;
	private short 	sampleval2				= 0;
	private short 	sampleval3				= 0;
	private boolean 			TestSTX					= false;
	private boolean 			TestWaveDirect			= false;
	private boolean 			TestETX					= false;

	/**
	 * Built by right shifts with new bits entering at bit 7, so after eight data bits the first
	 * one sits in bit 0.
	 */
	private byte 				dcbyte 					= 0;
	private int 				sscnt 					= 0;
	private int 				ssok 					= 0;
	private int 				tempbit					= 0;

	public AudioRecordThreadV2(Handler handler,final int iFreq,final boolean bCardReaderType, final int iOffset)
	{
		this.handler 			= handler;
		INPUTFREQ 				= iFreq;
		this.bCardReaderType	= bCardReaderType;
		this.iOffset			= iOffset;
	}

	/**
	 * 配置變數 外部調用
	 * @param bool boolean
	 */
	public static void setup(boolean bool) 
	{
		TestWave = bool;
	}
	/**
	 * @method 停止執行緒方法 
	 */
	public void doStop() 
	{
		isRunning = false;
	}

	@Override
	public void run()
	{
		// getMinBufferSize reports bytes; the recorder gets twice that, which matches
		// shortBuffer's recBufSize shorts.
		recBufSize 		= AudioRecord.getMinBufferSize(INPUTFREQ,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		if(recBufSize != AudioRecord.ERROR_BAD_VALUE) 
		{
			mAudioRecord 		= new AudioRecord(MediaRecorder.AudioSource.MIC,
					INPUTFREQ,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					recBufSize*2);              //a short[]数组的recBufSize的2倍

			shortBuffer 	= new short[recBufSize];			//new recoder buffer

			// 65282 with arg1 47 is posted only after recording has started. 65286 goes instead
			// when the rate is rejected or the recorder fails to initialise.
			if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
			{
				mAudioRecord.release();
				handler.obtainMessage(ServerHandler.MSG_RECORD_FAILED).sendToTarget();
				return;
			}
			mAudioRecord.startRecording();

			/**
			 * send msg {recorder status}
			 */
			handler.obtainMessage(ServerHandler.MSG_RECORD_STARTED,
					47, -1).sendToTarget();
Log.e("AudioRecordThread", "run() AudioRecordThread");			
			// read() blocks until data arrives, so doStop() takes effect only after the current
			// read returns; non-positive results are skipped.
			while(isRunning)
			{
				if(mAudioRecord.read(shortBuffer, 0, recBufSize)>0)			//is recoding ?
				{
					handle(shortBuffer);
				}
			}//end of while

			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord 	= null;
		}
		else 
		{
			handler.obtainMessage(ServerHandler.MSG_RECORD_FAILED).sendToTarget();
		}
		super.run();
	}

	/**
	 * 处理音频方法
	 */
	public void handle(short[] shortData)
	{
		int length = shortData.length;

		//短路線接硬體過零法 (從音頻進來就直接判斷有無過零)
		for(int i=0; i<recBufSize; i++)  
		{
			// The sum is an int cast back to short, so it wraps: 32767 plus an offset of 1 becomes
			// -32768.
			valnow = (short)(shortData[i] + (short)iOffset); //加上輸入偏移量

			//過零點檢測
			TestWaveDirect = ( (valnow<0 && sampleval3>=0) || (valnow>0 && sampleval3<=0) );

			if(TestWaveDirect)
			{
				//判断过零间隔的样本数是否在合理范围内
				if(samplecnt>=2 && samplecnt<=8)
				{
					// Counts of 5 to 8 are long: either the end of a short pair (HalfZero set) or
					// one long half-cycle. Example: halves of 3 and 3 samples set HalfZero at
					// count 3 and arrive here at count 6.
					if(samplecnt >4)  //这里不确认一定要过零点，是一个简单容错方法，不容易过来取到也不算错误，频率在越高时宽容度越多
					{
						// A short pair is a 0 bit, and from idle it is the start bit; in the tenth
						// slot it resets the count and drops the byte.
						if(HalfZero==1)
						{
							HalfZero=0;
							dcbitcnt++;
							if(dcbitcnt>9)
							{
								dcbitcnt = 0;
								samplecnt = 0;
							}
							else
							{
								dcbyte = (byte)((dcbyte & 0xff)>> 1);
							}
						}
						else if(dcbitcnt>0)
						{
							// A long half-cycle is a 1 bit but is ignored while idle; only a long
							// tenth slot hands the byte on.
							dcbitcnt++;
							if(dcbitcnt<10)
							{
								dcbyte = (byte)((dcbyte & 0xff)>> 1);
								dcbyte |= 0x80;
							}
							else
							{
								dcbitcnt = 0;
								if (bCardReaderType)
									recvCardData(dcbyte);
								else
									recvCardData1(dcbyte);
							}
						}
						samplecnt = 0;
					}
					else //判断一个周期后一个窄的点电平有正有负，必须是过程中没有零点，也就是不为0算为正常，不受正负影响
					{
						// Counts of 2 to 4 are a first short half; a second one before a long
						// count clears all bit state.
						if(HalfZero==0)
						{
							HalfZero			= 1;
						}
						else //不是，笔误，重新来
						{
							HalfZero			= 0;
							samplecnt 			= 0;
							dcbitcnt			= 0;
						}
					}
				}
				else //波长不符，重新来 
				{
					// Crossings under 2 or over 8 samples apart return the decoder to idle.
					HalfZero		= 0;
					samplecnt 		= 0;
					dcbitcnt		= 0;
				}
			}

			// Capped at 50 so silence can't overflow it; anything above 8 is already out of range.
			if(samplecnt < 50)
				samplecnt++;

			sampleval1	= sampleval2;
			sampleval2	= sampleval3;
			sampleval3	= valnow;
		}
	}
	/**
	 * 接收卡數據方法
	 *
	 */
	private void recvCardData(final byte dcbyte)
	{
		if(TestSTX==false) //组头校正
		{
			int	i;
			for(i=4;i>0;i--) gheadlist[i]=gheadlist[i-1] ;
			gheadlist[0] = dcbyte;
			// Header is 101 and 86 followed by a big-endian length: length bytes 0x01 0x02 give
			// 258.
			if(gheadlist[3]==101 && gheadlist[2]==86)  //組頭 STX 對齊
			{
				int iLen = (gheadlist[1]&0xff)*256+(gheadlist[0]&0xff);
				if(iLen < mszRecvData.length)	//封包長度需容納於接收緩衝區
				{
					miCmdLen = iLen;
					miRecvSize = 0;
					TestSTX	 = true;
				}
			}
		}

		// The same call falls through here, so the byte that completed the header lands at index
		// 0. A length of 0 or 1 sets TestSTX but stores nothing, and the header search stays off
		// until ResetReceiveArg.
		if(TestSTX==true && miCmdLen>=2) //組頭後組合整組封包
		{
			if(miRecvSize<(miCmdLen+1))		//僅接收正確長度資料
			{
				mszRecvData[miRecvSize] = dcbyte;
				miRecvSize++;
			}
			else if(miRecvSize==(miCmdLen+1))	//接收到LRC停止循序--->返回正確數據
			{
				byte iCheck = dcbyte;				//存入LCS驗證和
				// Example: length 0x00 0x02 with payload 0x01 0x02 gives 0x33^0x00^0x02=0x31, then
				// 0x30, then 0x32, which must be the last byte received.
				byte iTmp = 0x33;					//LRC初始值
				iTmp = (byte)(gheadlist[1]&0xff ^ iTmp);	//LRC = LRC XOR 封包CMD高位
				iTmp = (byte)(gheadlist[0]&0xff ^ iTmp);	//LRC = LRC XOR 封包CMD低位
				for(int i=0 ; i<miCmdLen ; i++)
				{
					iTmp	= (byte)(mszRecvData[i+1] ^ iTmp);		//計算LCS校驗
				}
				if(iTmp==iCheck)
				{
					iTmp = (byte)(iCheck ^0x65 ^ 0x56 ^ miCmdLen ^ 0xa6 ^ 0xaa ^ 0xff) ;
					// arg1 is 15, arg2 an XOR of the checksum, header constants and length, obj
					// the ArraysUtil.subset result starting at index 1.
					handler.obtainMessage(ServerHandler.MSG_PACKET,
							15,
							iTmp,
							ArraysUtil.subset(mszRecvData, 1, miCmdLen)).sendToTarget(); //IC卡傳輸
					miCmdLen 	= 0; 						//重置封包長度
					miRecvSize 	= 0; 						//重置封包當前接收長度
					TestSTX			= false 					;
				}
				else //解碼錯誤
				{
					// A bad checksum drops the packet without a message and restarts the header
					// search.
					miCmdLen 	= 0; 						//重置封包長度
					miRecvSize 	= 0; 						//重置封包當前接收長度
					TestSTX			= false 					;
				}
			}
		}
	}

	/* -----解碼前重置----- */
	public void ResetReceiveArg()
	{
		// Clears only packet assembly; the bit-level state in handle() is left as is.
		miCmdLen 	= 0;
		miRecvSize 	= 0;
		TestSTX			= false;
	}
	
	/**
	 * 接收卡數據方法
	 *
	 */
	private void recvCardData1(final byte dcbyte)
	{
		if(TestSTX==false) //组头校正
		{
			int	i;
			// Four-byte window: header 101, 86 and one length byte, so lengths reach at most 255
			// and fit mszRecvData.
			for(i=3;i>0;i--) gheadlist[i]=gheadlist[i-1] ;
			gheadlist[0] = dcbyte;
			if(gheadlist[2]==101 && gheadlist[1]==86)  //組頭 STX 對齊
			{
				// The fall-through below writes the same byte to index 0 again.
				miCmdLen = gheadlist[0]&0xff;
				mszRecvData[0] = (byte)(miCmdLen & 0xff);
				miRecvSize = 0;
				TestSTX	 = true;
			}
		}

		if(TestSTX==true && miCmdLen>=2) //組頭後組合整組封包
		{
			if(miRecvSize<(miCmdLen+1))		//僅接收正確長度資料
			{
				mszRecvData[miRecvSize] = dcbyte;
				miRecvSize++;
			}
			else if(miRecvSize==(miCmdLen+1))	//接收到LRC停止循序--->返回正確數據
			{
				byte iCheck = dcbyte;				//存入LCS驗證和
				byte iTmp = 0;
				iTmp = 0x33;					//LRC初始值
				// Example: length 2 with payload 0x01 0x02 gives 0x33^0x02=0x31, then 0x30, then
				// 0x32.
				iTmp = (byte)(miCmdLen ^ iTmp);	//LRC = LRC XOR 封包資料長度
				for(int i=0 ; i<miCmdLen ; i++)
				{
					iTmp	= (byte)(mszRecvData[i+1] ^ iTmp);		//計算LCS校驗
				}
				if(iTmp==iCheck)
				{
					iTmp = (byte)(iCheck ^0x65 ^ 0x56 ^ miCmdLen ^ 0xa6 ^ 0xaa ^ 0xff) ;
					handler.obtainMessage(ServerHandler.MSG_PACKET,
									15,
									iTmp,
									ArraysUtil.subset(mszRecvData, 1, miCmdLen)).sendToTarget(); //IC卡傳輸
					miCmdLen 	= 0; 						//重置封包長度
					miRecvSize 	= 0; 						//重置封包當前接收長度
					TestSTX			= false 					;
				}
				else //解碼錯誤
				{
					miCmdLen 	= 0; 						//重置封包長度
					miRecvSize 	= 0; 						//重置封包當前接收長度
					TestSTX			= false 					;
				}
			}
		}
	}
}
