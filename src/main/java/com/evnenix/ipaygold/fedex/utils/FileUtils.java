package com.evnenix.ipaygold.fedex.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files handed to other apps (ACTION_SEND). They go to the app's external cache dir, so the
 * receiving app can read them through a file:// Uri.
 */
public class FileUtils {

	/**
	 * Writes <code>baseName.extension</code> (replacing any older file of that name).
	 *
	 * @return the file's Uri, or null if external storage is unavailable or the write fails
	 */
	public static Uri saveFileToCache(Context context, String baseName, String extension, byte[] data) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			return null;
		}
		File file = new File(dir, baseName + "." + extension);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return Uri.fromFile(file);
	}

	/**
	 * @return true if the file of a Uri from saveFileToCache was deleted
	 */
	public static boolean removeCachedFile(Context context, Uri uri) {
		return new File(uri.getPath()).delete();
	}
}
