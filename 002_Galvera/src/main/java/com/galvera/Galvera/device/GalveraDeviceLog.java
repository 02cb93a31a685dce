/*
 * Static wrappers that send messages to Android's Log at four levels under one fixed tag.
 */
package com.galvera.Galvera.device;

import android.util.Log;

/**
 * The SDK's log, under the tag "Galvera".
 */
public class GalveraDeviceLog {
	private static final String TAG = "Galvera";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void warning(String message) {
		Log.w(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	/**
	 * Logs the name of the method that calls it.
	 */
	public static void entered() {
		// Reads a fixed frame of the current thread's stack as the caller and logs that frame's
		// class and method name at debug level.
		StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
		Log.d(TAG, "Entered " + caller.getClassName() + "." + caller.getMethodName());
	}
}
