package com.norvaro.pica.app.im.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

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
	}

	public static final class Chats {
		public static final Uri CONTENT_URI = uri("chats");
	}

	public static final class Messages {
		public static final Uri CONTENT_URI = uri("messages");
	}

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

	public static final class Notifications {
		public static final Uri CONTENT_URI = uri("notifications");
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
