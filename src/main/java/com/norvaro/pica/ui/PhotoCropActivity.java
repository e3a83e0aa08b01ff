/*
 * onCreate crops the photo once into mCropped, and if that fails it closes with RESULT_CANCELED;
 * otherwise the screen only shows the result. crop turns the path into a URI, reads the image
 * size, decodes at a power-of-two sample size, cuts the centred square and resizes it. OK writes
 * mCropped and Cancel discards it, and both end the screen with a result for the caller.
 */
package com.norvaro.pica.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.norvaro.pica.R;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.BitmapUtil;

import java.io.File;
import java.io.InputStream;

/**
 * Crops the photo "photoPath" (a file:// or content:// URI) to its centre square of at most
 * IMAGE_SIZE px; OK writes it as a JPEG (the group photo path when "group" is "group", else the
 * user photo path) and returns it as "croppedPhotoPath".
 */
public class PhotoCropActivity extends BaseActivity {
	/**
	 * Paths under this prefix are mapped onto the real external storage directory.
	 */
	private static final String SDCARD_URI = "file:///mnt/sdcard/";

	private Bitmap mCropped;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_crop_activity);
		try {
			// A missing extra or an unreadable image throws here; the exception is only logged,
			// and the null mCropped check below closes the screen.
			mCropped = crop(getIntent().getStringExtra("photoPath"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mCropped == null) {
			GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		((ImageView) findViewById(R.id.img_photo)).setImageBitmap(mCropped);

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String path = "group".equals(getIntent().getStringExtra("group"))
						? GlobalConstrants.GROUP_PHOTO_PATH : GlobalConstrants.USER_PHOTO_PATH;
				// If the write fails the screen stays open, so OK can be pressed again.
				if (!BitmapUtil.writeBmpToFile(mCropped, path)) {
					GlobalFunc.showToast(PhotoCropActivity.this, R.string.alert_operation_failed, false);
					return;
				}
				setResult(RESULT_OK, new Intent().putExtra("croppedPhotoPath", path));
				finish();
			}
		});
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/** The centre square of the photo, scaled down to IMAGE_SIZE; null when it can't be read. */
	private Bitmap crop(String photoPath) throws Exception {
		if (photoPath.startsWith(SDCARD_URI)) {
			photoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + photoPath.substring(SDCARD_URI.length());
		} else if (photoPath.startsWith("file://")) {
			photoPath = photoPath.substring("file://".length());
		}
		Uri uri = photoPath.startsWith("content:") ? Uri.parse(photoPath) : Uri.fromFile(new File(photoPath));

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the width and height, not the pixels.
		options.inJustDecodeBounds = true;
		decode(uri, options);
		int side = Math.min(options.outWidth, options.outHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size as long as the shorter side stays at least IMAGE_SIZE. With
		// IMAGE_SIZE 200 and a side of 1000: 1000/2 = 500 and 1000/4 = 250 pass, 1000/8 = 125
		// fails, so the sample size is 4 and the side is about 250.
		while (side / (options.inSampleSize * 2) >= GlobalConstrants.IMAGE_SIZE) {
			options.inSampleSize *= 2;
		}
		Bitmap photo = decode(uri, options);
		if (photo == null) {
			return null;
		}
		// The side is measured again on the decoded bitmap because sampling changed its size; a
		// 250x400 image gives offsets 0 and 75.
		side = Math.min(photo.getWidth(), photo.getHeight());
		Bitmap square = Bitmap.createBitmap(photo, (photo.getWidth() - side) / 2, (photo.getHeight() - side) / 2, side, side);
		return BitmapUtil.resizeBitmap(square, GlobalConstrants.IMAGE_SIZE, GlobalConstrants.IMAGE_SIZE);
	}

	/**
	 * Each decode opens a new stream, because the bounds pass has already read the previous one.
	 */
	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws Exception {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
