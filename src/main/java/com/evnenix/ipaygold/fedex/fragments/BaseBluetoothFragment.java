package com.evnenix.ipaygold.fedex.fragments;

import com.evnenix.ipaygold.fedex.activities.BaseBluetoothActivity;

/**
 * Base for fragments that use the bluetooth reader. The hosting activity
 * should be an instance of {@link BaseBluetoothActivity}
 */
public abstract class BaseBluetoothFragment extends BaseCardFragment {

    protected void connectBluetoothReader() {
        try {
            ((BaseBluetoothActivity) context).openBluetoothReader();
        } catch (ClassCastException e) {
        }
    }


    protected void showBluetoothSettingDialog() {
        try {
            ((BaseBluetoothActivity) context).showBluetoothSettingDialog();
        } catch (ClassCastException e) {
        }
    }

}
