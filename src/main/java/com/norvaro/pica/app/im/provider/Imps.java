package com.norvaro.pica.app.im.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.norvaro.pica.global.GlobalConstrants;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.HashMap;

/**
 * The data contract of the app's content provider (ImpsProvider): one URI per table, and the
 * helpers the app calls on them.
 */
public class Imps {
	public static final String AUTHORITY = "com.norvaro.pica.app.providers.imps";

	private static Uri uri(String table) {
		return Uri.parse("content://" + AUTHORITY + "/" + table);
	}

	private static boolean exists(ContentResolver cr, Uri uri, String where, String arg) {
		if (arg == null) {
			return false;
		}
		Cursor c = cr.query(uri, new String[] {"_id"}, where, new String[] {arg}, null);
		try {
			return c != null && c.moveToFirst();
		} finally {
			if (c != null) c.close();
		}
	}

	/** Whether the sticker pack of that short name (category) is registered. */
	public static boolean IsStickerInstalled(ContentResolver cr, String category) {
		return exists(cr, Stickers.CONTENT_URI, "category=?", category);
	}

	/** Whether the theme of that short name (category) was downloaded. */
	public static boolean IsThemeInstalled(ContentResolver cr, String category) {
		return exists(cr, Themes.CONTENT_URI, "category=?", category);
	}

	/**
	 * Registers a sticker pack or changes its row: a null name, a state, order or count of 0
	 * keep the stored value (a new row takes them as given). The number of rows written.
	 */
	public static int insertOrUpdateStickerInDb(ContentResolver cr, String name, String category, int state,
			int order, int count) {
		ContentValues values = new ContentValues();
		if (name != null) values.put("name", name);
		if (state != 0) values.put("state", state);
		if (order != 0) values.put("show_order", order);
		if (count != 0) values.put("scount", count);
		if (exists(cr, Stickers.CONTENT_URI, "category=?", category)) {
			return values.size() == 0 ? 1 : cr.update(Stickers.CONTENT_URI, values, "category=?", new String[] {category});
		}
		values.put("category", category);
		values.put("name", name);
		values.put("state", state);
		values.put("show_order", order);
		values.put("scount", count);
		return cr.insert(Stickers.CONTENT_URI, values) == null ? 0 : 1;
	}

	/** Removes a sticker pack: its row and its folder; false when no row was removed. */
	public static boolean deleteStickerInDb(ContentResolver cr, String category) {
		if (cr.delete(Stickers.CONTENT_URI, "category=?", new String[] {category}) < 1) {
			return false;
		}
		FileUtils.deleteQuietly(new File(GlobalConstrants.STICKER_DIR_PATH + category));
		return true;
	}

	/** Sets the body of the message with that packet id (upload states, the sent url, a local path). */
	public static void updateMessageBody(ContentResolver cr, String packetId, String body) {
		ContentValues values = new ContentValues();
		values.put("body", body);
		cr.update(Messages.CONTENT_URI, values, "packet_id=?", new String[] {packetId});
	}

	/**
	 * Stores what was measured for a message: its body unless null, and its media size in
	 * thumbnail_width/height (a picture's or sticker's size; for a voice message the length in
	 * seconds, -1 when unknown, and 0).
	 */
	public static void updateMessageInDb(ContentResolver cr, String packetId, String body, int width, int height) {
		ContentValues values = new ContentValues();
		if (body != null) values.put("body", body);
		values.put("thumbnail_width", width);
		values.put("thumbnail_height", height);
		cr.update(Messages.CONTENT_URI, values, "packet_id=?", new String[] {packetId});
	}

	public static final class Provider {
		public static final Uri CONTENT_URI = uri("providers");
	}

	public static final class Account {
		public static final Uri CONTENT_URI = uri("accounts");

		public static String getUserName(ContentResolver cr, long accountId) {
			Cursor c = cr.query(Uri.withAppendedPath(CONTENT_URI, String.valueOf(accountId)),
					new String[] {"username"}, null, null, null);
			try {
				return c != null && c.moveToFirst() ? c.getString(0) : null;
			} finally {
				if (c != null) c.close();
			}
		}
	}

	public static final class Contacts {
		public static final Uri CONTENT_URI = uri("contacts");
		/** Contacts that have a chat, with the chat's columns (unread_message: the chat's unread text). */
		public static final Uri CONTENT_URI_CHAT_CONTACTS = uri("chatContacts");
		/** Append /providerId/accountId: that account's contacts. */
		public static final Uri CONTENT_URI_CONTACTS_BY = uri("contactsBy");
	}

	/**
	 * The list is the chats joined with their contacts (_id is both ids; last_unread_message is
	 * the chat's unread text, null when read); /chats/id is the chat row itself.
	 */
	public static final class Chats {
		public static final Uri CONTENT_URI = uri("chats");
	}

	/** /messages/chatId: that chat's messages (thread_id). */
	public static final class Messages {
		public static final Uri CONTENT_URI = uri("messages");

		/** Values of the "type" column (2 to 5 are presence changes: joined, away, busy, left). */
		public static final int TYPE_OUTGOING = 0;
		public static final int TYPE_INCOMING = 1;
	}

	/** /groupMembers/chatId: the members of that group chat. */
	public static final class GroupMembers {
		public static final Uri CONTENT_URI = uri("groupMembers");
	}

	public static final class Invitation {
		public static final Uri CONTENT_URI = uri("invitations");
	}

	public static final class Stickers {
		public static final Uri CONTENT_URI = uri("stickers");
	}

	public static final class Themes {
		public static final Uri CONTENT_URI = uri("themes");
	}

	/** Badge counts per (tab, item, subItem); a null item stands for the whole tab. */
	public static final class Notifications {
		public static final Uri CONTENT_URI = uri("notifications");

		private static final String WHERE = "tab=? AND item=? AND subItem=?";

		private static String[] args(String tab, String item, int subItem) {
			return new String[] {tab, item, String.valueOf(subItem)};
		}

		public static int getNotificationCount(ContentResolver cr, String tab, String item, int subItem) {
			Cursor c = item == null
					? cr.query(CONTENT_URI, new String[] {"SUM(count)"}, "tab=?", new String[] {tab}, null)
					: cr.query(CONTENT_URI, new String[] {"count"}, WHERE, args(tab, item, subItem), null);
			try {
				return c.moveToFirst() ? c.getInt(0) : 0;
			} finally {
				c.close();
			}
		}

		public static void setNotificationCount(ContentResolver cr, String tab, String item, int subItem, int count) {
			cr.delete(CONTENT_URI, WHERE, args(tab, item, subItem));
			if (count > 0) {
				ContentValues values = new ContentValues();
				values.put("tab", tab);
				values.put("item", item);
				values.put("subItem", subItem);
				values.put("count", count);
				cr.insert(CONTENT_URI, values);
			}
		}

		public static void addNotificationCount(ContentResolver cr, String tab, String item, int subItem, int count) {
			setNotificationCount(cr, tab, item, subItem, getNotificationCount(cr, tab, item, subItem) + count);
		}

		public static void removeNotificationCount(ContentResolver cr, String tab, String item, int subItem) {
			setNotificationCount(cr, tab, item, subItem, 0);
		}

		/** Drops the chat badge when no chat has unread messages left (in step with XmppConnection.showNotifyCount). */
		public static synchronized void removeChatNotificationIfNeed(ContentResolver cr) {
			Cursor c = cr.query(Chats.CONTENT_URI, new String[] {"_id"}, "last_unread_message IS NOT NULL", null, null);
			try {
				if (c.getCount() == 0) {
					removeNotificationCount(cr, "chatting", "chat", 0);
				}
			} finally {
				c.close();
			}
		}
	}

	/** The local user's own profile, as name/value rows. */
	public static final class UserInfo {
		public static final Uri CONTENT_URI = uri("userinfo");
	}

	/** Name/value settings per provider; provider 1 also holds the app's own preferences (mPref). */
	public static final class ProviderSettings {
		public static final Uri CONTENT_URI = uri("providerSettings");

		public static final String DOMAIN = "domain";
		public static final String PORT = "port";
		public static final String SERVER = "server";
		public static final String USE_TOR = "use_tor";
		public static final String DO_DNS_SRV = "do_dns_srv";
		public static final String REQUIRE_TLS = "require_tls";
		public static final String TLS_CERT_VERIFY = "tls_cert_verify";
		public static final String ALLOW_PLAIN_AUTH = "allow_plain_auth";
		public static final String XMPP_RESOURCE = "xmpp_resource";
		public static final String ENABLE_NOTIFICATION = "enable_notification";
		public static final String RINGTONE = "ringtone";

		/** The connection settings of a provider, as opposed to the app's preferences. */
		public static final String[] CONNECTION_KEYS = {DOMAIN, PORT, SERVER, USE_TOR, DO_DNS_SRV,
				REQUIRE_TLS, TLS_CERT_VERIFY, ALLOW_PLAIN_AUTH, XMPP_RESOURCE};

		public static String getStringValue(ContentResolver cr, long providerId, String name) {
			Cursor c = cr.query(CONTENT_URI, new String[] {"value"}, "provider=? AND name=?",
					new String[] {String.valueOf(providerId), name}, null);
			try {
				return c != null && c.moveToFirst() ? c.getString(0) : null;
			} finally {
				if (c != null) c.close();
			}
		}

		public static void putStringValue(ContentResolver cr, long providerId, String name, String value) {
			ContentValues values = new ContentValues();
			values.put("provider", providerId);
			values.put("name", name);
			values.put("value", value);
			cr.insert(CONTENT_URI, values);
		}

		public static int getIntValue(ContentResolver cr, long providerId, String name) {
			return (int) getLongValue(cr, providerId, name);
		}

		public static void putIntValue(ContentResolver cr, long providerId, String name, int value) {
			putStringValue(cr, providerId, name, String.valueOf(value));
		}

		/** -1 when the value is missing or not a number. */
		public static long getLongValue(ContentResolver cr, long providerId, String name) {
			try {
				return Long.parseLong(getStringValue(cr, providerId, name));
			} catch (Exception e) {
				return -1;
			}
		}

		public static void putLongValue(ContentResolver cr, long providerId, String name, long value) {
			putStringValue(cr, providerId, name, String.valueOf(value));
		}

		/** -1 when the value is missing or not a number. */
		public static float getFloatValue(ContentResolver cr, long providerId, String name) {
			try {
				return Float.parseFloat(getStringValue(cr, providerId, name));
			} catch (Exception e) {
				return -1;
			}
		}

		public static void putFloatValue(ContentResolver cr, long providerId, String name, float value) {
			putStringValue(cr, providerId, name, String.valueOf(value));
		}

		public static void putNullValue(ContentResolver cr, long providerId, String name) {
			putStringValue(cr, providerId, name, null);
		}

		public static void setXmppResource(ContentResolver cr, long providerId, String resource) {
			putStringValue(cr, providerId, XMPP_RESOURCE, resource);
		}

		/** A provider's settings read from a name/value cursor; the setters write through. */
		public static class QueryMap {
			private Cursor mCursor;
			private final ContentResolver mResolver;
			private final long mProviderId;
			private final HashMap<String, String> mValues = new HashMap<String, String>();

			public QueryMap(Cursor cursor, ContentResolver resolver, long providerId,
					boolean keepUpdated, Handler handler) {
				mCursor = cursor;
				mResolver = resolver;
				mProviderId = providerId;
				load();
			}

			private void load() {
				mValues.clear();
				if (mCursor == null) return;
				mCursor.moveToPosition(-1);
				while (mCursor.moveToNext()) {
					mValues.put(mCursor.getString(0), mCursor.getString(1));
				}
			}

			public void requery() {
				if (mCursor != null) mCursor.close();
				mCursor = mResolver.query(CONTENT_URI, new String[] {"name", "value"}, "provider=?",
						new String[] {String.valueOf(mProviderId)}, null);
				load();
			}

			public void close() {
				if (mCursor != null) mCursor.close();
			}

			private void put(String name, String value) {
				mValues.put(name, value);
				putStringValue(mResolver, mProviderId, name, value);
			}

			private boolean getBoolean(String name, boolean def) {
				String v = mValues.get(name);
				return v == null ? def : Boolean.parseBoolean(v);
			}

			public String getDomain() { return mValues.get(DOMAIN); }
			public void setDomain(String domain) { put(DOMAIN, domain); }

			public int getPort() {
				try {
					return Integer.parseInt(mValues.get(PORT));
				} catch (Exception e) {
					return 0;
				}
			}
			public void setPort(int port) { put(PORT, String.valueOf(port)); }

			public String getServer() { return mValues.get(SERVER); }
			public void setServer(String server) { put(SERVER, server); }

			public boolean getUseTor() { return getBoolean(USE_TOR, false); }
			public boolean getDoDnsSrv() { return getBoolean(DO_DNS_SRV, true); }
			public void setDoDnsSrv(boolean on) { put(DO_DNS_SRV, String.valueOf(on)); }
			public boolean getRequireTls() { return getBoolean(REQUIRE_TLS, true); }
			public void setRequireTls(boolean on) { put(REQUIRE_TLS, String.valueOf(on)); }
			public boolean getTlsCertVerify() { return getBoolean(TLS_CERT_VERIFY, true); }
			public void setTlsCertVerify(boolean on) { put(TLS_CERT_VERIFY, String.valueOf(on)); }
			public boolean getAllowPlainAuth() { return getBoolean(ALLOW_PLAIN_AUTH, false); }
			public void setAllowPlainAuth(boolean on) { put(ALLOW_PLAIN_AUTH, String.valueOf(on)); }
			public String getXmppResource() { return mValues.get(XMPP_RESOURCE); }
			public void setEnableNotification(boolean on) { put(ENABLE_NOTIFICATION, String.valueOf(on)); }
			public void setRingtoneURI(String uri) { put(RINGTONE, uri); }
		}
	}
}
