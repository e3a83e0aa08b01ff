package com.norvaro.pica.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;

import com.norvaro.pica.R;

/**
 * A UI-thread handler bound to an activity that can show a service error alert from any thread.
 */
public class SimpleAlertHandler extends Handler {
	private final Activity mActivity;

	public SimpleAlertHandler(Activity activity) {
		super(activity.getMainLooper());
		mActivity = activity;
	}

	public void showServiceErrorAlert(final String msg) {
		post(new Runnable() {
			public void run() {
				if (mActivity.isFinishing()) {
					return;
				}
				new AlertDialog.Builder(mActivity)
						.setTitle(R.string.service_error)
						.setMessage(msg)
						.setPositiveButton(R.string.ok, null)
						.show();
			}
		});
	}
}
