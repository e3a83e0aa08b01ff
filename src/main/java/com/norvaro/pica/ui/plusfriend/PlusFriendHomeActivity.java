/*
 * Shows the profile page of one star account held in the static plusFriendItem, which a caller
 * must set before starting the activity or onCreate finishes at once. initLayout fills the avatar,
 * cover and text fields, and cover bitmaps pass through setBgBitmap, which scales and crops them
 * into bmBig for the header background. Tapping the button runs addFriend, which posts a follow or
 * unfollow request off the main thread; addFriendToLocal then records the change in the local
 * store and posts a notification. updateBtnState redraws the button from isFriend after layout and
 * after each successful request.
 */
package com.norvaro.pica.ui.plusfriend;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.global.GlobalVariable;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.ui.plusfriend.datamodel.PlusFriendItem;
import com.norvaro.pica.util.XmlParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

@SuppressLint("NewApi")
public class PlusFriendHomeActivity extends BaseActivity implements View.OnClickListener {
	private ImageView img_bg_profile;
	private ImageView img_bg_profile_gradient;
	private TextView txtHomeUrl;
	private TextView txtPhoneNumber;
	private TextView txtName;
	private TextView txtFollowers;
	private ImageView imgProfile;
	private TextView btnAddFriend;
	/**
	 * Shared static input set by whoever opens this screen; read throughout and mutated by
	 * addFriendToLocal, so other holders of the same object see isFriend change.
	 */
	public static PlusFriendItem plusFriendItem;
	private MainProgress mProgressDlg;
	/**
	 * Read once in onCreate and sent as the apikey form field of each follow request.
	 */
	private String strApiKey;
	/**
	 * Cropped header background built by setBgBitmap and recycled in onDestroy.
	 */
	private Bitmap bmBig;
	/**
	 * Used for the remote cover load: disk and memory caching, exact scaling and RGB_565, which
	 * uses two bytes per pixel instead of four.
	 */
	private DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a preset item there is nothing to show, so the activity closes before inflating
		// its layout.
		if (plusFriendItem == null) {
			finish();
		} else {
			setContentView(R.layout.plus_friend_home_activity);

			actionbar.setHomeButtonEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);

			options = new DisplayImageOptions.Builder().showImageForEmptyUri(null).showImageOnFail(null)
					.resetViewBeforeLoading(true).cacheOnDisk(true).cacheInMemory(true)
					.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
					.considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(200)).build();

			img_bg_profile_gradient = (ImageView) findViewById(R.id.img_bg_profile_gradient);
			img_bg_profile = (ImageView) findViewById(R.id.img_bg_profile);
			imgProfile = (ImageView) findViewById(R.id.imgProfile);
			txtHomeUrl = (TextView) findViewById(R.id.txtHomeUrl);
			txtPhoneNumber = (TextView) findViewById(R.id.txtPhoneNumber);
			txtName = (TextView) findViewById(R.id.txtName);
			txtFollowers = (TextView) findViewById(R.id.txtFollowers);
			btnAddFriend = (TextView) findViewById(R.id.btnAddFriend);
			btnAddFriend.setOnClickListener(this);

			mProgressDlg = new MainProgress(PlusFriendHomeActivity.this);
			mProgressDlg.setMessage("");
			strApiKey = ImApp.getInstance().api_key;

			initLayout();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The bitmap backs the header background drawable, so it is released only once the
		// activity is being destroyed; a failure here is logged and ignored.
		if (bmBig != null) {
			try {
				if (bmBig.isRecycled() == false)
					bmBig.recycle();
				bmBig = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		// The up arrow enabled in onCreate simply closes the screen.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initLayout() {
		// A file saved under the avatar folder takes precedence and is loaded through the image
		// loader's own path form of that folder; otherwise the user id itself is handed to the
		// loader as the image key.
		File file = new File(GlobalConstrants.AVATAR_DIR_PATH + plusFriendItem.userid);
		if (file.exists() == true) {

			ImageLoader.getInstance().displayImage(
					GlobalConstrants.IMAGE_LOADER_DIR_PATH + "Avatars/" + plusFriendItem.userid, imgProfile);
		} else {

			ImageLoader.getInstance().displayImage(plusFriendItem.userid, imgProfile,
					ImApp.getInstance().pica_star_avatar_options);
		}

		// 커버 이미지 로딩 & 설정
		String filePath = GlobalConstrants.AVATAR_DIR_PATH + plusFriendItem.userid + "_cover_1";
		File file1 = new File(filePath);
		if (file1.exists() == true) {
			// Neither cover branch binds to a view; the bitmap reaches only onLoadingComplete, and
			// a failure or cancellation leaves the header background unset.
			ImageLoader.getInstance().loadImage(
					GlobalConstrants.IMAGE_LOADER_DIR_PATH + "Avatars/" + plusFriendItem.userid + "_cover_1",
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							setBgBitmap(loadedImage);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
		} else {
			// Without a local file the cover is requested by the key user id plus ",1", using the
			// cached RGB_565 options built in onCreate.
			ImageLoader.getInstance().loadImage(plusFriendItem.userid + "," + 1, options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							setBgBitmap(loadedImage);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
		}
		setActionBarTitle(getResources().getString(R.string.pica_star));
		txtName.setText(plusFriendItem.display_name);
		txtHomeUrl.setText(plusFriendItem.website);
		txtPhoneNumber.setText(plusFriendItem.phone_number);
		txtFollowers.setText(String.valueOf(plusFriendItem.follow_count));
		updateBtnState();
	}

	/**
	 * Following shows the unfollow label in the normal text colour on the block-style background;
	 * otherwise the add label in white on the add background.
	 */
	private void updateBtnState() {
		if (plusFriendItem.isFriend == true) {
			btnAddFriend.setText(getResources().getString(R.string.str_unfollow));
			btnAddFriend.setTextColor(getResources().getColor(R.color.font_text_color));
			btnAddFriend.setBackgroundResource(R.drawable.plus_friend_home_block_btn);
		} else {
			btnAddFriend.setText(getResources().getString(R.string.str_add_friend));
			btnAddFriend.setTextColor(getResources().getColor(R.color.white));
			btnAddFriend.setBackgroundResource(R.drawable.plus_friend_profile_add_btn);
		}
	}

	private void setBgBitmap(Bitmap bm) {
		// 잘라낼 높이: 프로필 영역 크기 + 상단 오프셋 25px
		int iCutHeight = getResources().getDimensionPixelOffset(R.dimen.friend_profile_activity_profile_size) + 25;

		// Refreshes the cached screen width so the scale follows the current display.
		ImApp.initScreenSize(PlusFriendHomeActivity.this);
		int new_width = GlobalVariable.screen_width;
		// Height keeps the aspect ratio with integer division: a 720x480 cover on a
		// 1080-pixel-wide screen gives 1080*480/720 = 720, so it is scaled to 1080x720.
		int new_height = GlobalVariable.screen_width * bm.getHeight() / bm.getWidth();

		Bitmap createdBitmap = null;
		boolean isRecycle = false;
		// Scaling makes a new bitmap that is recycled after cropping; when the size already
		// matches, the delivered bitmap is cropped directly and not recycled. An OutOfMemoryError
		// leaves createdBitmap null, so no background is set.
		if (bm.getWidth() != new_width || bm.getHeight() != new_height) {
			try {
				createdBitmap = Bitmap.createScaledBitmap(bm, new_width, new_height, true);
			} catch (OutOfMemoryError e) {
			}
			isRecycle = true;
		} else {
			createdBitmap = bm;
		}

		if (createdBitmap != null) {
			int width = createdBitmap.getWidth();
			int height = iCutHeight;
			// The crop starts 25 pixels down and is clamped to stay inside the bitmap: with a
			// 325-pixel cut, a 720-high bitmap gives 325, while a 200-high one gives 175.
			if (iCutHeight > (createdBitmap.getHeight() - 25))
				height = createdBitmap.getHeight() - 25;
			bmBig = Bitmap.createBitmap(createdBitmap, 0, 25, width, height);

			// The scaled copy is no longer needed once the crop has been taken from it.
			if (isRecycle == true) {
				if (createdBitmap.isRecycled() == false)
					createdBitmap.recycle();
			}
		}

		// 서브 이미지뷰에 겟된 이미지를 적용한다. SDK 버전에 따라 명령어가 차이가 난다.
		if (bmBig != null) {
			Drawable __d;
			__d = new BitmapDrawable(getResources(), bmBig);
			if (Build.VERSION.SDK_INT >= 16) {
				img_bg_profile.setBackground(__d);
			} else {
				img_bg_profile.setBackgroundDrawable(__d);
			}
			// The gradient overlay is added only when a background was actually set.
			img_bg_profile_gradient.setBackgroundResource(R.drawable.friend_view_gradient);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The button toggles: following sends an unfollow, otherwise a follow.
		case R.id.btnAddFriend:
			if (plusFriendItem.isFriend == true)
				addFriend(false);
			else
				addFriend(true);
			break;
		}
	}

	private void addFriend(final boolean isAdd) {
		// The id is captured now so the background step can tell whether the static item was
		// replaced by another account while the request was in flight; then the reply is ignored
		// and false returned.
		final String fuserid = plusFriendItem != null ? plusFriendItem.userid : null;
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Shown on the main thread before the request and dismissed in onPostExecute
				// whatever the result.
				mProgressDlg.show();

			}

			@Override
			protected Boolean doInBackground(Void... params) {
				HttpClient httpclient = null;
				try {
					httpclient = new DefaultHttpClient();

					// isAdd picks the follow or unfollow endpoint; both take the same apikey and
					// id form fields, sent UTF-8 encoded.
					HttpPost httppost = new HttpPost(
							isAdd ? GlobalConstrants.FOLLOW_PICA_STAR : GlobalConstrants.UNFOLLOW_PICA_STAR);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("apikey", strApiKey));
					nameValuePairs.add(new BasicNameValuePair("id", plusFriendItem.userid));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
					HttpResponse response = httpclient.execute(httppost);

					String _response_str = EntityUtils.toString(response.getEntity());
					// The XML reply is read as a map; only a code of "Y" counts as success, and a
					// missing code throws inside the inner try, which is logged and ends as false.
					Map<String, String> res = XmlParser.parseXmlToMap(_response_str);
					if (res != null) {
						try {
							String codeResult = res.get("code");
							if (codeResult.equals("Y") == true
									&& plusFriendItem.userid.equals(fuserid) == true) {
								// The server change is mirrored locally; if the local store
								// refuses it, the task reports failure although the server
								// accepted it.
								if (addFriendToLocal(isAdd) == true) {
									if (isAdd == true) {
										// 친추가 성공했을시에 Greeting Message 요청
										long mProviderId = mPref.getLong("PicaProviderID", 0);
										IImConnection conn = mApp.getConnection(mProviderId);
										try {
											// A greeting is requested only when a connection
											// exists in state 2; otherwise the follow still counts
											// as done. If reading the state throws, the error is
											// logged and the request is still attempted.
											if (conn == null || conn.getState() != 2)
												return true;
										} catch (Exception e) {
											e.printStackTrace();
										}
										DownloadData downdata = DownloadData.getInstance(conn,
												PlusFriendHomeActivity.this);

										Map<String, String> inParams = new HashMap<String, String>();
										inParams.put("class", "picastar");
										inParams.put("cmd", "first_message");
										inParams.put("id", plusFriendItem.userid);
										// The greeting query is a picastar first_message command
										// for this id, flattened into a string array.
										downdata.setQuery(GlobalFunc.mapToStringArray(inParams));
									}
									return true;
								} else {
									return false;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				} catch (Exception e) {
				} finally {
					// The connection manager is shut down on every exit, including the early
					// returns above.
					if (httpclient != null) {
						if (httpclient.getConnectionManager() != null)
							httpclient.getConnectionManager().shutdown();
					}
				}
				// Any network or parsing exception, a code other than "Y" or a replaced item ends
				// here as failure.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				mProgressDlg.dismiss();

				// The button is redrawn only when the task returned true.
				if (result == true)
					updateBtnState();
			}

		}.execute();
	}

	/**
	 * Updates the local store first and only then isFriend, and posts a notification carrying the
	 * user id, with code 70001 after adding and 70000 after removing. If the store call fails,
	 * isFriend is untouched and false is returned.
	 */
	private boolean addFriendToLocal(boolean isAdd) {
		if (isAdd == true) {
			if (ImApp.getInstance().addPicaStarToDB(plusFriendItem) == true) {
				plusFriendItem.isFriend = true;
				NotificationCenter.getInstance().postNotificationName(70001, plusFriendItem.userid);
				return true;
			}
		} else {
			if (ImApp.getInstance().removePicaStarFromDB(plusFriendItem) == true) {
				plusFriendItem.isFriend = false;
				NotificationCenter.getInstance().postNotificationName(70000, plusFriendItem.userid);
				return true;
			}
		}
		return false;
	}
}
