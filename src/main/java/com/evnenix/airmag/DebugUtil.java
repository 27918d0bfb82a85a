package com.evnenix.airmag;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * the util used for logging,mostly for checking when a exception occur.
 * 
 * default file path is {@link #DEBUG_PATH} with the name 'defuton'.
 * 
 */
public class DebugUtil {

	public static final boolean DEBUG = false;
	public static final String TAG = DebugUtil.class.getSimpleName();
	public static final String DEBUG_PATH = "/sdcard/defuton";

	/**
	 * 把字节源保存到本地. Writes nothing unless {@link #DEBUG} is set.
	 * 
	 * @param source
	 *            字节源
	 * @param filename
	 *            保存的文件名称
	 */
	public static void logSource(byte[] source, String filename) {
		if (!DEBUG) {
			return;
		}
		File path = new File(DEBUG_PATH);
		if (!path.exists()) {
			path.mkdir();
		}
		OutputStream output = null;
		try {
			// filename is appended with no separator, so it needs a leading "/".
			output = new FileOutputStream(DEBUG_PATH + filename);
			try {
				output.write(source, 0, source.length);
			} finally {
				output.close();
			}
		} catch (Exception ex) {
			log(TAG, ex.getMessage());
		}
	}

	/**
	 * 只显示Error信息
	 * 
	 * @param tag
	 * @param message
	 */
	public static void logError(String tag, String message) {
		// A null message is shown as "null" because Log rejects null text.
		Log.e(tag, message == null ? "null" : message);
		log(tag, message);
	}

	/**
	 * 显示并log空对象、正常信息
	 * 
	 * @param tag
	 * @param message
	 */
	public static void logDebug(String tag, String message) {
		Log.d(tag, message == null ? "null" : message);
		log(tag, message);
	}

	/**
	 * 本地存储信息,目录为defuton,文件名为debugLog
	 * 
	 * @param tag
	 * @param message
	 */
	public static void log(String tag, String message) {
		// 检测目录存在，不存在则创建
		File path = new File(DEBUG_PATH);
		// mkdir creates only the last directory, not missing parents.
		if (!path.exists()) {
			path.mkdir();
		}

		try {
			// 写入准备
			StringBuilder contentBuilder = new StringBuilder();
			contentBuilder.append(
					new SimpleDateFormat("MM-dd HH:mm:ss")
							.format(new Date())).append("  |  ");
			contentBuilder.append(tag).append("  |  ");
			contentBuilder.append(message).append("\n");// \n表示换行
			byte[] content = contentBuilder.toString().getBytes();

			// 写入文件
			OutputStream output = new FileOutputStream(DEBUG_PATH + "/debugLog",
					true); // 打开之
			try {
				output.write(content, 0, content.length);
			} finally {
				output.close(); // 关闭之
			}
		} catch (Exception ex) {
			Log.e(tag, ex.getMessage()); // 显示异常信息
		}

	}
}
