package com.norvaro.pica.util;

import android.util.Log;

/**
 * Error logging for remote-call failures.
 */
public class LogCleaner {

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
