package com.norvaro.pica.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norvaro.pica.global.GlobalConstrants;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

/**
 * Bitmap file helpers.
 */
public class BitmapUtil {

	/** Writes the bitmap as a JPEG file, making its folder; false when there is nothing to write. */
	public static boolean writeBmpToFile(Bitmap bmp, String path) {
		if (bmp == null) {
			return false;
		}
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The photo hash the profile server keeps: SHA-1 of the bytes, in hex. */
	public static String hashBitmap(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static String hashFile(String path) {
		try {
			return hashBitmap(FileUtils.readFileToByteArray(new File(path)));
		} catch (Exception e) {
			return null;
		}
	}

	/** The image file decoded, or null. */
	public static Bitmap getBitmapFromFile(String path) {
		try {
			return BitmapFactory.decodeFile(path);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * The bitmap scaled down, aspect kept, to fit maxWidth x maxHeight; the same bitmap when it
	 * already fits, null for null.
	 */
	public static Bitmap resizeBitmap(Bitmap bmp, int maxWidth, int maxHeight) {
		if (bmp == null || (bmp.getWidth() <= maxWidth && bmp.getHeight() <= maxHeight)) {
			return bmp;
		}
		float scale = Math.min((float) maxWidth / bmp.getWidth(), (float) maxHeight / bmp.getHeight());
		return Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
				Math.max(1, Math.round(bmp.getHeight() * scale)), true);
	}

	/** The group cover uploaded next to the group photo: the full photo fitted to PHOTO_COVER_SIZE. */
	public static Bitmap makePhotoCoverBmp(Bitmap bmp) {
		return resizeBitmap(bmp, GlobalConstrants.PHOTO_COVER_SIZE, GlobalConstrants.PHOTO_COVER_SIZE);
	}
}
