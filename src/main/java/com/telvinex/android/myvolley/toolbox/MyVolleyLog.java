/*
 * Writes debug logs only when the app is debuggable. instantiate must run first. Until it does,
 * isDebuggable stays false and nothing is logged.
 */
package com.telvinex.android.myvolley.toolbox;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class MyVolleyLog {
	
	private static boolean isDebuggable;

	public static void instantiate(Context context){
		// True only when the FLAG_DEBUGGABLE bit is set in the application flags.
		isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

    public static void log(String tag, String msg){
    	if(isDebuggable) {
    		Log.d(tag, msg);
    	}
    }

}
