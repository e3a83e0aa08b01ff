/*
 * Static wrappers that pass each call straight to android.util.Log at debug, info, warn or error
 * level, some with a Throwable.
 */
package com.norvaro.pica.app;

import android.util.Log;

/**
 * Log facade of the app.
 */
public class DebugConfig {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable e) {
		Log.d(tag, msg, e);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Log.e with a Throwable also logs its stack trace after the message.
	 */
	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
