package com.garrador.utils;

import android.util.Log;

/**
 * Writes the SDK's log lines to android.util.Log.
 */
public class LogUtil {

	/**
	 * Passes straight through, with no level check or filtering.
	 */
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
