/*
 * Registration state lives in the stored store_step. onCreate moves any step below STEP_MAIN to
 * STEP_ACCOUNT, and done() moves STEP_ACCOUNT to STEP_MAIN before opening FirstActivity, so the
 * main screen follows only during registration. Next checks the e-mail, the server login and the
 * send request in that order, then saves the e-mail to the local user info and waits for the
 * verify screen. A verify result without CHANGE_EMAIL leads to done(); with CHANGE_EMAIL the
 * screen stays so another address can be entered.
 */
package com.norvaro.pica.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs the phone's user in to a Pica account by e-mail: the e-mail is kept and verified with the
 * code the server mails (PicaAccountVerifyActivity). As registration step STEP_ACCOUNT (after a
 * take-over) it then goes on to the main screen; "later" skips the account.
 */
public class PicaAccountLoginActivity extends BaseActivity {
	private static final int VERIFY = 1;

	private EditText mEditEmail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pica_account_login);
		setActionBarTitle(getString(R.string.pica_account));
		mEditEmail = (EditText) findViewById(R.id.txt_email);
		// A missing step (-1) also counts as registering.
		final boolean registering = mPref.getInt(GlobalConstrants.store_step, -1) < GlobalConstrants.STEP_MAIN;
		if (registering) {
			mPref.putInt(GlobalConstrants.store_step, GlobalConstrants.STEP_ACCOUNT);
		}
		View later = findViewById(R.id.btn_later);
		// Skipping is offered only during registration.
		later.setVisibility(registering ? View.VISIBLE : View.GONE);
		later.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				done();
			}
		});
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String email = mEditEmail.getText().toString().trim();
				if (!GlobalFunc.isValidEmail(email)) {
					GlobalFunc.showToast(PicaAccountLoginActivity.this, R.string.invalid_email_content, false);
					return;
				}
				// Without a server login no code can be requested.
				if (!mApp.isServerLogined()) {
					GlobalFunc.showToast(PicaAccountLoginActivity.this, R.string.network_error, false);
					return;
				}
				if (!sendCode(email)) {
					GlobalFunc.showToast(PicaAccountLoginActivity.this, R.string.alert_operation_failed, false);
					return;
				}
				// The e-mail is stored only after the send request succeeded, so a failed attempt
				// leaves the stored e-mail unchanged.
				Map<String, String> info = new HashMap<String, String>();
				info.put("email", email);
				DatabaseUtils.insertOrUpdateUserInfo(cr, info);
				startActivityForResult(new Intent(PicaAccountLoginActivity.this, PicaAccountVerifyActivity.class), VERIFY);
			}
		});
	}

	/** Asks the server to mail the confirmation code that PicaAccountVerifyActivity takes. */
	private boolean sendCode(String email) {
		// The fields go out as a flattened string array through the find-friend manager's query
		// call, and the reply comes back the same way and is turned back into a map.
		Map<String, String> inParams = new HashMap<String, String>();
		inParams.put("class", "picaaccount");
		inParams.put("cmd", "pica_email_send");
		inParams.put("email", email);
		// The language falls back to "mn" when no locale is stored.
		inParams.put("lang", mPref.getString(GlobalConstrants.LOCALE, "mn"));
		inParams.put("resource", "yes");
		try {
			// Any exception, including a missing connection, counts as failure and is logged.
			IImConnection conn = mApp.getConnection(mPref.getLong(GlobalConstrants.store_picaProviderId, -1));
			Map<String, String> outParams = GlobalFunc.stringArrayToMap(
					conn.getFindFriendManager().setQueryForResult(GlobalFunc.mapToStringArray(inParams)));
			// Only a reply whose "result" is exactly "ok" counts as sent.
			return outParams != null && "ok".equals(outParams.get("result"));
		} catch (Exception e) {
			DebugConfig.error("PicaAccountLoginActivity", "pica_email_send", e);
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VERIFY && resultCode == RESULT_OK
				&& (data == null || !data.getBooleanExtra("CHANGE_EMAIL", false))) {
			done();
		}
	}

	/** Leaves the screen; during registration the main screen follows. */
	private void done() {
		// Outside registration, or after done() has already run, the step is not STEP_ACCOUNT and
		// the screen only closes.
		if (mPref.getInt(GlobalConstrants.store_step, -1) == GlobalConstrants.STEP_ACCOUNT) {
			mPref.putInt(GlobalConstrants.store_step, GlobalConstrants.STEP_MAIN);
			startActivity(new Intent(this, FirstActivity.class));
		}
		finish();
	}
}
