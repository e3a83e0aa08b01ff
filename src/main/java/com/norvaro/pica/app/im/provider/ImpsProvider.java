/*
 * Maps content URIs onto SQLite tables opened through ImpsDatabaseHelper. The first path segment
 * picks the table, and a numeric second segment (and a third, for contactsBy) narrows the
 * selection through where(). A query on the bare chats uri or on chatContacts reads a subquery
 * that joins chats to contacts, while writes through chatContacts or contactsBy go to contacts.
 * Each insert, update and delete calls notifyChange, and when contacts or chats change it also
 * wakes the three chat-list uris, so cursors registered in query() reload.
 */
package com.norvaro.pica.app.im.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

/**
 * The content provider behind Imps: content://AUTHORITY/<table>[/<id>] over ImpsDatabaseHelper.
 * The chat list (chats, chatContacts) is the chats joined with their contacts; contactsBy/p/a
 * is one account's contacts; groupMembers/id and messages/id are one chat's rows.
 */
public class ImpsProvider extends ContentProvider {
	/**
	 * The trailing comma lets chatList append the last-message column. c._id is also the chat's
	 * id, because the join matches h._id to c._id.
	 */
	private static final String CONTACT_COLUMNS = "c._id AS _id, c.provider AS provider, c.account AS account,"
			+ " c.username AS username, c.nickname AS nickname, c.type AS type, c.subscriptionType AS subscriptionType,"
			+ " c.subscriptionStatus AS subscriptionStatus, c.subscriptionMessage AS subscriptionMessage, c.mode AS mode,"
			+ " c.avatars_data AS avatars_data, c.facebookid AS facebookid, c.statusMessage AS statusMessage,"
			+ " c.gender AS gender, c.region AS region, c.favor AS favor, c.follow_count AS follow_count,"
			+ " c.cover_image_count AS cover_image_count, c.phone_number AS phone_number,"
			+ " h.last_message_date AS last_message_date, h.last_unread_message AS unread_message,"
			+ " h.notification AS notification, h.groupchat AS groupchat, ";

	/** The joined chat list; lastMessage is the chat's unread text or the contact's last message. */
	private static String chatList(String lastMessage) {
		// For example, chatList("h.last_unread_message") gives "(SELECT ..., h.last_unread_message
		// AS last_unread_message FROM chats h JOIN contacts c ON c._id = h._id)", which
		// SQLiteDatabase.query takes as its table.
		return "(SELECT " + CONTACT_COLUMNS + lastMessage + " AS last_unread_message"
				+ " FROM chats h JOIN contacts c ON c._id = h._id)";
	}

	private ImpsDatabaseHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new ImpsDatabaseHelper(getContext());
		return true;
	}

	private static String name(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	/** The table written through the uri. */
	private static String table(Uri uri) {
		String name = name(uri);
		// chatContacts and contactsBy are read-side names over contacts, so their writes land in
		// contacts.
		return name.equals("chatContacts") || name.equals("contactsBy") ? "contacts" : name;
	}

	/** The caller's selection, narrowed to what the uri's ids name, if any. */
	private static String where(Uri uri, String selection) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 2) {
			return selection;
		}
		// The ids go into the SQL text as parsed longs, and a non-numeric segment throws
		// NumberFormatException.
		long id = Long.parseLong(segments.get(1));
		String name = name(uri), byId;
		if (name.equals("contactsBy")) {
			// For example, contactsBy/1/5 gives "provider=1 AND account=5", while contactsBy/1
			// gives "provider=1".
			byId = "provider=" + id + (segments.size() > 2 ? " AND account=" + Long.parseLong(segments.get(2)) : "");
		} else if (name.equals("groupMembers")) {
			byId = "groupId=" + id;
		} else if (name.equals("messages")) {
			byId = "thread_id=" + id;
		} else {
			byId = "_id=" + id;
		}
		// The parentheses keep an OR in the caller's selection inside the id filter, as in "_id=7
		// AND (a=? OR b=?)".
		return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String name = name(uri), source = table(uri);
		// Only the bare chats uri reads the join, so chats/7 reads the chat row itself.
		if (name.equals("chats") && uri.getPathSegments().size() < 2) {
			source = chatList("h.last_unread_message");
		} else if (name.equals("chatContacts")) {
			source = chatList("c.last_unread_message");
		}
		Cursor c = mHelper.getReadableDatabase().query(source, projection, where(uri, selection),
				selectionArgs, null, null, sortOrder);
		// Registering the query uri lets notifyChange on that uri tell this cursor to reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/** Tells the uri's observers, and the chat lists' when contacts or chats change. */
	private void notifyChange(Uri uri) {
		ContentResolver cr = getContext().getContentResolver();
		cr.notifyChange(uri, null);
		String table = table(uri);
		if (table.equals("contacts") || table.equals("chats")) {
			cr.notifyChange(Imps.Chats.CONTENT_URI, null);
			cr.notifyChange(Imps.Contacts.CONTENT_URI_CHAT_CONTACTS, null);
			cr.notifyChange(Imps.Contacts.CONTENT_URI_CONTACTS_BY, null);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// CONFLICT_REPLACE replaces a row that clashes on a unique key instead of failing.
		long id = mHelper.getWritableDatabase().insertWithOnConflict(table(uri), null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		notifyChange(uri);
		// insertWithOnConflict returns -1 on failure, which becomes null here.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int n = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
		notifyChange(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int n = mHelper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
		notifyChange(uri);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// One segment gives a dir type and more give an item type, so messages/3 gives
		// "vnd.android.cursor.item/imps-messages".
		return (uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/imps-" : "vnd.android.cursor.item/imps-")
				+ name(uri);
	}
}
