/*
 * Thin static wrapper over android.util.Log that puts one fixed tag on every message and runs the
 * text through String.format.
 */
package com.zenbevio.unitysocial.log;

import android.util.Log;

/**
 * The SDK's log: debug, info and errors. Each takes a format and its arguments.
 */
public final class Logger
{
	private static final String TAG = "UnitySocial";

	private Logger()
	{
	}

	public static void debug(String format, Object... args)
	{
		Log.d(TAG, format(format, args));
	}

	public static void info(String format, Object... args)
	{
		Log.i(TAG, format(format, args));
	}

	public static void error(String format, Object... args)
	{
		Log.e(TAG, format(format, args));
	}

	/**
	 * With arguments present, a malformed format string throws IllegalFormatException out of the
	 * logging call itself.
	 */
	private static String format(String format, Object... args)
	{
		// A message without arguments is logged as it is, so a '%' in it is harmless.
		return args.length == 0 ? format : String.format(format, args);
	}
}
