/*
 * A four-digit passcode keypad that runs in one of two modes. If the launching intent has a
 * "CheckPasscode" extra, it checks the entry against the stored code and finishes with RESULT_OK
 * on a match; otherwise it asks for a new code twice and stores it. onClick maps each button to
 * addKey. addKey builds the entry in sPass, masks one slot per digit and calls onPressedOk once
 * four digits are in. clearPasscode resets the entry between rounds.
 */
package com.norvaro.pica.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.global.GlobalFunc;

public class PasscodeActivity extends Activity implements
		View.OnClickListener {
	/**
	 * The first entry while setting a code; empty means the first round has not been entered yet.
	 */
	private String sFirstPass;
	private String sPass;
	private TextView txtMsg;
	private TextView[] password;
	/**
	 * Number of digits entered, 0 to 4; it always equals sPass.length() and is the next slot to
	 * mask.
	 */
	private int pos;
	private boolean bCheck;
	private boolean needBack = false;
	private String savedPass = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode_layout);

		Intent it = getIntent();
		if (it.hasExtra("CheckPasscode")) {
			bCheck = true;
			// Read once here, so a code saved while this screen is open is not seen until it is
			// recreated.
			savedPass = mPref.getString("Passcode", "");
		} else
			bCheck = false;

		if (it.hasExtra("NeedBack"))
			needBack = it.getBooleanExtra("NeedBack", false);

		txtMsg = (TextView) findViewById(R.id.txt_msg);
		findViewById(R.id.txt1).setOnClickListener(this);
		findViewById(R.id.txt2).setOnClickListener(this);
		findViewById(R.id.txt3).setOnClickListener(this);
		findViewById(R.id.txt4).setOnClickListener(this);
		findViewById(R.id.txt5).setOnClickListener(this);
		findViewById(R.id.txt6).setOnClickListener(this);
		findViewById(R.id.txt7).setOnClickListener(this);
		findViewById(R.id.txt8).setOnClickListener(this);
		findViewById(R.id.txt9).setOnClickListener(this);
		findViewById(R.id.txt0).setOnClickListener(this);
		findViewById(R.id.txtOK).setOnClickListener(this);
		findViewById(R.id.img_back).setOnClickListener(this);

		password = new TextView[4];
		password[0] = (TextView) findViewById(R.id.pass1);
		password[1] = (TextView) findViewById(R.id.pass2);
		password[2] = (TextView) findViewById(R.id.pass3);
		password[3] = (TextView) findViewById(R.id.pass4);

		sFirstPass = "";
		// Must run after the password slots are looked up, since it clears each of them.
		clearPasscode();
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()) {
			case R.id.txt1:
				addKey("1");
				break;
			case R.id.txt2:
				addKey("2");
				break;
			case R.id.txt3:
				addKey("3");
				break;
			case R.id.txt4:
				addKey("4");
				break;
			case R.id.txt5:
				addKey("5");
				break;
			case R.id.txt6:
				addKey("6");
				break;
			case R.id.txt7:
				addKey("7");
				break;
			case R.id.txt8:
				addKey("8");
				break;
			case R.id.txt9:
				addKey("9");
				break;
			case R.id.txt0:
				addKey("0");
				break;
			case R.id.txtOK:
				addKey("OK");
				break;
			case R.id.img_back:
				addKey("back");
				break;
		}
	}

	private void clearPasscode() {
		sPass = "";
		pos = 0;

		for (int i = 0; i < 4; i++)
			password[i].setText("");
	}

	private void onPressedOk() {
		if (bCheck) {
			// A failed check clears the entry but stays in check mode, so the user can retry.
			if (savedPass.equals(sPass)) {
				setResult(RESULT_OK);
				finish();
			} else {
				txtMsg.setText(getResources().getString(R.string.start_over));
				clearPasscode();
			}
		} else {
			// Example: entering 1234 stores "1234" here; entering 1234 again saves it, while 1235
			// resets this to empty so the next entry counts as a first entry again.
			if (sFirstPass.equals("")) {
				sFirstPass = sPass;
				txtMsg.setText(getResources().getString(R.string.reenter_passcode));
				clearPasscode();
			} else if(sFirstPass.equals(sPass)) {
				mPref.putInt("HasPasscode", 1);
				mPref.putString("Passcode", sPass);
				GlobalFunc.showToast(this, R.string.passcode_saved, false);
				finish();
			} else {
				txtMsg.setText(getResources().getString(R.string.start_over));
				sFirstPass = "";
				clearPasscode();
			}
		}
	}

	private void addKey(String key) {
		if (key.equals("OK")) {
			if (pos == 4)
				onPressedOk();
			else
				GlobalFunc.showToast(this, R.string.input_code, false);
		} else if (key.equals("back")) {
			if (pos != 0) {
				// Example: with pos 3 and "123", this gives "12", and slot 2 is blanked after pos
				// drops to 2.
				sPass = sPass.substring(0, pos - 1);
				pos--;
				password[pos].setText("");
			}
		} else {
			// Digits past the fourth are ignored.
			if (pos < 4) {
				sPass = sPass + key;
				password[pos].setText("*");
				pos++;
				if (pos == 4) {
					// Posting defers onPressedOk until the current click callback has returned,
					// instead of running it inside addKey.
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							onPressedOk();
						}
					});
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// With "NeedBack", Back sends the whole task to the background instead of finishing this
		// screen.
		if (needBack)
			moveTaskToBack(true);
		else
			super.onBackPressed();
	}
}
