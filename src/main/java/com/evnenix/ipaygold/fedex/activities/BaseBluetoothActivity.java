/*
 * Drives a Bluetooth card reader on top of the base reader activity, which also serves other
 * reader types. Each reader override checks getReaderType() and defers to super for non-Bluetooth
 * readers. For Bluetooth it works through a MessagerController from DeviceFactory, and updates the
 * shared reader status with setReaderStatus before broadcasting the callback. A system receiver
 * for ACL connect and disconnect events, filtered by device name, feeds the same
 * onReceiveMsgConnected and onReceiveMsgDisconnected hooks. prepareForSwipe and stopReaderThread
 * use the controller that openBluetoothReader creates, so that call has to come before them.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evnenix.airmag.CardData;
import com.evnenix.airmag.DeviceFactory;
import com.evnenix.airmag.MessagerController;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.readerutils.BluetoothCardUtils;
import com.evnenix.ipaygold.fedex.readerutils.MyBluetoothHandler;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.MyDialog;

public abstract class BaseBluetoothActivity extends BaseReaderActivity {

    ///////////////
    // Constants //
    ///////////////

    private static final String DEVICE_NAME = "iPay";
    /**
     * Log tag for every message this class writes.
     */
    private static final String TAG = "Base Bluetooth Activity";

    //////////////////////////
    // Member Variables    //
    //////////////////////////

    private MessagerController controller;

    ////////////////
    // Life Cycle //
    ////////////////

    @Override
    protected void _OnCreate(Bundle savedInstanceState) {
        // The base setup runs first, so reader type and status are in place before the receivers
        // are registered and the reader is opened.
        super._OnCreate(savedInstanceState);

        // Register for broadcasts when a device is connected and disconnected
        IntentFilter connectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disConnectRequestFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter disConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // The same receiver instance takes all three actions, so the single unregisterReceiver
        // call in _onDestroy removes all three registrations.
        registerReceiver(mReceiver, connectedFilter);
        registerReceiver(mReceiver, disConnectRequestFilter);
        registerReceiver(mReceiver, disConnectedFilter);

        if (getReaderType() == READER_TYPE.bluetooth) {
            openReader();
        }
    }

    @Override
    protected void _onDestroy() {
        unregisterReceiver(mReceiver);
        super._onDestroy();
        // Ends the whole app process after the base teardown, so nothing in the app keeps running
        // once this activity is destroyed.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    ///////////////////
    // Reader Ops    //
    ///////////////////

    @Override
    protected void openReader() {
        // Bluetooth readers are connected only through openBluetoothReader, so this override opens
        // the base reader for the other types only.
        if (getReaderType() != READER_TYPE.bluetooth) {
            super.openReader();
        }
    }

    @Override
    protected void stopReader() {
        if (getReaderType() != READER_TYPE.bluetooth) {
            super.stopReader();
        } else {
            // The controller stays null until openBluetoothReader has run, in which case stopping
            // a Bluetooth reader does nothing.
            if (controller != null) {
                controller.disconnect();
            }
        }
    }

    public void openBluetoothReader() {

        // Each call builds a new handler and a new controller and replaces the previous controller
        // reference.
        if (getReaderType() == READER_TYPE.bluetooth) {

            // Create Bluetooth handler
            MyBluetoothHandler bh = new MyBluetoothHandler(this);

            // Connect bluetooth reader
            controller = DeviceFactory.getController(DEVICE_NAME, bh);

            // connect is attempted only when the factory returned a controller for the device
            // name.
            if (controller != null) {
                controller.connect();
            }
        }
    }

    public void stopReaderThread() {
        controller.quit();
    }


    @Override
    public void cancelSwipe() {
        if (getReaderType() != READER_TYPE.bluetooth) {
            super.cancelSwipe();
        }
    }

    @Override
    public boolean prepareForSwipe() {

        if (getReaderType() != READER_TYPE.bluetooth) {
            return super.prepareForSwipe();
        } else {
            // A swipe is requested unless the status says disconnected. The status becomes
            // waiting-for-swipe and is broadcast, and the method returns true. In the disconnected
            // case it falls through and returns false.
            if (getReaderStatus() != READER_CALLBACKS.onReaderDisconnected) {
                Logger.log(TAG, "Bluetooth reader waiting for swipe");
                controller.getCardData();
                setReaderStatus(READER_CALLBACKS.onWaitingForSwipe);
                sendBroadCastReaderCallback(READER_CALLBACKS.onWaitingForSwipe);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean tryToRefresh() {

        if (getReaderType() != READER_TYPE.bluetooth) {
            return super.tryToRefresh();
        } else {
            // A Bluetooth reader is never refreshed here, so callers always get false.
            return false;
        }
    }

    //////////////////////////
    // MessagerHandler Hooks //
    //////////////////////////

    public void onReceiveMsgCardDataFailure() {
        // A failed read goes down the success path with an empty CardData, so the base handler
        // deals with a missing swipe in one place.
        onReceiveMsgCardData(new CardData()); // We didnt get a swipe.
    }


    // Card data has been successfully read from the device.
    public void onReceiveMsgCardData(CardData bt_cardData) {

        Logger.log(TAG, "onReceiveMsgCardData()");
        // Converts the Bluetooth card record into the audio-reader CardData type that the base
        // handler accepts.
        com.brilelio.audioic.CardData cardData = BluetoothCardUtils.setSwipeResult(bt_cardData);
        super.onReceiveMsgCardData(cardData);
    }

    // The device has been successfully connected.
    @Override
    public void onReceiveMsgConnected() {
        if (getReaderType() != READER_TYPE.bluetooth) {
            super.onReceiveMsgConnected();
        } else {
            Logger.log(TAG, "onReceiveMsgConnected()");
            // Clears any card held from before, so a new connection starts with no stale card
            // data.
            myCard.clear();
            setReaderStatus(READER_CALLBACKS.onReaderConnected);
            sendBroadCastReaderCallback(READER_CALLBACKS.onReaderConnected);
        }
    }

    // The device has been disconnected.
    @Override
    public void onReceiveMsgDisconnected() {

        if (getReaderType() != READER_TYPE.bluetooth) {
            super.onReceiveMsgDisconnected();
        } else {
            Logger.log(TAG, "onReceiveMsgDisconnected()");
            setReaderStatus(READER_CALLBACKS.onReaderDisconnected);
            sendBroadCastReaderCallback(READER_CALLBACKS.onReaderDisconnected);
        }
    }

    // The device has reported a connection timeout.
    @Override
    public void onReceiveMsgTimeout() {
        if (getReaderType() != READER_TYPE.bluetooth) {
            super.onReceiveMsgTimeout();
        } else {
            Logger.log(TAG, "onReceiveMsgTimeout()");
            myCard.clear();
            // On a timeout the controller thread is quit and listeners are told not to reconnect.
            stopReaderThread();
            setReaderStatus(READER_CALLBACKS.onReaderTimeout);
            sendBroadCastReaderCallback(READER_CALLBACKS.onReaderTimeout, "should_reconnect", false);
        }
    }

    @Override
    public void onReaderStartFailure() {
        if (getReaderType() != READER_TYPE.bluetooth) {
            super.onReaderStartFailure();
        } else {
            Logger.log(TAG, "onReaderStartFailure()");
            myCard.clear();
            // A start failure is reported with the same timeout status and the same flag, but the
            // controller is left running.
            setReaderStatus(READER_CALLBACKS.onReaderTimeout);
            sendBroadCastReaderCallback(READER_CALLBACKS.onReaderTimeout, "should_reconnect", false);
        }
    }

    // The device has reported its version.
    public void onDeviceGotVersion(String versionXML) {
        Logger.log(TAG, "onDeviceGotVersion(" + versionXML + ")");
    }

    //////////////////
    // Other        //
    //////////////////

    public void showBluetoothSettingDialog() {

        MyDialog.create(this, R.string.set_bluetooth, 0).setHeader(R.string.dialog_title_bluetooth_settings)
                .setMessage(R.string.dialog_msg_bluetooth_disconnected)
                .setOkCallback(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Returning true marks the OK press as handled after the system Bluetooth
                        // settings screen is opened.
                        Utilities.openBluetoothSettings(BaseBluetoothActivity.this);
                        return true;
                    }
                })
                .show();
    }


    ///////////////////////
    // Broadcast Handler //
    ///////////////////////

    /*
     * The BroadcastReceiver that listens for reader connection changes
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The device extra may be null; isOurDevice rejects null, so such broadcasts are
            // ignored.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (isOurDevice(device)) {
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    // Skipped when already connected, so a repeated ACL event does not clear the
                    // card or broadcast the connection twice.
                    if (getReaderStatus() != READER_CALLBACKS.onReaderConnected) {
                        onReceiveMsgConnected();
                    }
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    onReceiveMsgDisconnected();
                }
            }
        }
    };

    /**
     * With the name "iPay01", substring(0, 4) gives "iPay", which equals DEVICE_NAME, so the
     * device is accepted. "iPhone" gives "iPho" and is rejected. A three-letter name fails the
     * length test before substring is reached.
     */
    private boolean isOurDevice(BluetoothDevice deviceToCheck) {

        // A device may give no name. The length check keeps substring(0, 4) in range. The name
        // "miniDX4B" is also accepted.
        return deviceToCheck != null && deviceToCheck.getName() != null && deviceToCheck.getName().length() > 3 && (DEVICE_NAME.equals(deviceToCheck.getName().substring(0, 4)) || deviceToCheck.getName().equals("miniDX4B"));
    }

}
