package com.norvaro.pica.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.BitmapUtil;
import com.norvaro.pica.util.PicaApiUtility;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Registration step STEP_CREATE_PROFILE: the user's nickname and photo, saved to the profile
 * server, then the main screen. A returning user ("rejoin") finds the restored profile filled in.
 */
public class CreateProfileActivity extends BaseActivity {
	private static final int PICK_PHOTO = 1;

	private EditText mEditNickname;
	private ImageView mImgPhoto;
	private boolean mPhotoChanged;
	private MainProgress mProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_profile);
		setActionBarTitle(getString(R.string.create_profile));
		mPref.putInt(GlobalConstrants.store_step, GlobalConstrants.STEP_CREATE_PROFILE);
		mProgress = new MainProgress(this);

		mEditNickname = (EditText) findViewById(R.id.edit_nickname);
		mImgPhoto = (ImageView) findViewById(R.id.img_photo);
		if (mPref.getInt("rejoin", 0) == 1) {
			mEditNickname.setText(DatabaseUtils.getUserInfo(cr, "nickname"));
		}
		Bitmap photo = BitmapFactory.decodeFile(GlobalConstrants.USER_PHOTO_PATH);
		if (photo != null) {
			mImgPhoto.setImageBitmap(photo);
		}
		mImgPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, PICK_PHOTO);
			}
		});
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String nickname = mEditNickname.getText().toString().trim();
				if (nickname.length() == 0) {
					GlobalFunc.showToast(CreateProfileActivity.this, R.string.input_nickname, false);
					return;
				}
				saveProfile(nickname);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			Bitmap photo;
			try {
				photo = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			if (photo.getWidth() > GlobalConstrants.IMAGE_SIZE || photo.getHeight() > GlobalConstrants.IMAGE_SIZE) {
				float scale = (float) GlobalConstrants.IMAGE_SIZE / Math.max(photo.getWidth(), photo.getHeight());
				photo = Bitmap.createScaledBitmap(photo, (int) (photo.getWidth() * scale), (int) (photo.getHeight() * scale), true);
			}
			if (BitmapUtil.writeBmpToFile(photo, GlobalConstrants.USER_PHOTO_PATH)) {
				mImgPhoto.setImageBitmap(photo);
				mPhotoChanged = true;
			}
		} catch (Exception e) {
			GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
		}
	}

	/** Uploads a new photo first, then writes the profile; the main screen follows on success. */
	private void saveProfile(final String nickname) {
		mProgress.show();
		if (!mPhotoChanged) {
			updateProfile(nickname);
			return;
		}
		int res = PicaApiUtility.uploadPhoto(GlobalConstrants.USER_PHOTO_PATH, GlobalConstrants.USER_PHOTO_PATH,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						updateProfile(nickname);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						failed();
					}
				});
		if (res != 0) {
			failed();
		}
	}

	private void updateProfile(final String nickname) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				String hash = DatabaseUtils.getUserInfo(cr, "hash");
				if (mPhotoChanged) {
					hash = BitmapUtil.hashFile(GlobalConstrants.USER_PHOTO_PATH);
				}
				int res = PicaApiUtility.updateMyProfile(nickname, value("region"), value("gender"), value("publicid"),
						value("status"), hash == null ? "" : hash, value("facebookid"), value("userid"), value("allow_add_me"));
				if (res == 0) {
					Map<String, String> info = new HashMap<String, String>();
					info.put("nickname", nickname);
					info.put("hash", hash == null ? "" : hash);
					DatabaseUtils.insertOrUpdateUserInfo(cr, info);
				}
				return res;
			}

			@Override
			protected void onPostExecute(Integer res) {
				if (res != 0) {
					failed();
					return;
				}
				mProgress.dismiss();
				mPref.putInt(GlobalConstrants.store_step, GlobalConstrants.STEP_MAIN);
				startActivity(new Intent(CreateProfileActivity.this, FirstActivity.class));
				finish();
			}
		}.execute();
	}

	private String value(String name) {
		String v = DatabaseUtils.getUserInfo(cr, name);
		return v == null ? "" : v;
	}

	private void failed() {
		if (mProgress.isShowing()) {
			mProgress.dismiss();
		}
		GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
	}
}
