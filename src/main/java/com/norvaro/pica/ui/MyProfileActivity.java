/*
 * Edits the profile in stages. onCreate loads the stored values and photo, and picking an image
 * writes a resized copy to a temporary file and sets mPhotoChanged. Save calls saveProfile, which
 * uploads that file if needed and then calls updateProfile. updateProfile sends every profile
 * field to the server on a background thread, and only when the answer is 0 does it move the photo
 * into place and update the local user info. The UI thread then clears the image caches and
 * closes, or calls failed(), which closes the progress dialog that saveProfile opened.
 */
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
import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.BitmapUtil;
import com.norvaro.pica.util.PicaApiUtility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * My nickname, status message and photo from the local profile; Save writes them to the profile
 * server (a new photo is uploaded first) and then to the local profile.
 */
public class MyProfileActivity extends BaseActivity {
	/**
	 * Request code that picks out the gallery result in onActivityResult.
	 */
	private static final int PICK_PHOTO = 1;
	/** A picked photo waits here until the server has it. */
	private static final String PHOTO_TMP_PATH = GlobalConstrants.AVATAR_DIR_PATH + "myprofile_photo_tmp";

	private EditText mEditNickname;
	private EditText mEditStatus;
	private ImageView mImgPhoto;
	/**
	 * Set only after a picked photo was written to PHOTO_TMP_PATH; it decides whether Save uploads
	 * and which hash is sent.
	 */
	private boolean mPhotoChanged;
	private MainProgress mProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_profile_activity);
		setActionBarTitle(getString(R.string.my_profile));
		mProgress = new MainProgress(this);

		mEditNickname = (EditText) findViewById(R.id.edit_nickname);
		mEditStatus = (EditText) findViewById(R.id.edit_status);
		mImgPhoto = (ImageView) findViewById(R.id.img_photo);
		mEditNickname.setText(value("nickname"));
		mEditStatus.setText(value("status"));
		// decodeFile gives null when no photo is stored yet, and the layout's image then stays.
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
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String nickname = mEditNickname.getText().toString().trim();
				// The nickname is the only required field; the status may be empty.
				if (nickname.length() == 0) {
					GlobalFunc.showToast(MyProfileActivity.this, R.string.input_nickname, false);
					return;
				}
				saveProfile(nickname, mEditStatus.getText().toString().trim());
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or one that returns no URI, leaves the current photo as it is.
		if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			Bitmap photo;
			try {
				photo = BitmapFactory.decodeStream(in);
			} finally {
				if (in != null) {
					in.close();
				}
			}
			photo = BitmapUtil.resizeBitmap(photo, GlobalConstrants.IMAGE_SIZE, GlobalConstrants.IMAGE_SIZE);
			// mPhotoChanged is set only when the write succeeds, so a failed write keeps the old
			// photo for Save.
			if (BitmapUtil.writeBmpToFile(photo, PHOTO_TMP_PATH)) {
				mImgPhoto.setImageBitmap(photo);
				mPhotoChanged = true;
			}
		} catch (Exception e) {
			GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
		}
	}

	/** Uploads a new photo first, then writes the profile. */
	private void saveProfile(final String nickname, final String status) {
		mProgress.show();
		if (!mPhotoChanged) {
			updateProfile(nickname, status);
			return;
		}
		// A non-zero return counts as failure at once; a started upload reports through onSuccess
		// or onFailure.
		int res = PicaApiUtility.uploadPhoto(PHOTO_TMP_PATH, PHOTO_TMP_PATH,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						updateProfile(nickname, status);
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

	private void updateProfile(final String nickname, final String status) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				// An unchanged photo sends the stored hash again; a null hash becomes an empty
				// string below.
				String hash = mPhotoChanged ? BitmapUtil.hashFile(PHOTO_TMP_PATH) : value("hash");
				if (hash == null) {
					hash = "";
				}
				// Region, gender and the other fields are sent as stored, so only nickname, status
				// and hash change; 0 is the success code checked below.
				int res = PicaApiUtility.updateMyProfile(nickname, value("region"), value("gender"), value("publicid"),
						status, hash, value("facebookid"), value("userid"), value("allow_add_me"));
				if (res == 0) {
					if (mPhotoChanged) {
						try {
							// The new photo replaces the user photo only after the server accepted
							// the profile; a failed copy is only logged, and the save still counts
							// as done.
							FileUtils.copyFile(new File(PHOTO_TMP_PATH), new File(GlobalConstrants.USER_PHOTO_PATH));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					Map<String, String> info = new HashMap<String, String>();
					info.put("nickname", nickname);
					info.put("status", status);
					info.put("hash", hash);
					// The local profile changes only on success, so a failed save leaves the local
					// values as before.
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
				if (mPhotoChanged) {
					// The image loader may still hold the old user photo under USER_PHOTO_PATH_IL
					// in memory and on disk; removing both entries makes the next load read the
					// new file.
					MemoryCacheUtils.removeFromCache(GlobalConstrants.USER_PHOTO_PATH_IL, ImageLoader.getInstance().getMemoryCache());
					DiskCacheUtils.removeFromCache(GlobalConstrants.USER_PHOTO_PATH_IL, ImageLoader.getInstance().getDiskCache());
					NotificationCenter.getInstance().postNotificationName(7001, 0);
				}
				finish();
			}
		}.execute();
	}

	/**
	 * A missing field becomes an empty string, so it can be shown or sent without null checks.
	 */
	private String value(String name) {
		String v = DatabaseUtils.getUserInfo(cr, name);
		return v == null ? "" : v;
	}

	private void failed() {
		// Used for both upload and update failures; the dialog is dismissed only when visible, and
		// the screen stays open for another try.
		if (mProgress.isShowing()) {
			mProgress.dismiss();
		}
		GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
	}
}
