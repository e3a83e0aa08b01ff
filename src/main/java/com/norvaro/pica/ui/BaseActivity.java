package com.norvaro.pica.ui;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.norvaro.pica.app.ImApp;

/**
 * The base of the app's screens: the application, the action bar, the content resolver and the
 * resources, ready after onCreate.
 */
public class BaseActivity extends SherlockFragmentActivity {
	public ImApp mApp;
	public ActionBar actionbar;
	public ContentResolver cr;
	public Resources r;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (ImApp) getApplication();
		actionbar = getSupportActionBar();
		cr = getContentResolver();
		r = getResources();
	}

	public void setActionBarTitle(String title) {
		actionbar.setTitle(title);
	}
}
