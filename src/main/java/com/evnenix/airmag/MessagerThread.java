/*
 * Runs a Looper on its own thread and builds the ServerHandler on it. The constructor starts the
 * thread at once. A one-count latch lets getHandler wait until run has created the handler. If
 * that wait is interrupted, getHandler may return null.
 */
package com.evnenix.airmag;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

class MessagerThread extends Thread {

	private ServerHandler server;
	private BluetoothAdapter adapter;
	private String  deviceName;
	private BluetoothHandler client;
	 private final CountDownLatch handlerInitLatch;
	 
	 /**
	  * 构造一个服务线程实体类
	  * @param adapter
	  * @param deviceName
	  * @param client
	  */
	public MessagerThread(BluetoothAdapter adapter,String deviceName,BluetoothHandler client) {
		this.adapter = adapter;
		this.deviceName = deviceName;
		this.client = client;
		handlerInitLatch = new CountDownLatch(1);
		this.start();
	}
	/**
	 * 获得服务线程
	 * @return 返回线程对应的服务实例类
	 */
	public ServerHandler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
		}
		return server;
	}

	@Override
	public void run() {
		Log.e("MessagerThread", "Enter");
		Looper.prepare();
		// Created after Looper.prepare, so the handler is bound to this thread's looper and
		// handles every instruction here.
		server=new ServerHandler(adapter,deviceName,client);
		handlerInitLatch.countDown();
		// Blocks until the looper quits, so "Exit" is logged only after that.
		Looper.loop();
		Log.e("MessagerThread", "Exit");
		super.run();
	}

}
