/*
 * Callback that reports bytes transferred so far against the total size.
 */
package com.telvinex.android.myvolley.responses;

public interface ProgressListener {

    void onProgress(long transferredBytes, long totalSize);

}
