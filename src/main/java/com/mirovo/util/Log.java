/*
 * Wraps debug, error and warning logging so each call reaches android.util.Log only when
 * BuildConfig.DEBUG is true; release builds log nothing.
 */
package com.mirovo.util;

import com.mirovo.ui.BuildConfig;

/**
 * android.util.Log that logs only in debug builds.
 */
public class Log {
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG)
			android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG)
			android.util.Log.e(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (BuildConfig.DEBUG)
			android.util.Log.w(tag, msg);
	}
}
