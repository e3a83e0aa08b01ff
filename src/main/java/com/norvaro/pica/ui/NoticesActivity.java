/*
 * Opens the notices web page and marks notices as read: the app's latest notice id is saved to
 * preferences, the stored count under "more"/"notices" is removed, and a widget-update broadcast
 * is sent. All of this runs before the page loads, so notices count as read even if loading fails.
 */
package com.norvaro.pica.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;

/**
 * The notices page; opening it records the latest notice id as seen and clears the notices badge.
 */
public class NoticesActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notices_activity);
		setActionBarTitle(getString(R.string.more_notices_btn_text));

		mPref.putLong(GlobalConstrants.NOTICES_ID_KEY, mApp.last_notices_id);
		Imps.Notifications.removeNotificationCount(cr, "more", "notices", 0);
		sendBroadcast(new Intent("broadcast_update_widget"));

		WebView webView = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient keeps followed links inside this WebView rather than opening a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(GlobalConstrants.NOTICES_URL);
	}
}
