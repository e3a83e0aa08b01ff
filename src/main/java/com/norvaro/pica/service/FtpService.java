package com.norvaro.pica.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Downloads the app's new APK (extra "app_url") through ApkDownloadHttpHandler, which broadcasts
 * the progress and the result; stops itself when the download ends.
 */
public class FtpService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		String apkUrl = intent == null ? null : intent.getStringExtra("app_url");
		if (apkUrl == null || apkUrl.length() == 0) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new AsyncHttpClient().get(apkUrl, new ApkDownloadHttpHandler(this, apkUrl) {
			@Override
			public void onFinish() {
				super.onFinish();
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
