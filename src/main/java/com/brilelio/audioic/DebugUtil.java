/*
 * Writes debug output under a fixed external-storage directory. logError and logDebug send a
 * message to logcat and then to log, which appends a timestamped, tag-separated line to a debugLog
 * file there. logSource dumps raw bytes to a named file in the same place. I/O failures inside
 * each write are caught and reported rather than thrown.
 */
package com.brilelio.audioic;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DebugUtil {
    
    public static final String TAG = DebugUtil.class.getSimpleName();
    public static final String DEBUG_PATH = "/sdcard/defuton";
    public static final boolean DEBUG = true;

    public static void logSource(byte[] source, String fileName) {
        File file = new File(DEBUG_PATH);
        if (!file.exists()) {
            // mkdir creates only the last directory and its result is not checked; a failure
            // surfaces as an exception from the stream below.
            file.mkdir();
        }
        
        try {
            // fileName is appended to DEBUG_PATH with no separator, so it needs its own leading
            // slash.
            OutputStream out = new FileOutputStream(DEBUG_PATH + fileName);
            try {
                out.write(source, 0, source.length);
            } finally {
                out.close();
            }
            
        } catch (Exception e) {
            log(TAG, e.getMessage());
        }
    }
 
    public static void logError(String TAG, String message) {
        // A null message becomes the text "null" before it reaches logcat and the file.
        if (message == null) {
            message = "null";
        }
        Log.e(TAG, message);
        log(TAG, message);
    }

    public static void logDebug(String TAG, String message) {
        if (message == null) {
            message = "null";
        }
        Log.d(TAG, message);
        log(TAG, message);
    }
    
    public static void log(String tag, String message) {
        File file = new File(DEBUG_PATH);
        if (!file.exists()) {
            file.mkdir();
        }
        
        try {
            StringBuilder sb = new StringBuilder();
            String date = new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date());
            sb.append(date).append("  |  ");
            sb.append(tag).append("  |  ");
            sb.append(message).append("\n");
            byte[] msg = sb.toString().getBytes();
            // Opened in append mode, so lines accumulate across calls.
            OutputStream out = new FileOutputStream(DEBUG_PATH + "/debugLog", true);
            try {
                out.write(msg, 0, msg.length);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(tag, e.getMessage());
        }
    }
}
