/*
 * Runs a Looper thread that builds ServerHandler or ServerHandlerV2 on it, as iType selects. The
 * getters block on a latch until run() has built it, so they wait forever if the thread never
 * starts.
 */
package com.brilelio.audioic;

import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * IC卡audio線程類
 *
 */
class AudioThread extends Thread
{
	private final static String TAG = AudioThread.class.getSimpleName();      //LOG TAG Name
	private ServerHandler 		server; //舊(目前)過零法類
	private ServerHandlerV2 	serverV2;//新過零法類
	private AudioHandler 		handler; //audio 總類
	private final CountDownLatch handlerInitLatch; //等待Handler建立完成
	private int iType;

	public AudioThread(AudioHandler h, int iType) 
	{
		handler 		= h;
		handlerInitLatch = new CountDownLatch(1);
		this.iType		= iType;
	}

	public ServerHandler getHandler()
	{
		try 
		{
			// If interrupted, await returns early and the field may still be null.
			handlerInitLatch.await();
		} 
		catch (InterruptedException ex) 
		{
		}
		return server;
	}
	public ServerHandlerV2 getHandlerV2()
	{
		try 
		{
			handlerInitLatch.await();
		} 
		catch (InterruptedException ex) 
		{
		}
		return serverV2;
	}
	@Override
	public void run() 
	{
		Log.d(TAG, "Thread Enter");
		Looper.prepare();

		// iType above 0 builds only server, otherwise only serverV2, so the other getter returns
		// null.
		if(iType>0)
			server 		= new ServerHandler(handler);
		else
			serverV2	= new ServerHandlerV2(handler);
		// Counting down after the assignment makes the field visible to threads returning from
		// await.
		handlerInitLatch.countDown();
		Looper.loop();

		Log.d(TAG, "Thread Exit");

		super.run();
	}
}
