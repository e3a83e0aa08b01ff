package com.norvaro.pica.app;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

/**
 * Static UI helpers: status bar height, UI-thread posting and dp conversion.
 */
public class AndroidUtility {

	/** Set by the screens that read it from the system dimension "status_bar_height". */
	public static int statusBarHeight = 0;

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public static void RunOnUIThread(Runnable runnable) {
		sHandler.post(runnable);
	}

	public static void RunOnUIThread(Runnable runnable, long delayMillis) {
		sHandler.postDelayed(runnable, delayMillis);
	}

	/** dp to pixels, rounded up. */
	public static int dp(float value) {
		return (int) Math.ceil(Resources.getSystem().getDisplayMetrics().density * value);
	}
}
