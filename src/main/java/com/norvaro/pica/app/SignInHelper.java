/*
 * Signs an account in and reports the result. The constructor may start a sign-in for the kept
 * account. signIn first stores the password in the account row, then creates the connection and
 * logs in on a new thread, and posts the state to the listener through runOnUiThread. stop clears
 * the listener, so results that arrive later are dropped.
 */
package com.norvaro.pica.app;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.plugin.xmpp.XmppConnection;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;

/**
 * Signs an account in off the UI thread and reports the connection state (2 logged in,
 * 0 failed) to its listener on the UI thread.
 */
public class SignInHelper {

	public interface SignInListener {
		void connectedToService();

		void stateChanged(int state, long accountId);
	}

	private final Activity mActivity;
	private SignInListener mListener;

	/** Once registration is done, signs the kept account in again if it is not signed in. */
	public SignInHelper(Activity activity) {
		mActivity = activity;
		// The constructor only signs in when the stored step is STEP_MAIN and the app is not
		// already logged in; a missing step reads as -1 and skips it.
		if (mPref.getInt(GlobalConstrants.store_step, -1) != GlobalConstrants.STEP_MAIN
				|| ((ImApp) activity.getApplication()).isServerLogined()) {
			return;
		}
		Cursor c = activity.getContentResolver().query(Imps.Account.CONTENT_URI, new String[] {"_id", "provider", "pw"},
				"active=1 AND keep_signed_in=1", null, null);
		if (c.moveToFirst()) {
			// Column indexes follow the projection (0 _id, 1 provider, 2 pw); only the first
			// matching row is signed in.
			signIn(c.getString(2), c.getLong(1), c.getLong(0), true);
		}
		c.close();
	}

	/**
	 * When the constructor runs on the UI thread, a listener set right after it still gets that
	 * sign-in's result, because the result is posted to the UI thread.
	 */
	public void setSignInListener(SignInListener listener) {
		mListener = listener;
	}

	/** Marks the account as the active one of its provider. */
	public void activateAccount(long providerId, long accountId) {
		ContentValues values = new ContentValues();
		values.put("active", 0);
		mActivity.getContentResolver().update(Imps.Account.CONTENT_URI, values, "provider=?",
				new String[] {String.valueOf(providerId)});
		// The order matters: the provider's accounts are cleared first, so marking this one
		// afterwards is not undone.
		values.put("active", 1);
		mActivity.getContentResolver().update(
				Uri.withAppendedPath(Imps.Account.CONTENT_URI, String.valueOf(accountId)), values, null, null);
	}

	public void signIn(final String password, final long providerId, final long accountId, boolean isActive) {
		ContentValues values = new ContentValues();
		values.put("pw", password);
		mActivity.getContentResolver().update(
				Uri.withAppendedPath(Imps.Account.CONTENT_URI, String.valueOf(accountId)), values, null, null);
		final ImApp app = (ImApp) mActivity.getApplication();
		new Thread() {
			public void run() {
				// State stays 0 (failed) when creating the connection or logging in throws.
				int state = 0;
				try {
					IImConnection conn = app.createConnection(providerId, accountId);
					((XmppConnection) conn).login();
					state = conn.getState();
				} catch (Exception e) {
					DebugConfig.error("SignInHelper", "signIn: " + e);
				}
				final int result = state;
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						// The listener may be null after stop() or before one is set, and then the
						// result is dropped.
						if (mListener != null) {
							mListener.stateChanged(result, accountId);
						}
					}
				});
			}
		}.start();
	}

	public void stop() {
		mListener = null;
	}
}
