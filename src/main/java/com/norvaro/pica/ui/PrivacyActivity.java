/*
 * Picks one of four page URLs from two choices. The "event" extra chooses event help or privacy,
 * and the stored locale chooses the "mn" or the English page, with no stored locale counting as
 * "mn".
 */
package com.norvaro.pica.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.global.GlobalConstrants;

/**
 * The privacy page in the app language ("mn" or English); with extra "event"="event" the student
 * event help page instead.
 */
public class PrivacyActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_activity);
		// Any locale other than "mn" gets the English page.
		boolean mn = mPref.getString(GlobalConstrants.LOCALE, "mn").equals("mn");
		String url;
		if ("event".equals(getIntent().getStringExtra("event"))) {
			setActionBarTitle(getString(R.string.help));
			url = mn ? GlobalConstrants.EVENTHELP_PAGE_URL_MN : GlobalConstrants.EVENTHELP_PAGE_URL_EN;
		} else {
			setActionBarTitle(getString(R.string.privacy));
			url = mn ? GlobalConstrants.PRIVACY_PAGE_URL_MN : GlobalConstrants.PRIVACY_PAGE_URL_EN;
		}
		WebView webView = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient keeps followed links inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}
}
