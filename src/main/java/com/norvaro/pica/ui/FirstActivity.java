package com.norvaro.pica.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.global.GlobalConstrants;

/**
 * The launcher: opens the screen of the saved registration step (STEP_PHONE..STEP_MAIN). A file
 * shared from another app (ACTION_SEND, EXTRA_STREAM) goes on to the main screen as the extras
 * share_file_path and share_file_type, once the user is registered.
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
		Intent next = new Intent().setClassName(this, getPackageName() + ".ui." + STEP_SCREENS[step]);
		Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		if (step == GlobalConstrants.STEP_MAIN && stream != null) {
			next.putExtra("share_file_path", ChatRoomActivity.photoPath(getContentResolver(), stream));
			next.putExtra("share_file_type", getIntent().getType());
		}
		startActivity(next);
		finish();
	}
}
