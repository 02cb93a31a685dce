package com.zenbevio.unitysocial.a;

import android.util.Log;

/**
 * The SDK's log: b for debug, c for info, d for errors. Each takes a format and its arguments.
 */
public final class c
{
	private static final String TAG = "UnitySocial";

	private c()
	{
	}

	public static void b(String format, Object... args)
	{
		Log.d(TAG, format(format, args));
	}

	public static void c(String format, Object... args)
	{
		Log.i(TAG, format(format, args));
	}

	public static void d(String format, Object... args)
	{
		Log.e(TAG, format(format, args));
	}

	private static String format(String format, Object... args)
	{
		// A message without arguments is logged as it is, so a '%' in it is harmless.
		return args.length == 0 ? format : String.format(format, args);
	}
}
