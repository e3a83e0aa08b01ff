package com.norvaro.pica.app.im.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * The content provider behind Imps: content://AUTHORITY/<table>[/<id>] over ImpsDatabaseHelper.
 */
public class ImpsProvider extends ContentProvider {
	private ImpsDatabaseHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new ImpsDatabaseHelper(getContext());
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	/** The caller's selection, narrowed to the row named by the uri's id, if any. */
	private static String where(Uri uri, String selection) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 2) {
			return selection;
		}
		String byId = "_id=" + Long.parseLong(segments.get(1));
		return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
				selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insertWithOnConflict(table(uri), null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		getContext().getContentResolver().notifyChange(uri, null);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = mHelper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return (uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/imps-" : "vnd.android.cursor.item/imps-")
				+ table(uri);
	}
}
