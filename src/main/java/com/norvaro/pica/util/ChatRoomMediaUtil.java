package com.norvaro.pica.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Prepares chat media: re-encodes a photo as a JPEG for sending.
 */
public class ChatRoomMediaUtil {
	/** Longer side of a sent photo; bigger photos are sampled down by powers of two. */
	private static final int MAX_PHOTO_SIDE = 2048;

	/**
	 * Writes srcPath as an upright JPEG of the given quality (0-100) to destPath, making its
	 * folder. False when the source can't be decoded or the file can't be written.
	 */
	public static boolean compressImage(String srcPath, String destPath, int quality) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return false;
		}
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_PHOTO_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bmp = null;
		try {
			bmp = BitmapFactory.decodeFile(srcPath, opts);
			if (bmp == null) {
				return false;
			}
			int degrees = rotationOf(srcPath);
			if (degrees != 0) {
				Matrix m = new Matrix();
				m.postRotate(degrees);
				Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
				if (rotated != bmp) {
					bmp.recycle();
					bmp = rotated;
				}
			}
			File dest = new File(destPath);
			dest.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(dest);
			boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
			return ok;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		} finally {
			if (bmp != null) {
				bmp.recycle();
			}
		}
	}

	/** The clockwise turn the photo's EXIF orientation asks for; the JPEG written carries no EXIF. */
	private static int rotationOf(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}
}
