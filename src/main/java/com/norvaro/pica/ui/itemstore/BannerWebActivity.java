/*
 * Loads the URL the caller passes as "web_url" into a WebView and shows "title" in the action bar,
 * or an empty title when there is none.
 */
package com.norvaro.pica.ui.itemstore;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvaro.pica.R;
import com.norvaro.pica.ui.BaseActivity;

/**
 * The web page of an item store banner (extras "web_url" and "title").
 */
public class BannerWebActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.banner_web_activity);
		String title = getIntent().getStringExtra("title");
		setActionBarTitle(title == null ? "" : title);

		WebView webView = (WebView) findViewById(R.id.webView);
		// A plain WebViewClient keeps followed links inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("web_url"));
	}
}
