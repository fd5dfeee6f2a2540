package com.velvalia.app02hd;

import android.util.Log;

/**
 * Log lines of the camera code, written to the Android log.
 */
public class DebugLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
