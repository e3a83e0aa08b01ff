/*
 * Previews the photos passed in "selectedPhotos" in a swipeable pager and lets the user mark each
 * one and pick a compression level for it. Each photo starts checked at level 0. One
 * PhotoCompressInfo per photo is held in compressInfos, in pager order, and nSelectedIndex ties
 * the current page to its entry. onCreate builds that list and the pager, and onPostCreate wires
 * the controls and does the first refresh. Every update method reads the entry at nSelectedIndex.
 * The done button compresses the checked photos to JPEG files on an AsyncTask, posts the resulting
 * paths through NotificationCenter, then closes.
 */
package com.norvaro.pica.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.util.ChatRoomMediaUtil;
import com.norvaro.pica.util.EncDecDes;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

public class PhotoEditActivity extends BaseActivity {

	private TextView doneButtonBadgeTextView;
	private TextView doneButtonTextView;

	ViewPager pager;
	ArrayList<String> photos = new ArrayList<String>();
	/**
	 * Kept index-aligned with photos and the pager pages; entries are never removed, only
	 * unchecked.
	 */
	ArrayList<PhotoCompressInfo> compressInfos = new ArrayList<PhotoEditActivity.PhotoCompressInfo>(); 
	int externalStoreDirLen = 0;
	private View checkframeView;
	private View compressInfoView;
	
	private ImageView bestCheckImageView;
	private ImageView highCheckImageView; 
	private ImageView normalCheckImageView;
	
	private int nSelectedIndex = 0;
	private MainProgress progressDlg;
	private View doneButton;
	/**
	 * Both counters are written by compressAndSendPhotos and read by its progress callbacks to
	 * show "current/total".
	 */
	private int checkedCnt = 0;
	private int curCompressIndex = 0;
	
	DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_edit_layout);

		actionbar.hide();

		Intent it = getIntent();
		if (it != null) {
			// The extra may be absent, leaving photos null, which the check below handles.
			photos = it.getStringArrayListExtra("selectedPhotos");
		}

		// With no photos the views and pager are never set up, so the activity closes before
		// onPostCreate can read compressInfos.get(0) on an empty list.
		if (photos == null || photos.size() < 1) {
			finish();
			return;
		}

		// Images are decoded to the exact view size in RGB_565 with EXIF rotation applied, and
		// fade in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(null).showImageOnFail(null)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		externalStoreDirLen = Environment.getExternalStorageDirectory()
				.getAbsolutePath().length();

		pager = (ViewPager) findViewById(R.id.pager);
		String[] imagesUrl = new String[photos.size()];
		
		for (int i = 0; i < photos.size(); i++) {
			imagesUrl[i] = "file://"
					+ photos.get(i);
			
			PhotoCompressInfo compressInfo = new PhotoCompressInfo();
			compressInfo.originalPath = photos.get(i);
			compressInfo.filePath = imagesUrl[i];
			compressInfos.add(compressInfo);
		}

		pager.setAdapter(new ImagePagerAdapter(imagesUrl));
		// On each swipe the check mark and level row are redrawn for the new page's entry.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				nSelectedIndex = position;
				updateSelectedPhoto();
				updateCompressLevel();
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		doneButton = findViewById(R.id.done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				compressAndSendPhotos();
			}
		});

		cancelButton.setText(r.getString(R.string.cancel));

		doneButtonTextView = (TextView)doneButton.findViewById(R.id.done_button_text);
		doneButtonTextView.setText(r.getString(R.string.send));
		doneButtonBadgeTextView = (TextView) doneButton.findViewById(R.id.done_button_badge);
		checkframeView = findViewById(R.id.photo_check_frame);
		compressInfoView = findViewById(R.id.photo_compress_level);
		bestCheckImageView = (ImageView) findViewById(R.id.best_check);
		highCheckImageView = (ImageView) findViewById(R.id.high_check);
		normalCheckImageView = (ImageView) findViewById(R.id.normal_check);
		
		checkframeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the current photo. The badge count is refreshed too, since it can drop
				// to zero and disable sending.
				PhotoCompressInfo compressInfo = compressInfos.get(nSelectedIndex);
				if (compressInfo != null) {
					compressInfo.isChecked = !compressInfo.isChecked;
				}
				updateSelectedPhoto();
				updateSelectedCount();
			}
		});
		// Each of the three level buttons sets the current photo's level (0, 1, 2) and
		// re-highlights the row.
		bestCheckImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoCompressInfo compressInfo = compressInfos.get(nSelectedIndex);
				if (compressInfo != null) {
					compressInfo.compressLevel = 0;
					updateCompressLevel();
				}
			}
		});
		highCheckImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoCompressInfo compressInfo = compressInfos.get(nSelectedIndex);
				if (compressInfo != null) {
					compressInfo.compressLevel = 1;
					updateCompressLevel();
				}
			}
		});
		normalCheckImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoCompressInfo compressInfo = compressInfos.get(nSelectedIndex);
				if (compressInfo != null) {
					compressInfo.compressLevel = 2;
					updateCompressLevel();
				}
			}
		});

		// The progress dialog must exist before the done button can be pressed, since
		// compressAndSendPhotos shows it.
		progressDlg = new MainProgress(this);

		updateSelectedPhoto();
		updateSelectedCount();
		updateCompressLevel();
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Counts the checked photos. With zero, the done button is greyed out, its badge is hidden and
	 * it is disabled, so compression cannot start with nothing selected.
	 */
	private void updateSelectedCount() {
		
		int selectedCnt = 0; 
		
		for (int i = 0; i < compressInfos.size(); i++) {
			PhotoCompressInfo info = compressInfos.get(i);
			if (info != null && info.isChecked) {
				selectedCnt++;
			}
		}
		if (selectedCnt == 0) {
			doneButtonTextView.setTextColor(0xff999999);
			doneButtonTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selectphoto_small_grey, 0, 0, 0);
			doneButtonBadgeTextView.setVisibility(View.GONE);
			doneButton.setEnabled(false);
		} else {
			doneButtonTextView.setTextColor(0xffffffff);
			doneButtonTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			doneButtonBadgeTextView.setVisibility(View.VISIBLE);
			doneButtonBadgeTextView.setText("" + selectedCnt);
			doneButton.setEnabled(true);
		}
	}
	
	/**
	 * Highlights exactly one level button to match the current photo's level; any other level
	 * value leaves the row as it was.
	 */
	private void updateCompressLevel() {
		PhotoCompressInfo compressInfo = compressInfos.get(nSelectedIndex);
		if (compressInfo != null) {
			if (compressInfo.compressLevel == 0) {
				bestCheckImageView.setImageResource(R.drawable.selectphoto_small_active);
				bestCheckImageView.setBackgroundColor(0xff42d1f6);
				
				highCheckImageView.setImageResource(R.drawable.selectphoto_small);
				highCheckImageView.setBackgroundColor(0x501c1c1c);
				
				normalCheckImageView.setImageResource(R.drawable.selectphoto_small);
				normalCheckImageView.setBackgroundColor(0x501c1c1c);				
			} else if (compressInfo.compressLevel == 1) {
				bestCheckImageView.setImageResource(R.drawable.selectphoto_small);
				bestCheckImageView.setBackgroundColor(0x501c1c1c);
				
				highCheckImageView.setImageResource(R.drawable.selectphoto_small_active);
				highCheckImageView.setBackgroundColor(0xff42d1f6);
				
				normalCheckImageView.setImageResource(R.drawable.selectphoto_small);
				normalCheckImageView.setBackgroundColor(0x501c1c1c);				
			} else if (compressInfo.compressLevel == 2) {
				bestCheckImageView.setImageResource(R.drawable.selectphoto_small);
				bestCheckImageView.setBackgroundColor(0x501c1c1c);
				
				highCheckImageView.setImageResource(R.drawable.selectphoto_small);
				highCheckImageView.setBackgroundColor(0x501c1c1c);
				
				normalCheckImageView.setImageResource(R.drawable.selectphoto_small_active);
				normalCheckImageView.setBackgroundColor(0xff42d1f6);				
			}
		}
	}
	
	/**
	 * Shows the current photo's check state; the level row is visible only while that photo is
	 * checked.
	 */
	private void updateSelectedPhoto() {
		ImageView checkImageView = (ImageView)checkframeView.findViewById(R.id.photo_check);
		PhotoCompressInfo compressInfo = compressInfos.get(nSelectedIndex);
		if (compressInfo != null && compressInfo.isChecked) {
			checkImageView.setImageResource(R.drawable.selectphoto_small_active);
			checkImageView.setBackgroundColor(0xff42d1f6);
			
			compressInfoView.setVisibility(View.VISIBLE);
		} else {
			checkImageView.setImageResource(R.drawable.selectphoto_small);
			checkImageView.setBackgroundColor(0x501c1c1c);
			
			compressInfoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Counts the checked photos, then compresses them one by one off the UI thread. Example: with
	 * three photos where the first and third are checked at levels 1 and 2, checkedCnt is 2. The
	 * dialog shows 1/2 and then 2/2, and compressImage gets 95 and then 100.
	 */
	private void compressAndSendPhotos() {

		checkedCnt = 0;
		curCompressIndex = 0;
		
		for (int i = 0; i < compressInfos.size(); i++) {
			PhotoCompressInfo info = compressInfos.get(i);
			if (info != null && info.isChecked) {
				checkedCnt++;
			}
		}
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				progressDlg.setCanceledOnTouchOutside(false);
				progressDlg.show();
				
				// The first step is shown before the background loop publishes anything.
				String strContent = getString(R.string.str_compressing) + "      (" + "1" + "/" + String.valueOf(checkedCnt) +")"; 
				progressDlg.setMessage(strContent);
				super.onPreExecute();
			}
			@Override
			protected Void doInBackground(Void... arg0) {
				
						
				for (int i = 0; i < compressInfos.size(); i++) {
					PhotoCompressInfo info = compressInfos.get(i);
					if (info != null && info.isChecked) {
						// Incremented before publishProgress so the shown step number counts from
						// 1.
						curCompressIndex++;
						publishProgress();
						
						// The name input includes the index i, so photos handled in the same
						// millisecond still get different inputs.
						String destPath = GlobalConstrants.IMAGE_DIR_PATH
								+ EncDecDes.getInstance().generateFileName(
										"image_" + System.currentTimeMillis() + "_" + i)
								+ ".jpg";
						
						// Level 0 gives 90, level 1 gives 95, and any other level keeps 100.
						int nPercent = 100;
						if (info.compressLevel == 0) {
							nPercent = 90;
						} else if (info.compressLevel == 1) {
							nPercent = 95;
						}
						
						info.destPath = destPath;
						
						// On failure the partial output is removed and the photo is unchecked,
						// which leaves it out of the send list below.
						if (!ChatRoomMediaUtil.compressImage(info.originalPath, destPath, nPercent)) {
							File file = new File(destPath);
							if (file != null && file.exists()) {
								file.delete();
							}
							
							info.isChecked = false;
						}
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				final ArrayList<String> sendPaths = new ArrayList<String>();
				
				for (int i = 0; i < compressInfos.size(); i++) {
					PhotoCompressInfo info = compressInfos.get(i);
					// destPath is checked too, because only photos that went through the loop have
					// one.
					if (info != null && info.isChecked && info.destPath != null) {
						sendPaths.add(info.destPath);
					}
				}
							
				progressDlg.dismiss();
				// If every compression failed, the screen stays open and the refresh below shows
				// the failed photos as unchecked.
				if (sendPaths.size() > 0) {
					new Thread(new Runnable() {
						public void run() {
							// Posted from a new thread, and the activity finishes without waiting
							// for it.
							NotificationCenter.getInstance().postNotificationName(
									50009, sendPaths);
							}
						}).start();
					finish();
				}
				
				updateSelectedPhoto();
				updateSelectedCount();
				updateCompressLevel();
				super.onPostExecute(result);
			}
			
			@Override
			protected void onProgressUpdate(Void... values) {
				String strContent = getString(R.string.str_compressing) + "      (" + String.valueOf(curCompressIndex) + "/" + String.valueOf(checkedCnt) +")"; 
				progressDlg.setMessage(strContent);
				
				super.onProgressUpdate(values);
			}
		}.execute();
	}

	/**
	 * Builds one page per image URI. Each page is an inflated view whose spinner stays visible
	 * until the image loader reports completion or failure.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images = images;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view,
					false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);

			ImageLoader.getInstance().displayImage(images[position], imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			// The page view itself is returned as the page key, which is why isViewFromObject
			// compares the view against it directly.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Returning null keeps no pager state across recreation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Per-photo selection state: whether it is checked, its level, its preview URI, and the output
	 * file path, which is set only during compression.
	 */
	private class PhotoCompressInfo {
		String originalPath;
		boolean isChecked = true;
		int compressLevel = 0;  //0: best, 1: high, 2: normal
		
		String filePath = null;
		String destPath = null;
	}
}
