package com.norvaro.pica.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.norvaro.pica.app.im.provider.Imps;

import java.util.Map;

/**
 * The local user's own profile (phone, region, e-mail, server profile fields), kept as name/value
 * rows of Imps.UserInfo; the SQL helpers of android.database.DatabaseUtils come with it.
 */
public class DatabaseUtils extends android.database.DatabaseUtils {

	/** One field of the local profile, or null. */
	public static String getUserInfo(ContentResolver cr, String name) {
		Cursor c = cr.query(Imps.UserInfo.CONTENT_URI, new String[] {"value"}, "name=?", new String[] {name}, null);
		try {
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} finally {
			if (c != null) c.close();
		}
	}

	private static void put(ContentResolver cr, String name, String value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		cr.insert(Imps.UserInfo.CONTENT_URI, values);
	}

	public static String getUserPhone(ContentResolver cr) {
		return getUserInfo(cr, "phone");
	}

	public static String getUserEmail(ContentResolver cr) {
		return getUserInfo(cr, "email");
	}

	public static String getUserPhotoHash(ContentResolver cr) {
		return getUserInfo(cr, "hash");
	}

	public static void insertOrUpdateUserPhone(ContentResolver cr, String phone) {
		put(cr, "phone", phone);
	}

	public static void insertOrUpdateUserRegion(ContentResolver cr, String region) {
		put(cr, "region", region);
	}

	public static void insertOrUpdateUserEmailLogined(ContentResolver cr, String logined) {
		put(cr, "email_logined", logined);
	}

	public static void insertOrUpdateUserEmailPwd(ContentResolver cr, String password) {
		put(cr, "email_password", password);
	}

	/** Stores every entry of the profile map; false if any write fails. */
	public static boolean insertOrUpdateUserInfo(ContentResolver cr, Map<String, String> info) {
		try {
			for (Map.Entry<String, String> e : info.entrySet()) {
				put(cr, e.getKey(), e.getValue());
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
