package com.telvinex.android.myvolley.toolbox;

import android.os.Build;

public class Utilities {

    /**
     * @param api integer representing android API version
     * @return true if this device runs API >= <code>api</code>
     */
    public static boolean isNewAPI(int api) {
        // For example, isNewAPI(19) is true on API 19 and on every later level.
        return Build.VERSION.SDK_INT >= api;
    }
}
