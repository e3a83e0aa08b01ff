/*
 * Opens the help web page and marks help as read: the app's latest help id is saved to
 * preferences, the stored count under "more"/"setting" is removed, and a widget-update broadcast
 * is sent. This happens in onCreate before the page loads, so help counts as read even if loading
 * fails.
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
 * The help page; opening it records the latest help id as seen and clears the help badge.
 */
public class HelpActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		setActionBarTitle(getString(R.string.help));

		mPref.putLong(GlobalConstrants.HELP_ID_KEY, mApp.last_help_id);
		Imps.Notifications.removeNotificationCount(cr, "more", "setting", 3);
		sendBroadcast(new Intent("broadcast_update_widget"));

		WebView webView = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(GlobalConstrants.HELP_PAGE_URL);
	}
}
