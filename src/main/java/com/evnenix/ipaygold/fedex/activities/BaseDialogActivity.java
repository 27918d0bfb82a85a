package com.evnenix.ipaygold.fedex.activities;

import android.app.Activity;
import android.os.Bundle;

import com.evnenix.ipaygold.fedex.utils.Logger;

/**
 * Base Dialog Activity for our App
 */
public class BaseDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extends the plain Activity, so it shares only the screen-open logging with the other
        // base activities.
        super.onCreate(savedInstanceState);
        Logger.onScreenOpen(this.getClass()); //Log the opening of this screen
    }

}
