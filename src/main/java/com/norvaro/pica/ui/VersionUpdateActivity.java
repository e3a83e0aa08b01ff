/*
 * onCreate compares the installed version code with the one the app got from the server, and hides
 * Update when nothing newer is known or there is no APK URL. The same button starts FtpService
 * with the URL, and once a path has arrived it opens the package installer instead. Progress comes
 * back only as broadcasts on APK_DOWNLOAD_ACTION, which mReceiver turns into bar, percent text and
 * button state. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.norvaro.pica.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.service.FtpService;

import java.io.File;

/**
 * The installed version against the latest one the server named; Update downloads the APK
 * (extra "app_url", else ImApp.apkUrl) through FtpService, shows its progress and then offers the
 * installer.
 */
public class VersionUpdateActivity extends BaseActivity {
	/**
	 * Download source; when null or empty, Update is hidden.
	 */
	private String mApkUrl;
	/**
	 * Set by the success broadcast; once it is non-null the button installs instead of
	 * downloading.
	 */
	private String mApkPath;
	private Button mBtnUpdate;
	private ProgressBar mProgressBar;
	private TextView mTxtProgress;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "msg" extra tells which of three kinds the broadcast is; any other value is
			// ignored.
			String msg = intent.getStringExtra("msg");
			if (GlobalConstrants.APK_DOWNLOAD_PROGRESS.equals(msg)) {
				String[] content = intent.getStringArrayExtra("content");
				// A progress broadcast carries its percent as the first string of the "content"
				// array, so {"42"} shows 42%.
				int percent = Integer.parseInt(content[0]);
				mProgressBar.setProgress(percent);
				mTxtProgress.setText(percent + "%");
			} else if (GlobalConstrants.APK_DOWNLOAD_SUCCESSED.equals(msg)) {
				// On success "content" is a single string, the path of the downloaded file.
				mApkPath = intent.getStringExtra("content");
				mProgressBar.setProgress(100);
				mTxtProgress.setText("100%");
				mBtnUpdate.setText(R.string.install);
				mBtnUpdate.setEnabled(true);
			} else if (GlobalConstrants.APK_DOWNLOAD_FAILED.equals(msg)) {
				// mApkPath stays null, so the re-enabled button downloads again.
				mProgressBar.setVisibility(View.GONE);
				mTxtProgress.setVisibility(View.GONE);
				mBtnUpdate.setEnabled(true);
				GlobalFunc.showToast(VersionUpdateActivity.this, R.string.download_failed, false);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_update_activity);
		setActionBarTitle(getString(R.string.version));

		mApkUrl = getIntent().getStringExtra("app_url");
		if (mApkUrl == null) {
			mApkUrl = ImApp.getInstance().apkUrl;
		}
		mBtnUpdate = (Button) findViewById(R.id.btn_update);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mTxtProgress = (TextView) findViewById(R.id.txt_progress);

		String currentName = "";
		int currentCode = 0;
		// If the package info can't be read, version "" and code 0 are shown and compared.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			currentName = pInfo.versionName;
			currentCode = pInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.txt_current_version)).setText(getString(R.string.current_version, currentName, currentCode));

		TextView txtLatest = (TextView) findViewById(R.id.txt_latest_version);
		int latestCode = 0;
		// Without both server values the latest-version text stays as the layout has it.
		if (mApp.versionName != null && mApp.versionCode != null) {
			txtLatest.setText(getString(R.string.latest_version, mApp.versionName, mApp.versionCode));
			try {
				latestCode = Integer.parseInt(mApp.versionCode);
			} catch (NumberFormatException e) {
				// A server code that can't be parsed counts as 0, which is up to date against any
				// installed code of 0 or more.
				latestCode = 0;
			}
		}
		// With server code "120" and installed 118, 120 <= 118 is false, so Update shows; server
		// 118 and installed 118 counts as up to date. A null server code is never up to date.
		boolean upToDate = mApp.versionCode != null && latestCode <= currentCode;
		if (upToDate) {
			txtLatest.setText(R.string.latest_version_installed);
		}
		// A missing server code alone doesn't hide the button; only an up-to-date version or an
		// empty URL does.
		if (upToDate || mApkUrl == null || mApkUrl.length() == 0) {
			mBtnUpdate.setVisibility(View.GONE);
		}

		mBtnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mApkPath != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(mApkPath)), "application/vnd.android.package-archive");
					startActivity(intent);
					return;
				}
				// Disabled during the download so a second click can't start another; the success
				// and failure broadcasts enable it again.
				mBtnUpdate.setEnabled(false);
				mProgressBar.setProgress(0);
				mProgressBar.setVisibility(View.VISIBLE);
				mTxtProgress.setText("0%");
				mTxtProgress.setVisibility(View.VISIBLE);
				startService(new Intent(VersionUpdateActivity.this, FtpService.class).putExtra("app_url", mApkUrl));
			}
		});
		// Registered after the views are found, because the receiver writes to them.
		registerReceiver(mReceiver, new IntentFilter(GlobalConstrants.APK_DOWNLOAD_ACTION));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
}
