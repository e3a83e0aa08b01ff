package com.norvaro.pica.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.ui.FirstActivity;
import com.norvaro.pica.ui.PasscodeActivity;

/**
 * The passcode lock: when the user comes back to the app (from the launcher, or once none of its
 * screens was showing) and a passcode is set, the first screen shown asks for it
 * (PasscodeActivity with CheckPasscode, and NeedBack so Back leaves the app).
 */
public class PasscodeLock implements Application.ActivityLifecycleCallbacks {
	private int mStarted;
	private boolean mReturning = true;
	private boolean mChangingConfig;

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (activity instanceof FirstActivity) {
			mReturning = true;
		}
	}

	public void onActivityStarted(Activity activity) {
		if (mStarted++ == 0 && !mChangingConfig) {
			mReturning = true;
		}
	}

	public void onActivityResumed(Activity activity) {
		if (activity instanceof PasscodeActivity) {
			mReturning = false;
		} else if (mReturning && !(activity instanceof FirstActivity)) {
			mReturning = false;
			if (mPref.getInt(GlobalConstrants.hasPasscode, 0) != 0) {
				activity.startActivity(new Intent(activity, PasscodeActivity.class)
						.putExtra("CheckPasscode", true).putExtra("NeedBack", true));
			}
		}
	}

	public void onActivityPaused(Activity activity) {
	}

	public void onActivityStopped(Activity activity) {
		mChangingConfig = activity.isChangingConfigurations();
		mStarted--;
	}

	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	public void onActivityDestroyed(Activity activity) {
	}
}
