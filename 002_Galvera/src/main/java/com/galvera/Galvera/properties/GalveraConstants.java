/*
 * Reads settings from JVM system properties and hands out Handlers bound to the main looper.
 */
package com.galvera.Galvera.properties;

import android.os.Handler;
import android.os.Looper;

public class GalveraConstants {

	/**
	 * Settings such as kGalveraAPIURLKey, the server's base URL, come from the JVM system
	 * property of the same name; an unset key gives null.
	 */
	public static String getKey(String key) {
		return System.getProperty(key);
	}

	public static Handler getHandlerForMainThread() {
		// Returns a new Handler on each call; anything posted to it runs on the main thread.
		return new Handler(Looper.getMainLooper());
	}
}
