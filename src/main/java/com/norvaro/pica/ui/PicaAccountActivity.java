/*
 * Reads the account state in onResume rather than onCreate, so it is refreshed whenever the user
 * comes back from the verify, password or delete screens. Each button opens its own screen, and
 * only verify waits for a result.
 */
package com.norvaro.pica.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;

/**
 * The stored Pica account: its e-mail and whether it is verified, with verify, change password,
 * forgotten password and delete account.
 */
public class PicaAccountActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Request code for the verify screen's result.
	 */
	private static final int VERIFY = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pica_account_activity);
		setActionBarTitle(getString(R.string.pica_account));
		findViewById(R.id.btn_verify).setOnClickListener(this);
		findViewById(R.id.btn_change_pwd).setOnClickListener(this);
		findViewById(R.id.btn_forgot_pwd).setOnClickListener(this);
		findViewById(R.id.btn_delete_account).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String email = DatabaseUtils.getUserEmail(cr);
		((TextView) findViewById(R.id.txt_email)).setText(email == null ? "" : email);
		// Verified only when the stored email_logined value is exactly "yes"; a missing value
		// counts as not verified and keeps the verify button visible.
		boolean verified = "yes".equals(DatabaseUtils.getUserInfo(cr, "email_logined"));
		((TextView) findViewById(R.id.txt_state)).setText(verified ? R.string.email_verified : R.string.email_not_verified);
		findViewById(R.id.btn_verify).setVisibility(verified ? View.GONE : View.VISIBLE);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_verify:
			startActivityForResult(new Intent(this, PicaAccountVerifyActivity.class), VERIFY);
			break;
		case R.id.btn_change_pwd:
			startActivity(new Intent(this, PicaAccountPasswordActivity.class));
			break;
		case R.id.btn_forgot_pwd:
			// The stored e-mail is passed as "EMAIL" and may be null.
			startActivity(new Intent(this, PicaAccountPasswordForgotActivity.class).putExtra("EMAIL", DatabaseUtils.getUserEmail(cr)));
			break;
		case R.id.btn_delete_account:
			startActivity(new Intent(this, DeleteAccountActivity.class));
			break;
		}
	}

	/** "Change e-mail" on the verify screen goes to the e-mail entry screen. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, including a finished verification, keeps this screen, and onResume
		// then shows the new state.
		if (requestCode == VERIFY && resultCode == RESULT_OK && data != null && data.getBooleanExtra("CHANGE_EMAIL", false)) {
			startActivity(new Intent(this, PicaAccountLoginActivity.class));
			// This screen closes so that the e-mail entry screen takes its place.
			finish();
		}
	}
}
