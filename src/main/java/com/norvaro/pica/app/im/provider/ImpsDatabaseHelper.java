/*
 * Builds and rebuilds the SQLite schema behind an Android content provider. SQLiteOpenHelper opens
 * the file named by DATABASE_NAME. It calls onCreate when that file is new, and onUpgrade when the
 * stored schema version is lower than DATABASE_VERSION. Each TABLES entry holds a table name
 * followed by its column list, so one array drives both creating and dropping. Because onUpgrade
 * drops every table before recreating it, any version bump discards all stored rows.
 */
package com.norvaro.pica.app.im.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the SQLite tables behind the Imps provider.
 */
public class ImpsDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "imps.db";
	/**
	 * Raising this number makes the framework call onUpgrade on existing installs, which wipes
	 * every table listed below.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Each entry must start with the table name followed by one space, because onUpgrade reads the
	 * name as the text before the first space. Columns marked ON CONFLICT REPLACE make an insert
	 * with an existing key delete the old row and keep the new one.
	 */
	private static final String[] TABLES = {
		"providers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, fullname TEXT)",
		"providerSettings (_id INTEGER PRIMARY KEY AUTOINCREMENT, provider INTEGER, name TEXT, value TEXT,"
				+ " UNIQUE (provider, name) ON CONFLICT REPLACE)",
		"accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, provider INTEGER, username TEXT, pw TEXT,"
				+ " active INTEGER DEFAULT 1, keep_signed_in INTEGER DEFAULT 1)",
		"userinfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT)",
		"contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, provider INTEGER, account INTEGER, username TEXT,"
				+ " nickname TEXT, type INTEGER DEFAULT 0, subscriptionType INTEGER DEFAULT 0,"
				+ " subscriptionStatus INTEGER DEFAULT 0, subscriptionMessage TEXT, mode INTEGER DEFAULT 0,"
				+ " last_message_date INTEGER DEFAULT 0, last_unread_message TEXT, avatars_data TEXT,"
				+ " facebookid TEXT, statusMessage TEXT, gender TEXT, region TEXT, favor INTEGER DEFAULT 0,"
				+ " follow_count INTEGER DEFAULT 0, cover_image_count INTEGER DEFAULT 0, phone_number TEXT)",
		"chats (_id INTEGER PRIMARY KEY, last_message_date INTEGER DEFAULT 0, last_unread_message TEXT,"
				+ " notification INTEGER DEFAULT 0, groupchat INTEGER DEFAULT 0)",
		"messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, packet_id TEXT, nickname TEXT,"
				+ " body TEXT, date INTEGER, type INTEGER, err_code INTEGER DEFAULT 0, is_delivered INTEGER DEFAULT 0,"
				+ " mime_type TEXT, error_status INTEGER DEFAULT 0, thumbnail_width INTEGER DEFAULT 0,"
				+ " thumbnail_height INTEGER DEFAULT 0, quote TEXT)",
		"groupMembers (_id INTEGER PRIMARY KEY AUTOINCREMENT, groupId INTEGER, username TEXT, nickname TEXT,"
				+ " type INTEGER DEFAULT 0)",
		"invitations (_id INTEGER PRIMARY KEY AUTOINCREMENT, providerId INTEGER, accountId INTEGER,"
				+ " inviteId TEXT, sender TEXT, inviter TEXT, groupName TEXT, note TEXT, status INTEGER DEFAULT 0)",
		"stickers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, category TEXT UNIQUE, state INTEGER,"
				+ " show_order INTEGER, scount INTEGER)",
		"themes (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, category TEXT UNIQUE)",
		"notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, tab TEXT, item TEXT, subItem INTEGER,"
				+ " count INTEGER DEFAULT 0)",
	};

	public ImpsDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES) {
			// Prefixing the entry turns it into a full statement, for example "CREATE TABLE themes
			// (_id INTEGER PRIMARY KEY AUTOINCREMENT, ...)".
			db.execSQL("CREATE TABLE " + table);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (String table : TABLES) {
			// For the entry "themes (_id ...", indexOf(' ') is 6 and substring(0, 6) gives
			// "themes". IF EXISTS keeps the drop from failing when an older file lacks a table
			// added later.
			db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
		}
		// Recreates the full current schema in the now-empty database.
		onCreate(db);
	}
}
