package com.norvaro.pica.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.global.GlobalConstrants;

/**
 * The launcher: opens the screen of the saved registration step (STEP_PHONE..STEP_MAIN).
 */
public class FirstActivity extends Activity {
	private static final String[] STEP_SCREENS = {"PicaTalkRegisterActivity", "VerifyActivity",
			"CreateProfileActivity", "PicaAccountLoginActivity", "MainTabNavigationActivity"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int step = mPref.getInt(GlobalConstrants.store_step, GlobalConstrants.STEP_PHONE);
		if (step < GlobalConstrants.STEP_PHONE || step > GlobalConstrants.STEP_MAIN) {
			step = GlobalConstrants.STEP_PHONE;
		}
		startActivity(new Intent().setClassName(this, getPackageName() + ".ui." + STEP_SCREENS[step]));
		finish();
	}
}
