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

	/** Keeps the user's group's info (id, photo hash) in the local profile as group_<key> rows. */
	public static void updateGroupInfo(ContentResolver cr, Map<String, String> groupInfo) {
		for (Map.Entry<String, String> e : groupInfo.entrySet()) {
			put(cr, "group_" + e.getKey(), e.getValue());
		}
	}

	/** Drops a pending friend request (sent or received) of that address and recounts the requests badge. */
	public static void deleteSubscription(ContentResolver cr, String address) {
		cr.delete(Imps.Contacts.CONTENT_URI, "username=? AND subscriptionType IN (2,3)", new String[] {address});
		Cursor c = cr.query(Imps.Contacts.CONTENT_URI, new String[] {"_id"}, "subscriptionType=3", null, null);
		try {
			Imps.Notifications.setNotificationCount(cr, "find", "request", 0, c == null ? 0 : c.getCount());
		} finally {
			if (c != null) c.close();
		}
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
