/*
 * Keeps the state of an external card reader for an activity and relays each reader event to the
 * app as a broadcast. Reader events arrive through the onReceiveMsg*, onDevice* and
 * onReaderStartFailure callbacks and update readerStatus; each public change is sent on
 * ACTION_BROADCAST_READER_CALLBACKS with the callback's ordinal. openReader starts a controller
 * for readerType, stopReader stops it and cancels any pending reopen, and refreshReader chains the
 * two with a delay. For non-bluetooth readers, a call-state service and receiver stop the reader
 * while the phone rings and reopen it when the call state returns to idle.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

import com.evnenix.ipaygold.fedex.readerutils.CardObject;
import com.evnenix.ipaygold.fedex.readerutils.MobileReaderCallStateService;
import com.evnenix.ipaygold.fedex.readerutils.MobileReaderCallStateService.CALL_STATE;
import com.evnenix.ipaygold.fedex.readerutils.ReaderHandler;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.brilelio.audioic.AudioMessager;
import com.brilelio.audioic.CardData;
import com.brilelio.audioic.DeviceFactory;

public abstract class BaseReaderActivity extends DrawerActivity{

	public static final String ACTION_BROADCAST_READER_CALLBACKS = "com.evnenix.ipos.ACTION_BROADCAST_READER_CALLBACKS";
	public static final String READER_CALLBACK_INDEX = "reader_callback_index";
	private static final String TAG = "Base Reader Activity";
	public static final String EXTRA_TRYING_RECONNECT = "should_reconnect";
	/**
	 * Uses the same key string as EXTRA_TRYING_RECONNECT, so a receiver tells the two extras apart
	 * only by the callback index sent with them.
	 */
	public static final String EXTRA_CARD_INFO = EXTRA_TRYING_RECONNECT;
	
	/**
	 * Each constant's ordinal is its code: v2 is 0, v15 is 1, v1 is 2 and bluetooth is 3.
	 */
	public static enum READER_TYPE {
		v2, 
		v15,
		v1,
		bluetooth;
		public int getTypeValue(){
			return this.ordinal();
		}
		/**
		 * Returns null instead of throwing for a code outside 0 to 3, such as -1 or 4.
		 */
		public static READER_TYPE fromCode(int code){
			READER_TYPE type = null;
			try {
				type = values()[code];
			} catch (ArrayIndexOutOfBoundsException e) {}
			return type;
		}
	}
	
	/**
	 * The ordinal of each constant is what sendBroadCastReaderCallback puts under
	 * READER_CALLBACK_INDEX, so the order here is the wire format receivers decode.
	 */
	public enum READER_CALLBACKS{
		onReaderConnected,
		onReaderDisconnected,
		onWaitingForSwipe,
		onReaderTimeout,
		onCardSwipeSuccess,
		onCardSwipeFailure,
		onReaderPluggedIn,
	}
	
	/**
	 * Counts consecutive start failures; onDevicePluggedIn sets it back to 0.
	 */
	private int retriesCount = 0;
	private AudioMessager mAudioMessenger;
	private CALL_STATE callState = CALL_STATE.IDLE;
	private READER_CALLBACKS readerStatus = READER_CALLBACKS.onReaderDisconnected;
	private IncomingCallServiceReceiver incomingCallServiceReceiver;
	protected CardObject myCard = new CardObject();
	private Handler refreshHandler;
	private Runnable refreshRunnable;
	private READER_TYPE readerType;
	
	
	/**
	 * Bluetooth readers skip the call-state service. The null check keeps the receiver from being
	 * registered twice if this runs again.
	 */
	private void startCallStateService(){
		if (readerType != READER_TYPE.bluetooth){
			startService(new Intent(this, MobileReaderCallStateService.class));
			if (incomingCallServiceReceiver == null){
				incomingCallServiceReceiver = new IncomingCallServiceReceiver();
				registerReceiver(incomingCallServiceReceiver, new IntentFilter("com.evnenix.ipos.CALL_STATE"));
			}
		}
	}
	
	private void endCallStateService(){
		stopService(new Intent(this, MobileReaderCallStateService.class));
		if (incomingCallServiceReceiver != null){
			unregisterReceiver(incomingCallServiceReceiver);
			incomingCallServiceReceiver = null;
		}
	}

	
	/**
	 * Needs readerType to be set first. The same type code both picks the controller and is set on
	 * it.
	 */
	protected void openReader(){
		ReaderHandler rh = new ReaderHandler(this);
		mAudioMessenger = DeviceFactory.getController(rh, readerType.getTypeValue());
		mAudioMessenger.SetCardReaderType(readerType.getTypeValue());
		mAudioMessenger.startDevice();
	}
	
	protected void stopReader(){
		if (mAudioMessenger != null){
			mAudioMessenger.stopDevice();
		}
		if (refreshHandler != null && refreshRunnable != null){
			refreshHandler.removeCallbacks(refreshRunnable);
		}
	}
	
	public void setReaderType(READER_TYPE type){
		if (readerType != type) {
			readerType = type;
		}
	}
	
	public READER_TYPE getReaderType(){
		return readerType;
	}
	
	protected void setReaderStatus(READER_CALLBACKS status){
		readerStatus = status;
	}

	public void cancelSwipe(){
		
	}

	/**
	 * Also proceeds when the status is a timeout or plugged-in rather than connected; only the
	 * disconnected state refuses. Returns whether the swipe wait was started.
	 */
	public boolean prepareForSwipe(){
    	Logger.log(TAG, "prepareForSwipe(), reader is "+ (isReaderConnected() ? "" : "not") + "connected");
    	
    	boolean status = false;
    	if (readerStatus != READER_CALLBACKS.onReaderDisconnected){
			mAudioMessenger.waitForSwipe(30);
			readerStatus = READER_CALLBACKS.onWaitingForSwipe;
			sendBroadCastReaderCallback(READER_CALLBACKS.onWaitingForSwipe);
			status = true;
		}
		return status;
	}
	
	protected void sendBroadCastReaderCallback(READER_CALLBACKS index){
		sendBroadCastReaderCallback(index, null ,null);
	}

	/**
	 * Only String and Boolean extras are attached; a value of any other type, or a null name or
	 * value, sends the callback without an extra.
	 */
	protected void sendBroadCastReaderCallback(READER_CALLBACKS index, String extraName, Object extra){
		Intent intent = new Intent(ACTION_BROADCAST_READER_CALLBACKS);
		// Limits delivery to receivers inside this app's own package.
		intent.setPackage(getPackageName());
		intent.putExtra(READER_CALLBACK_INDEX, index.ordinal());
			if (extraName != null && extra != null){
				if (extra instanceof String) {
					intent.putExtra(extraName, (String) extra);
				} else if (extra instanceof Boolean) {
					intent.putExtra(extraName, (Boolean) extra);
				}
			}
		sendBroadcast(intent);
	}
	
	/**
	 * Only a reader in the timeout state is refreshed; any other state returns false and does
	 * nothing.
	 */
	public boolean tryToRefresh(){
		boolean status = false;
		if (readerStatus == READER_CALLBACKS.onReaderTimeout){
			refreshReader();
			status = true;
		}
		return status;
	}
	
	/**
	 * The device is stopped before the delayed reopen. The delay grows with retriesCount: 0 gives
	 * 1500 ms, 1 gives 3000 ms. The reopen is kept in refreshRunnable, so stopReader cancels it.
	 */
	private void refreshReader(){
    	Logger.toastDebug(this, "refreshing reader");
    	stopReader();
    	refreshHandler = new Handler();
    	refreshHandler.postDelayed(refreshRunnable = new Runnable() {
			@Override
			public void run() {
				openReader();
			}
		}, (retriesCount + 1) * 1500); 
    }

	public boolean isReaderConnected(){
		return readerStatus == READER_CALLBACKS.onReaderConnected;
	}
	
	public READER_CALLBACKS getReaderStatus(){
		return readerStatus;
	}
	
	public void onReceiveMsgCardData(CardData cardData){
		Logger.log(TAG, "onReceiveMsgCardData()");
		// Whether the swipe succeeds or fails, the status goes back to connected below, so
		// prepareForSwipe can be called again.
		if (myCard.setSwipeResult(cardData)) {
			Logger.log(TAG, "card data received");
			sendBroadCastReaderCallback(READER_CALLBACKS.onCardSwipeSuccess, BaseReaderActivity.EXTRA_CARD_INFO, myCard.toString());
		} else {
			sendBroadCastReaderCallback(READER_CALLBACKS.onCardSwipeFailure);
		}
		
		readerStatus = READER_CALLBACKS.onReaderConnected;
	}

	public void onReceiveMsgConnected(){
		Logger.log(TAG, "onReceiveMsgConnected()");
		myCard.clear();
		readerStatus = READER_CALLBACKS.onReaderConnected;
		sendBroadCastReaderCallback(READER_CALLBACKS.onReaderConnected);
	}

	public void onReceiveMsgDisconnected(){
		Logger.log(TAG, "onReceiveMsgDisconnected()");
		readerStatus = READER_CALLBACKS.onReaderDisconnected;
		sendBroadCastReaderCallback(READER_CALLBACKS.onReaderDisconnected);
	}

	public void onReceiveMsgProcessingCardData(){
		Logger.log(TAG, "onReceiveMsgProcessingCardData()");
		myCard.clear();
	}

	public void onReceiveMsgTimeout(){
		Logger.log(TAG, "onReceiveMsgTimeout()");
		myCard.clear();
		// When nothing is plugged in, the timeout is ignored and the status stays as it was.
		if (getPluggedInState()) {
			readerStatus = READER_CALLBACKS.onReaderTimeout;
			sendBroadCastReaderCallback(READER_CALLBACKS.onReaderTimeout, EXTRA_TRYING_RECONNECT, false);
		}
	}
	
	/**
	 * refreshReader runs before the increment, so its delay uses the old count. Third failure in a
	 * row: the count is already 2, so the count resets and a timeout is broadcast instead of
	 * another retry.
	 */
	public void onReaderStartFailure(){
		Logger.log(TAG, "onReaderStartFailure()");
		myCard.clear();
		if(retriesCount < 2){
			refreshReader();
			retriesCount++;
		} else {
			retriesCount = 0;
			readerStatus = READER_CALLBACKS.onReaderTimeout;
			sendBroadCastReaderCallback(READER_CALLBACKS.onReaderTimeout, EXTRA_TRYING_RECONNECT, false);
		}
	}

	public void onDevicePowerOn(){
		Logger.log(TAG, "onDevicePowerOn()");
		// During a ringing or active call the reader is not configured and its status is left
		// unchanged.
		if (callState != CALL_STATE.IDLE) {
			Logger.log(TAG, "call state is not idle, not starting up reader");
		} else {
			if (mAudioMessenger != null) {
				mAudioMessenger.executeConfig();
				readerStatus = READER_CALLBACKS.onReaderPluggedIn;
				sendBroadCastReaderCallback(READER_CALLBACKS.onReaderPluggedIn);
			}else {
				Logger.logE(TAG, "onDevicePowerOn(): messenger NULL");
			}
		}
	}

	public void onDeviceGotVersion(){
		Logger.log(TAG, "onDeviceGotVersion()");
		readerStatus = READER_CALLBACKS.onReaderConnected;
		sendBroadCastReaderCallback(READER_CALLBACKS.onReaderConnected);
	}
	
	@Override
	protected void _OnCreate(Bundle savedInstanceState) {
		// Must come before startCallStateService, which checks readerType to decide whether to
		// start the service.
		readerType = LoginUtils.getReaderType(this);
	    startCallStateService();
	}
	
	@Override
	protected void _onDestroy() {
		endCallStateService();
		stopReader();
	}

	private class RefreshReaderRunnable implements Runnable {
		@Override
        public void run() {
        	refreshReader();
        }
	}
	
	/**
	 * Acts only when the reported state differs from the last one, so repeated reports of the same
	 * state do not reopen or stop the reader twice.
	 */
	private class IncomingCallServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {			
			// A missing extra is read as -1.
			CALL_STATE state = CALL_STATE.fromInt(intent.getIntExtra("call_state", -1));
			if (callState != state){
				callState = state;
				switch (state){
				case IDLE:
					if (getPluggedInState()){
						openReader();
						}
					break;
				case RINGING:
					stopReader();
					break;
				default:
					break;	
				
				}
			}
		}
	}

	@Override
	public void onDevicePluggedIn() {
		Logger.log(TAG, "onDevicePluggedIn()");
		retriesCount = 0;
		Intent i = new Intent("com.symbol.POS_REQUEST");
		i.putExtra("POS", true);
		sendBroadcast(i);
		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_PLAY_SOUND);
		if (getPluggedInState()){
			openReader();
		} else {
			onNoDevicePluggedIn();
		}
		
	}

	@Override
	public void onNoDevicePluggedIn() {
		Logger.log(TAG, "onNoDevicePluggedIn()");
		stopReader();
		onReceiveMsgDisconnected();
		Intent i = new Intent("com.symbol.POS_REQUEST");
		i.putExtra("POS", false);
		sendBroadcast(i);
	}

}
