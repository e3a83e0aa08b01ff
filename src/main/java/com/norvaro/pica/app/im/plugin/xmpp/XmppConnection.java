/*
 * Owns one Smack XMPPConnection and mirrors the server's state into the app's content provider:
 * the roster into Imps.Contacts, chats and messages into Imps.Chats and Imps.Messages, and
 * invitations and room members into their tables. Callers set ids with initUser, then call login,
 * which connects, signs in, installs every listener through listen and moves the state from 1 to
 * 2, or to 0 on failure. Contact, block, hide and search calls check online() and return -202 when
 * not signed in. Server queries go as QueryIQ to the "pica." subdomain, and pushes arrive as
 * PushExtension and become broadcasts.
 */
package com.norvaro.pica.app.im.plugin.xmpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import com.norvaro.pica.R;

import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.IChatSessionManager;
import com.norvaro.pica.app.im.IContactListManager;
import com.norvaro.pica.app.im.IFindFriendManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.app.adapter.ConnectionListenerAdapter;
import com.norvaro.pica.app.im.engine.Contact;
import com.norvaro.pica.app.im.engine.ImException;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.service.StatusBarNotifier;
import com.norvaro.pica.util.PicaApiUtility;
import com.norvaro.pica.ui.MainTabNavigationActivity;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * The app's connection to its chat server over Smack: registration steps, sign-in, and the
 * server's own key/value queries (IQs to the "pica." component of the domain).
 */
public class XmppConnection implements IImConnection, IFindFriendManager, IChatSessionManager, IContactListManager {
	/**
	 * Shared by query IQs and push extensions; the static block registers a parser for each under
	 * it.
	 */
	public static final String QUERY_NAMESPACE = "urn:pica:query";
	/** JVM property naming the trust store that holds the chat server's certificate. */
	public static final String TRUSTSTORE_PROPERTY = "pica.xmpp.truststore";

	/**
	 * Keyed by domain and read by getXmppConnection.
	 */
	public static HashMap<String, XmppConnection> mConnections = new HashMap<String, XmppConnection>();

	static {
		// Registered once per class load so that replies parse into QueryIQ and pushes into
		// PushExtension; without them, query() would see no QueryIQ and return null for every
		// answer.
		ProviderManager.getInstance().addIQProvider("query", QUERY_NAMESPACE, new QueryProvider());
		ProviderManager.getInstance().addExtensionProvider("push", QUERY_NAMESPACE, new PushProvider());
	}

	private final Context mContext;
	/**
	 * Set by initUser. They select the settings and account rows and fill the provider and account
	 * columns of new contact and invitation rows.
	 */
	private long mProviderId;
	private long mAccountId;
	/**
	 * Null before login and after logout; send, myAddress and the roster helpers use it directly,
	 * so they must run while signed in.
	 */
	private XMPPConnection mConnection;
	/**
	 * Holds 0 when not connected, 1 while login runs and 2 when signed in. It is volatile because
	 * Smack's listener threads write it through setState and other threads read it.
	 */
	private volatile int mState = 0;
	/**
	 * Open sessions keyed by address: a partner's bare address for one-to-one chats, the room
	 * address for rooms.
	 */
	private final HashMap<String, XmppChatSession> mSessions = new HashMap<String, XmppChatSession>();
	/**
	 * Guarded by synchronizing on the list itself in register, unregister and setState.
	 */
	private final List<ConnectionListenerAdapter> mListeners = new ArrayList<ConnectionListenerAdapter>();

	public XmppConnection(Context context) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		mContext = context;
	}

	public static XmppConnection getXmppConnection(String domain) {
		return mConnections.get(domain);
	}

	/**
	 * Must run before login, which reads the account row and the provider settings through these
	 * ids. A provider id below 1 throws and leaves the previous ids in place.
	 */
	public void initUser(long providerId, long accountId) throws ImException {
		if (providerId < 1) {
			throw new ImException("no provider");
		}
		mProviderId = providerId;
		mAccountId = accountId;
	}

	private Imps.ProviderSettings.QueryMap loadSettings() {
		ContentResolver cr = mContext.getContentResolver();
		Cursor c = cr.query(Imps.ProviderSettings.CONTENT_URI, new String[] {"name", "value"}, "provider=?",
				new String[] {Long.toString(mProviderId)}, null);
		// The cursor is handed to the QueryMap, which login closes in its finally block.
		return new Imps.ProviderSettings.QueryMap(c, cr, mProviderId, false, null);
	}

	/** Connects as the provider settings say: domain, server or DNS SRV, TLS and certificate checks. */
	private XMPPConnection connect(Imps.ProviderSettings.QueryMap settings) throws XMPPException {
		// Falls back to the app's default domain when the settings name none.
		String domain = settings.getDomain() == null ? GlobalConstrants.server_domain : settings.getDomain();
		String server = settings.getServer();
		ConnectionConfiguration config;
		// With DNS SRV requested or no server set, Smack finds the host from the domain; otherwise
		// the given host is used on the settings' port, or 5222 when the port is 0.
		if (settings.getDoDnsSrv() || server == null || server.length() == 0) {
			config = new ConnectionConfiguration(domain);
		} else {
			config = new ConnectionConfiguration(server, settings.getPort() == 0 ? 5222 : settings.getPort(), domain);
		}
		config.setSecurityMode(settings.getRequireTls() ? ConnectionConfiguration.SecurityMode.required
				: ConnectionConfiguration.SecurityMode.enabled);
		// One flag drives every certificate check together; with verification off, self-signed
		// certificates are accepted as well.
		boolean verify = settings.getTlsCertVerify();
		config.setVerifyChainEnabled(verify);
		config.setVerifyRootCAEnabled(verify);
		config.setNotMatchingDomainCheckEnabled(verify);
		config.setExpiredCertificatesCheckEnabled(verify);
		config.setSelfSignedCertificateEnabled(!verify);
		// A trust store is used only when the JVM property is set, and it is read as a JKS store.
		if (System.getProperty(TRUSTSTORE_PROPERTY) != null) {
			config.setTruststorePath(System.getProperty(TRUSTSTORE_PROPERTY));
			config.setTruststoreType("JKS");
			config.setTruststorePassword("changeit");
		}
		// Smack will not reconnect on its own, so a dropped connection is reported through
		// connectionClosedOnError and ends in state 0.
		config.setReconnectionAllowed(false);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		// Checked after connect because only then is it known whether TLS was negotiated; the
		// connection is closed before throwing so no socket stays open.
		if (!settings.getAllowPlainAuth() && !connection.isUsingTLS()) {
			connection.disconnect();
			throw new XMPPException("plain authentication without TLS is not allowed");
		}
		return connection;
	}

	/**
	 * One registration step (joinRequest, veriCode, newRegisterOK) sent from a throw-away
	 * in-band registered account, which is deleted again. Returns {result, value[, extra]}, or
	 * null when the server can't be reached.
	 */
	public String[] signinAccount(Imps.ProviderSettings.QueryMap settings, String username, String password,
			String token, String tokenValue, Vector<String> vtoken, Vector<String> vtokenValue) {
		XMPPConnection connection = null;
		try {
			connection = connect(settings);
			AccountManager accounts = new AccountManager(connection);
			// UUID text without dashes is 32 hex digits, so each step gets its own guest name, reg
			// followed by 32 hex digits, and steps running at the same time do not collide.
			String guest = "reg" + UUID.randomUUID().toString().replace("-", "");
			String guestPassword = UUID.randomUUID().toString();
			accounts.createAccount(guest, guestPassword);
			connection.login(guest, guestPassword, GlobalConstrants.XMPP_RESOURCE);
			Map<String, String> query = new HashMap<String, String>();
			query.put("cmd", "signin");
			query.put("token", token);
			query.put("username", username);
			query.put("password", password);
			query.put("tokenValue", tokenValue);
			// Extra pairs are matched by index, so vtokenValue must be at least as long as vtoken
			// or get throws; a key repeating a fixed key overwrites it.
			for (int i = 0; i < vtoken.size(); i++) {
				query.put(vtoken.get(i), vtokenValue.get(i));
			}
			Map<String, String> answer = query(connection, IQ.Type.SET, query);
			// The guest account is deleted before the answer is checked, so it is removed even
			// when no answer came back.
			accounts.deleteAccount();
			if (answer == null) {
				return null;
			}
			// Gives two elements when the answer has no extra item and three otherwise; a missing
			// result or value item appears as a null element.
			return answer.get("extra") == null ? new String[] {answer.get("result"), answer.get("value")}
					: new String[] {answer.get("result"), answer.get("value"), answer.get("extra")};
		} catch (XMPPException e) {
			DebugConfig.error("XmppConnection", "signinAccount: " + e);
			return null;
		} finally {
			// Runs on every path, so the throw-away connection is closed after success, after a
			// null answer and after an exception.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Signs in with the account row of initUser; blocks, and leaves getState() at 2 or 0. */
	public void login() {
		// Written directly rather than through setState, so listeners are not told that an attempt
		// started.
		mState = 1;
		Imps.ProviderSettings.QueryMap settings = loadSettings();
		try {
			ContentResolver cr = mContext.getContentResolver();
			Cursor c = cr.query(Uri.withAppendedPath(Imps.Account.CONTENT_URI, String.valueOf(mAccountId)),
					new String[] {"username", "pw"}, null, null, null);
			String user = null, password = null;
			if (c != null) {
				if (c.moveToFirst()) {
					user = c.getString(0);
					password = c.getString(1);
				}
				c.close();
			}
			mConnection = connect(settings);
			String resource = settings.getXmppResource();
			// The resource from the settings is used when present; otherwise the app's default
			// resource.
			mConnection.login(user, password, resource == null ? GlobalConstrants.XMPP_RESOURCE : resource);
			// Added only after a successful sign-in, so these callbacks never see a failed login.
			// Closed or failed connections set state 0 and notify listeners.
			mConnection.addConnectionListener(new ConnectionListener() {
				public void connectionClosed() { setState(0); }
				public void connectionClosedOnError(Exception e) { setState(0); }
				public void reconnectingIn(int seconds) { }
				public void reconnectionSuccessful() { setState(2); }
				public void reconnectionFailed(Exception e) { setState(0); }
			});
			// listen runs before the state becomes 2, so the roster is copied and every listener
			// is in place before observers see the connection as signed in.
			listen();
			setState(2);
		} catch (XMPPException e) {
			DebugConfig.error("XmppConnection", "login: " + e);
			if (mConnection != null) {
				mConnection.disconnect();
			}
			// The failure path resets the state without notifying listeners, the same as the start
			// of the attempt.
			mState = 0;
		} finally {
			settings.close();
		}
	}

	public void logout() {
		if (mConnection != null) {
			// Clearing the field afterwards makes online() false and makes getDomain fall back to
			// the default domain.
			mConnection.disconnect();
			mConnection = null;
		}
		mState = 0;
	}

	public int getState() {
		return mState;
	}

	/**
	 * Each registered adapter gets the change posted to its own handler's thread, with a null
	 * error.
	 */
	private void setState(int state) {
		mState = state;
		synchronized (mListeners) {
			for (ConnectionListenerAdapter listener : mListeners) {
				listener.post(this, state, null);
			}
		}
	}

	public void registerConnectionListener(ConnectionListenerAdapter listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void unregisterConnectionListener(ConnectionListenerAdapter listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	public IFindFriendManager getFindFriendManager() {
		return this;
	}

	public IChatSessionManager getChatSessionManager() {
		return this;
	}

	public IContactListManager getContactListManager() {
		return this;
	}

	/** Invites the members into the room through the signed-in connection of the provider. */
	public XmppChatGroupManager getChatGroupManager() {
		// Prefers the connection ImApp holds for this provider, which may be another instance;
		// falls back to this one when that connection is not an XmppConnection.
		IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
		return new XmppChatGroupManager(conn instanceof XmppConnection ? (XmppConnection) conn : this);
	}

	ContentResolver resolver() {
		return mContext.getContentResolver();
	}

	String getDomain() {
		// Without a connection, the app's default domain is returned; with one, the service name
		// the server reported.
		return mConnection == null ? GlobalConstrants.server_domain : mConnection.getServiceName();
	}

	String myAddress() {
		return StringUtils.parseBareAddress(mConnection.getUser());
	}

	void send(Packet packet) {
		mConnection.sendPacket(packet);
	}

	// ---- the roster, kept in Imps.Contacts ----

	private void listen() {
		Roster roster = mConnection.getRoster();
		// Manual mode keeps Smack from answering subscription requests itself, so
		// subscriptionChanged and the approve or decline calls decide.
		roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
		// Copies each entry already on the roster first; the listener below then keeps the table
		// current.
		for (RosterEntry entry : roster.getEntries()) {
			saveEntry(entry);
		}
		roster.addRosterListener(new RosterListener() {
			public void entriesAdded(Collection<String> addresses) { entriesUpdated(addresses); }

			public void entriesUpdated(Collection<String> addresses) {
				for (String address : addresses) {
					RosterEntry entry = mConnection.getRoster().getEntry(address);
					if (entry != null) saveEntry(entry);
				}
			}

			public void entriesDeleted(Collection<String> addresses) { }

			public void presenceChanged(Presence presence) {
				ContentValues values = new ContentValues();
				// Writes 2 for an available presence and 5 for any other. Rows are matched by bare
				// address, so every resource of a contact updates the same row.
				values.put("mode", presence.isAvailable() ? 2 : 5);
				resolver().update(Imps.Contacts.CONTENT_URI, values, "username=?",
						new String[] {StringUtils.parseBareAddress(presence.getFrom())});
			}
		});
		mConnection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				// Every presence packet comes here; subscriptionChanged acts only on subscribe,
				// unsubscribe and unsubscribed and ignores the rest.
				subscriptionChanged((Presence) packet);
			}
		}, new PacketTypeFilter(Presence.class));
		mConnection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				Message message = (Message) packet;
				// Skips room traffic: groupchat messages and messages with the MUC user extension,
				// such as invitations, are left to the room and invitation listeners.
				if (message.getBody() != null && message.getType() != Message.Type.groupchat
						&& message.getExtension("x", "http://jabber.org/protocol/muc#user") == null) {
					String from = StringUtils.parseBareAddress(message.getFrom());
					// The sender's chat is opened, or created with a contact row of type 1 when
					// the sender is unknown, before the message is stored.
					long chatId = openChat(from, contactName(from), 1);
					storeMessage(chatId, message.getPacketID(), from, message.getBody(), Imps.Messages.TYPE_INCOMING);
				}
			}
		}, new PacketTypeFilter(Message.class));
		mConnection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				String from = packet.getFrom() == null ? null : StringUtils.parseBareAddress(packet.getFrom());
				String server = getDomain();
				// A push is taken only when it has no sender or comes from the server itself or
				// its "pica." component; pushes from any other address are ignored.
				if (from == null || from.equals(server) || from.equals("pica." + server)) {
					serverPush((PushExtension) packet.getExtension("push", QUERY_NAMESPACE));
				}
			}
		}, new PacketExtensionFilter("push", QUERY_NAMESPACE));
		MultiUserChat.addInvitationListener(mConnection, new InvitationListener() {
			public void invitationReceived(Connection conn, String room, String inviter, String reason, String password, Message message) {
				ContentValues values = new ContentValues();
				values.put("providerId", mProviderId);
				values.put("accountId", mAccountId);
				values.put("inviteId", room);
				// the server names an inviter inside the room by its room address (room/nickname); nicknames are phones
				String sender = StringUtils.parseBareAddress(inviter);
				if (sender.equals(StringUtils.parseBareAddress(room))) sender = StringUtils.parseResource(inviter) + "@" + getDomain();
				values.put("sender", profileName(sender));
				values.put("inviter", sender);
				values.put("groupName", StringUtils.parseName(room));
				values.put("note", reason);
				Uri uri = resolver().insert(Imps.Invitation.CONTENT_URI, values);
				// Observers of event 6000 receive the id of the new invitation row, which is the
				// id acceptInvitation and rejectInvitation take.
				NotificationCenter.getInstance().postNotificationName(6000, ContentUris.parseId(uri));
			}
		});
	}

	/**
	 * A server push (a headline message with <push xmlns="urn:pica:query">) becomes the broadcast
	 * its item "action" names, the other items as string extras. A new daily question also
	 * posts the event notification, which opens the quiz from the main screen.
	 */
	private void serverPush(PushExtension push) {
		String action = push.items.get("action");
		if (action == null) {
			return;
		}
		// Example: items {action=X, id=7} broadcast an intent with action X and the string extra
		// id=7.
		Intent intent = new Intent(action);
		for (Map.Entry<String, String> e : push.items.entrySet()) {
			if (!"action".equals(e.getKey())) {
				intent.putExtra(e.getKey(), e.getValue());
			}
		}
		mContext.sendBroadcast(intent);
		if ("EVENT_QUESTION".equals(action)) {
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent open = new Intent("android.intent.action.EVENT_QUESTION");
			open.setClass(mContext, MainTabNavigationActivity.class);
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Notification.Builder builder = new Notification.Builder(mContext);
			// Notification channels exist only from API 26, so the channel is created and set only
			// there; older versions build without one.
			if (Build.VERSION.SDK_INT >= 26) {
				nm.createNotificationChannel(new NotificationChannel("event", mContext.getString(R.string.student_event_name),
						NotificationManager.IMPORTANCE_DEFAULT));
				builder.setChannelId("event");
			}
			builder.setSmallIcon(R.drawable.more_event).setAutoCancel(true)
					.setContentTitle(mContext.getString(R.string.student_event_name))
					.setContentIntent(PendingIntent.getActivity(mContext, 0, open,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			// A fixed id means a new question replaces the previous notification rather than
			// adding another.
			nm.notify(StatusBarNotifier.event_notify_start_id, builder.getNotification());
		}
	}

	/** Keeps a roster entry as a contact: friends (4) when either side has agreed, else request sent (2). */
	private void saveEntry(RosterEntry entry) {
		RosterPacket.ItemType type = entry.getType();
		if (type == RosterPacket.ItemType.none && entry.getStatus() == null) {
			return;   // no relation either way and no request pending (a request cancelled or refused)
		}
		// Example: both or to gives 4, from gives 4 through the override below, and none with a
		// pending request gives 2.
		int subscription = type == RosterPacket.ItemType.both || type == RosterPacket.ItemType.to ? 4 : 2;
		if (type == RosterPacket.ItemType.from) {   // we agreed to theirs, whether or not ours is answered yet
			subscription = 4;
		}
		boolean hidden = false;
		// The entry counts as hidden if any of its groups is named Hidden, and it is then saved
		// with type 4, otherwise 0.
		for (RosterGroup group : entry.getGroups()) {
			hidden |= HIDDEN_GROUP.equals(group.getName());
		}
		ContentValues values = new ContentValues();
		values.put("subscriptionType", subscription);
		// The roster name is put only when set, so a null name does not blank a stored nickname.
		if (entry.getName() != null) values.put("nickname", entry.getName());
		saveContact(entry.getUser(), values, hidden ? 4 : 0);
	}

	private static final String HIDDEN_GROUP = "Hidden";

	/** Updates the contact row of the address (keeping a blocked or star type), or makes one of the given type. */
	private synchronized long saveContact(String address, ContentValues values, int type) {
		// Synchronized so that two threads saving the same new address cannot both find no row and
		// insert twice.
		Cursor c = resolver().query(Imps.Contacts.CONTENT_URI, new String[] {"_id", "type"}, "username=?",
				new String[] {address}, null);
		try {
			if (c.moveToFirst()) {
				// Rows of type 3 or 6 keep their type on update; any other type is overwritten by
				// the one passed in.
				if (c.getInt(1) != 3 && c.getInt(1) != 6) values.put("type", type);
				resolver().update(ContentUris.withAppendedId(Imps.Contacts.CONTENT_URI, c.getLong(0)), values, null, null);
				// Returns the existing row's id, which openChat also uses as the chat id.
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		values.put("provider", mProviderId);
		values.put("account", mAccountId);
		values.put("username", address);
		values.put("type", type);
		if (!values.containsKey("nickname")) values.put("nickname", StringUtils.parseName(address));
		return ContentUris.parseId(resolver().insert(Imps.Contacts.CONTENT_URI, values));
	}

	private void subscriptionChanged(Presence presence) {
		String from = StringUtils.parseBareAddress(presence.getFrom());
		Contact contact = getContact(from);
		ContentValues values = new ContentValues();
		if (presence.getType() == Presence.Type.subscribe) {
			// A subscribe from someone we asked (sub_type 2) is their answer, so we confirm with
			// subscribed and mark them friends. Any other subscribe is a new request, stored as 3
			// with its greeting and the sender's profile nickname.
			if (contact != null && contact.sub_type == 2) {
				// the other side agreed to our request and asks back
				send(presence(Presence.Type.subscribed, from, null));
				values.put("subscriptionType", 4);
			} else {
				values.put("subscriptionType", 3);
				values.put("subscriptionMessage", presence.getStatus());
				values.put("nickname", profileName(from));
			}
			saveContact(from, values, 0);
			countRequests();
			// Only new requests put a nickname, so only they raise a status-bar notice.
			if (values.containsKey("nickname")) StatusBarNotifier.notifyRequest(mContext, mProviderId, from, values.getAsString("nickname"));
			mContext.sendBroadcast(new Intent(FRIEND_LIST_RELOAD));
		} else if ((presence.getType() == Presence.Type.unsubscribed && contact != null && contact.sub_type == 2)
				|| (presence.getType() == Presence.Type.unsubscribe && contact != null && contact.sub_type == 3)) {
			// The row is removed only when the refusal or withdrawal matches a pending request:
			// unsubscribed answering our request (2), or unsubscribe withdrawing theirs (3).
			resolver().delete(Imps.Contacts.CONTENT_URI, "username=?", new String[] {from});
			countRequests();
			mContext.sendBroadcast(new Intent(FRIEND_LIST_RELOAD));
		}
	}

	/** The Find tab's badge: the friend requests waiting for an answer. */
	private void countRequests() {
		// The cursor serves only to count rows in state 3, and that count becomes the badge.
		Cursor c = resolver().query(Imps.Contacts.CONTENT_URI, new String[] {"_id"}, "subscriptionType=3", null, null);
		Imps.Notifications.setNotificationCount(resolver(), "find", "request", 0, c.getCount());
		c.close();
		mContext.sendBroadcast(new Intent("broadcast_update_widget"));
	}

	private static final String FRIEND_LIST_RELOAD = "com.norvaro.pica.FRIEND_LIST_RELOAD";

	private static Presence presence(Presence.Type type, String to, String status) {
		Presence presence = new Presence(type);
		presence.setTo(to);
		presence.setStatus(status);
		return presence;
	}

	/** The nickname of the address's profile, else its phone. */
	private static String profileName(String address) {
		// Looks the profile up by the address's local part. A missing profile or an empty nickname
		// falls back to that local part.
		Map<String, String> profile = PicaApiUtility.getProfile(StringUtils.parseName(address), false);
		String name = profile == null ? null : profile.get("nickname");
		return name == null || name.length() == 0 ? StringUtils.parseName(address) : name;
	}

	private String contactName(String address) {
		Contact contact = getContact(address);
		// Uses the stored nickname whenever a row exists, even when that nickname is null.
		return contact == null ? StringUtils.parseName(address) : contact.getName();
	}

	public Contact getContact(String address) {
		Cursor c = resolver().query(Imps.Contacts.CONTENT_URI, new String[] {"nickname", "subscriptionType",
				"subscriptionMessage", "statusMessage", "gender", "region", "facebookid", "favor"}, "username=?",
				new String[] {address}, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			// Distance stays 0 and Facebook info stays null on a contact read from the table.
			Contact contact = new Contact(new XmppAddress(address), c.getString(0));
			contact.sub_type = c.getInt(1);
			contact.setGreeting(c.getString(2));
			contact.setProfile(c.getString(3), c.getString(4), c.getString(5));
			contact.setFacebookId(c.getString(6));
			contact.favor = c.getInt(7);
			return contact;
		} finally {
			c.close();
		}
	}

	private boolean online() {
		// Needs all three: state 2 from login, a connection object, and Smack still reporting it
		// connected.
		return mState == 2 && mConnection != null && mConnection.isConnected();
	}

	public int approveSubscription(Contact contact) {
		if (!online()) return -202;
		String address = contact.getAddress().getAddress();
		// subscribed answers their request and subscribe asks back, so both sides end up
		// subscribed; the row is marked friend and its greeting cleared.
		send(presence(Presence.Type.subscribed, address, null));
		send(presence(Presence.Type.subscribe, address, null));
		ContentValues values = new ContentValues();
		values.put("subscriptionType", 4);
		values.putNull("subscriptionMessage");
		// Profile fields are copied only when non-null, so missing values do not erase stored
		// ones.
		if (contact.getStatus() != null) values.put("statusMessage", contact.getStatus());
		if (contact.getGender() != null) values.put("gender", contact.getGender());
		if (contact.getRegion() != null) values.put("region", contact.getRegion());
		if (contact.getFacebookId() != null) values.put("facebookid", contact.getFacebookId());
		saveContact(address, values, 0);
		countRequests();
		return 0;
	}

	public int declineSubscription(Contact contact) {
		if (!online()) return -202;
		String address = contact.getAddress().getAddress();
		send(presence(Presence.Type.unsubscribed, address, null));
		// Refuses on the server, then removes the contact row locally without touching the roster.
		resolver().delete(Imps.Contacts.CONTENT_URI, "username=?", new String[] {address});
		countRequests();
		return 0;
	}

	public int cancelRequest(Contact contact) {
		if (!online()) return -202;
		String address = contact.getAddress().getAddress();
		// Withdraws the request and drops the roster entry; if the roster removal throws, -1 is
		// returned and the contact row is kept.
		send(presence(Presence.Type.unsubscribe, address, null));
		try {
			RosterEntry entry = mConnection.getRoster().getEntry(address);
			if (entry != null) mConnection.getRoster().removeEntry(entry);
		} catch (XMPPException e) {
			return -1;
		}
		resolver().delete(Imps.Contacts.CONTENT_URI, "username=?", new String[] {address});
		return 0;
	}

	/** A friend request carrying a greeting (the presence status). */
	public int requestSubscription(Contact contact, String greeting) {
		if (!online()) return -202;
		String address = contact.getAddress().getAddress();
		// The greeting travels as the presence status, which the receiver's subscriptionChanged
		// stores as subscriptionMessage.
		send(presence(Presence.Type.subscribe, address, greeting));
		ContentValues values = new ContentValues();
		values.put("subscriptionType", 2);
		values.put("nickname", contact.getName());
		saveContact(address, values, 0);
		return 0;
	}

	/** Blocks (XEP-0191) or unblocks an address; the contact's type becomes 3, or 0 again. */
	private int block(String address, boolean block) {
		if (!online()) return -202;
		BlockIQ iq = new BlockIQ(block, address);
		// The collector is created before sending so a quick reply is not missed, and it is
		// cancelled once a result or timeout comes back.
		PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		send(iq);
		IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		// A timeout, which gives null, or a non-result reply returns -1 and leaves the row
		// unchanged.
		if (answer == null || answer.getType() != IQ.Type.RESULT) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("type", block ? 3 : 0);
		// Matched by username, so blocking an address with no contact row changes the server but
		// no local row.
		resolver().update(Imps.Contacts.CONTENT_URI, values, "username=?", new String[] {address});
		return 0;
	}

	public int blockContact(String address) {
		return block(address, true);
	}

	public int unBlockContact(String address) {
		return block(address, false);
	}

	/** Hiding is kept on the server as the roster group "Hidden"; the contact's type becomes 4, or 0 again. */
	private int hide(String address, boolean hide) {
		if (!online()) return -202;
		try {
			Roster roster = mConnection.getRoster();
			RosterEntry entry = roster.getEntry(address);
			// The Hidden group is created the first time it is needed.
			RosterGroup group = roster.getGroup(HIDDEN_GROUP) != null ? roster.getGroup(HIDDEN_GROUP) : roster.createGroup(HIDDEN_GROUP);
			// With no roster entry, nothing changes on the server, yet the local type below still
			// changes.
			if (entry != null && hide) group.addEntry(entry);
			if (entry != null && !hide && group.contains(entry)) group.removeEntry(entry);
		} catch (XMPPException e) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("type", hide ? 4 : 0);
		resolver().update(Imps.Contacts.CONTENT_URI, values, "username=?", new String[] {address});
		return 0;
	}

	public int hideContact(String address) {
		return hide(address, true);
	}

	public int unHideContact(String address) {
		return hide(address, false);
	}

	public void clearHistoryMessages(String address) {
		XmppChatSession session = mSessions.get(address);
		// Uses the open session's chat id, else the contact's id; with neither, the delete runs
		// with -1 as the thread id.
		long chatId = session != null ? session.getId() : contactId(address);
		resolver().delete(Imps.Messages.CONTENT_URI, "thread_id=?", new String[] {String.valueOf(chatId)});
	}

	public int setContactName(String address, String nickname) {
		if (!online()) return -202;
		// The roster name changes only when an entry exists; the local nickname is updated either
		// way.
		RosterEntry entry = mConnection.getRoster().getEntry(address);
		if (entry != null) entry.setName(nickname);
		ContentValues values = new ContentValues();
		values.put("nickname", nickname);
		resolver().update(Imps.Contacts.CONTENT_URI, values, "username=?", new String[] {address});
		return 0;
	}

	private long contactId(String address) {
		Cursor c = resolver().query(Imps.Contacts.CONTENT_URI, new String[] {"_id"}, "username=?", new String[] {address}, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	// ---- chats, kept in Imps.Chats and Imps.Messages ----

	/** The chat of an address (its contact's id), made with a contact row of that type if needed. */
	long openChat(String address, String name, int type) {
		// Chat ids equal contact row ids, so each address has at most one chat and a room gets a
		// contact row too.
		long id = contactId(address);
		if (id < 0) {
			ContentValues values = new ContentValues();
			values.put("nickname", name);
			id = saveContact(address, values, type);
		}
		ContentValues chat = new ContentValues();
		chat.put("_id", id);
		// Type 2 marks a room chat with groupchat 1; type 1 and any other type give a one-to-one
		// chat.
		chat.put("groupchat", type == 2 ? 1 : 0);
		Cursor c = resolver().query(ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, id), new String[] {"_id"}, null, null, null);
		boolean exists = c.moveToFirst();
		c.close();
		// Inserted only when missing, so reopening keeps the existing chat row and its fields.
		if (!exists) {
			resolver().insert(Imps.Chats.CONTENT_URI, chat);
		}
		return id;
	}

	void storeMessage(long chatId, String packetId, String from, String body, int type) {
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("thread_id", chatId);
		values.put("packet_id", packetId);
		values.put("nickname", from);
		values.put("body", body);
		values.put("date", now);
		values.put("type", type);
		ContentValues chat = new ContentValues();
		chat.put("last_message_date", now);
		// An incoming body stays as the chat's unread text, which showNotifyCount counts; an
		// outgoing message clears it to null.
		chat.put("last_unread_message", type == Imps.Messages.TYPE_INCOMING ? body : null);
		resolver().update(ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, chatId), chat, null, null);
		ContentValues contact = new ContentValues();
		contact.put("last_message_date", now);
		// The contact row with the same id gets the date and body in either direction.
		contact.put("last_unread_message", body);
		resolver().update(ContentUris.withAppendedId(Imps.Contacts.CONTENT_URI, chatId), contact, null, null);
		// the message goes in last: a ChatView showing the chat then finds the chat unread and marks it read
		resolver().insert(Imps.Messages.CONTENT_URI, values);
		// Only incoming messages refresh the badge, the widget and the status bar.
		if (type == Imps.Messages.TYPE_INCOMING) {
			showNotifyCount();
			mContext.sendBroadcast(new Intent("broadcast_update_widget"));
			StatusBarNotifier.notifyChat(mContext, chatId, body);
		}
	}

	public IChatSession createChatSession(String address) {
		// Reuses an open session; otherwise one is made on the address's chat and kept until leave
		// removes it.
		XmppChatSession session = mSessions.get(address);
		if (session == null) {
			session = new XmppChatSession(this, openChat(address, contactName(address), 1), address, null);
			mSessions.put(address, session);
		}
		return session;
	}

	public IChatSession getChatSession(String address) {
		return mSessions.get(address);
	}

	/** Joins a room (made by joining, as the server allows) under the own phone as nickname. */
	MultiUserChat joinRoom(String roomAddress) {
		// Returns null when offline or when the join throws, and callers treat null as no room.
		if (!online()) {
			return null;
		}
		MultiUserChat muc = new MultiUserChat(mConnection, roomAddress);
		try {
			// The room nickname is the local part of our own address.
			muc.join(StringUtils.parseName(mConnection.getUser()));
		} catch (XMPPException e) {
			DebugConfig.error("XmppConnection", "join " + roomAddress + ": " + e);
			return null;
		}
		return muc;
	}

	/**
	 * Keeps a joined room's messages (all but the echo of our own) in its chat, and its occupants
	 * (nickname = phone) as the chat's member rows.
	 */
	void openRoomChat(XmppChatSession session, final String roomAddress) {
		// Registered under the room address so later lookups by room find this session.
		mSessions.put(roomAddress, session);
		final String me = StringUtils.parseName(mConnection.getUser());
		final long chatId = contactId(roomAddress);
		PacketListener occupants = new PacketListener() {
			public void processPacket(Packet packet) {
				String member = StringUtils.parseResource(packet.getFrom()) + "@" + getDomain();
				// Deleting first and inserting only for available presences keeps one row per
				// member and removes members who leave.
				resolver().delete(Imps.GroupMembers.CONTENT_URI, "groupId=? AND username=?",
						new String[] {String.valueOf(chatId), member});
				if (((Presence) packet).isAvailable()) {
					ContentValues values = new ContentValues();
					values.put("groupId", chatId);
					values.put("username", member);
					values.put("nickname", contactName(member));
					resolver().insert(Imps.GroupMembers.CONTENT_URI, values);
				}
			}
		};
		session.mMuc.addParticipantListener(occupants);
		// Current occupants go through the same listener so the table starts with everyone already
		// in the room.
		for (Iterator<String> it = session.mMuc.getOccupants(); it.hasNext(); ) {
			occupants.processPacket(session.mMuc.getOccupantPresence(it.next()));
		}
		session.mMuc.addMessageListener(new PacketListener() {
			public void processPacket(Packet packet) {
				Message message = (Message) packet;
				String nick = StringUtils.parseResource(message.getFrom());
				// Our own messages echoed by the room are skipped, since sendMessage has already
				// stored them.
				if (message.getBody() != null && !me.equals(nick)) {
					storeMessage(contactId(roomAddress), message.getPacketID(), nick, message.getBody(), Imps.Messages.TYPE_INCOMING);
				}
			}
		});
	}

	public IChatSession createMultiUserChatSession(String roomName, String roomAddress) {
		// Delegates unchanged; roomName is used only as the nickname of a newly made chat row.
		return joinMultiUserChatSession(roomName, roomAddress);
	}

	public IChatSession joinMultiUserChatSession(String roomName, String roomAddress) {
		XmppChatSession session = mSessions.get(roomAddress);
		// An already open room returns its session without joining again.
		if (session != null) {
			return session;
		}
		MultiUserChat muc = joinRoom(roomAddress);
		if (muc == null) {
			return null;
		}
		session = new XmppChatSession(this, openChat(roomAddress, roomName, 2), roomAddress, muc);
		openRoomChat(session, roomAddress);
		return session;
	}

	void closeSession(XmppChatSession session) {
		// Removes by the session's current name, which for a converted session is its room
		// address.
		mSessions.remove(session.getName());
	}

	/** Counts the chats with unread messages into the chat tab's badge, as one step on every thread (so the last count is the last write). */
	public void showNotifyCount() {
		synchronized (Imps.Notifications.class) {
			Cursor c = resolver().query(Imps.Chats.CONTENT_URI, new String[] {"_id"}, "last_unread_message IS NOT NULL", null, null);
			int count = c.getCount();
			c.close();
			Imps.Notifications.setNotificationCount(resolver(), "chatting", "chat", 0, count);
		}
	}

	public void acceptInvitation(long invitationId) {
		Cursor c = resolver().query(ContentUris.withAppendedId(Imps.Invitation.CONTENT_URI, invitationId),
				new String[] {"inviteId", "groupName"}, null, null, null);
		try {
			if (c.moveToFirst()) {
				// Column 0 is the room address and column 1 the group name, as in the query's
				// projection.
				joinMultiUserChatSession(c.getString(1), c.getString(0));
			}
		} finally {
			c.close();
		}
		// The invitation row is deleted even when the row is missing or the join returns null.
		resolver().delete(ContentUris.withAppendedId(Imps.Invitation.CONTENT_URI, invitationId), null, null);
	}

	public void rejectInvitation(long invitationId) {
		Cursor c = resolver().query(ContentUris.withAppendedId(Imps.Invitation.CONTENT_URI, invitationId),
				new String[] {"inviteId", "inviter"}, null, null, null);
		try {
			// The decline reaches the server only while online; the row is deleted either way.
			if (c.moveToFirst() && online()) {
				MultiUserChat.decline(mConnection, c.getString(0), c.getString(1), "");
			}
		} finally {
			c.close();
		}
		resolver().delete(ContentUris.withAppendedId(Imps.Invitation.CONTENT_URI, invitationId), null, null);
	}

	// ---- the server's people searches ----

	public List<Contact> getFindedFriends(String type, String param, String latitude, String longitude) {
		List<Contact> found = new ArrayList<Contact>();
		Map<String, String> query = new HashMap<String, String>();
		query.put("cmd", "findfriends");
		query.put("type", type);
		query.put("param", param == null ? "" : param);
		query.put("lat", latitude == null ? "" : latitude);
		query.put("lon", longitude == null ? "" : longitude);
		// Offline, the query is skipped and an empty list is returned.
		Map<String, String> answer = online() ? query(mConnection, IQ.Type.GET, query) : null;
		if (answer == null || answer.get("contacts") == null || answer.get("contacts").length() == 0) {
			return found;
		}
		// Records are separated by ":::" and fields by "^^^": address, name, distance, gender,
		// status, region, Facebook id. For example "a@d^^^Ann^^^120.5^^^f^^^hi^^^north^^^" gives
		// distance 120.5 and an empty Facebook id.
		for (String record : answer.get("contacts").split(":::")) {
			// The -1 limit keeps trailing empty fields, so a record ending in an empty Facebook id
			// still has 7 fields; shorter records are skipped.
			String[] f = record.split("\\^\\^\\^", -1);
			if (f.length < 7) continue;
			Contact contact = new Contact(new XmppAddress(f[0]), f[1]);
			// An empty distance becomes 0, and a non-numeric one throws NumberFormatException out
			// of the method.
			contact.setDistance(f[2].length() == 0 ? 0 : Double.parseDouble(f[2]));
			contact.setProfile(f[4], f[3], f[5]);
			contact.setFacebookId(f[6]);
			found.add(contact);
		}
		return found;
	}

	/** Presence with the photo hash (vcard-temp:x:update), so contacts fetch the new photo. */
	public boolean sendVCardUpdatePresence(String[] keyValues) {
		if (!online()) {
			return false;
		}
		String hash = "";
		// keyValues alternate keys and values; the last hash pair wins and an odd trailing key is
		// ignored. With no hash pair, the photo element is empty.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			if ("hash".equals(keyValues[i])) hash = keyValues[i + 1];
		}
		Presence presence = new Presence(Presence.Type.available);
		DefaultPacketExtension update = new DefaultPacketExtension("x", "vcard-temp:x:update");
		update.setValue("photo", hash);
		presence.addExtension(update);
		send(presence);
		return true;
	}

	public String[] setQueryForResult(String[] query) {
		return query(IQ.Type.SET, query);
	}

	public String[] getQueryResult(String[] query) {
		return query(IQ.Type.GET, query);
	}

	private String[] query(IQ.Type type, String[] query) {
		// Checks only the state, not the live connection as online() does.
		if (mState != 2) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		// The flat array alternates keys and values, for example {"cmd","x","id","7"}; an odd
		// trailing key is dropped and a repeated key keeps its last value.
		for (int i = 0; i + 1 < query.length; i += 2) {
			map.put(query[i], query[i + 1]);
		}
		Map<String, String> answer = query(mConnection, type, map);
		if (answer == null) {
			return null;
		}
		// The answer is flattened the same way in the map's iteration order, so callers must read
		// it as pairs, not fixed positions.
		List<String> out = new ArrayList<String>();
		for (Map.Entry<String, String> e : answer.entrySet()) {
			out.add(e.getKey());
			out.add(e.getValue());
		}
		return out.toArray(new String[0]);
	}

	/** Sends one query IQ to the server's component and waits for its answer (null on error or timeout). */
	private static Map<String, String> query(XMPPConnection connection, IQ.Type type, Map<String, String> items) {
		QueryIQ iq = new QueryIQ();
		iq.setType(type);
		// Addressed to the "pica." subdomain of the service name, for example pica.example.com.
		iq.setTo("pica." + connection.getServiceName());
		iq.items.putAll(items);
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		connection.sendPacket(iq);
		IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		// A timeout, an error reply or any reply that did not parse as QueryIQ all give null.
		if (!(answer instanceof QueryIQ) || answer.getType() != IQ.Type.RESULT) {
			return null;
		}
		return ((QueryIQ) answer).items;
	}

	/** <block|unblock xmlns="urn:xmpp:blocking"><item jid=".."/></...> */
	static class BlockIQ extends IQ {
		private final boolean mBlock;
		private final String mAddress;

		BlockIQ(boolean block, String address) {
			mBlock = block;
			mAddress = address;
			setType(IQ.Type.SET);
		}

		@Override
		public String getChildElementXML() {
			String element = mBlock ? "block" : "unblock";
			// The address is XML-escaped before it goes into the attribute.
			return "<" + element + " xmlns=\"urn:xmpp:blocking\"><item jid=\"" + StringUtils.escapeForXML(mAddress)
					+ "\"/></" + element + ">";
		}
	}

	/** <query xmlns="urn:pica:query"><item k="key">value</item>...</query> */
	static class QueryIQ extends IQ {
		/**
		 * Filled by callers before sending, or by QueryProvider when a reply is parsed.
		 */
		final Map<String, String> items = new HashMap<String, String>();

		@Override
		public String getChildElementXML() {
			StringBuilder xml = new StringBuilder("<query xmlns=\"" + QUERY_NAMESPACE + "\">");
			for (Map.Entry<String, String> e : items.entrySet()) {
				xml.append("<item k=\"").append(StringUtils.escapeForXML(e.getKey())).append("\">")
						.append(StringUtils.escapeForXML(e.getValue() == null ? "" : e.getValue())).append("</item>");
			}
			return xml.append("</query>").toString();
		}
	}

	/** <push xmlns="urn:pica:query"><item k="action">..</item>...</push> in a server's headline message */
	static class PushExtension implements PacketExtension {
		final Map<String, String> items = new HashMap<String, String>();

		public String getElementName() { return "push"; }

		public String getNamespace() { return QUERY_NAMESPACE; }

		public String toXML() {
			StringBuilder xml = new StringBuilder("<push xmlns=\"" + QUERY_NAMESPACE + "\">");
			for (Map.Entry<String, String> e : items.entrySet()) {
				xml.append("<item k=\"").append(StringUtils.escapeForXML(e.getKey())).append("\">")
						.append(StringUtils.escapeForXML(e.getValue())).append("</item>");
			}
			return xml.append("</push>").toString();
		}
	}

	static class PushProvider implements PacketExtensionProvider {
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			PushExtension push = new PushExtension();
			// Reads events until the closing push tag. Each item's k attribute becomes a key and
			// its text the value, and a repeated key keeps the last value.
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					String key = parser.getAttributeValue(null, "k");
					// nextText leaves the parser on the item's end tag, so the loop moves on to
					// the next item.
					push.items.put(key, parser.nextText());
				} else if (event == XmlPullParser.END_TAG && "push".equals(parser.getName())) {
					return push;
				}
			}
		}
	}

	static class QueryProvider implements IQProvider {
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			QueryIQ iq = new QueryIQ();
			// Reads events until the closing query tag, storing each item the same way as
			// PushProvider, so a repeated key keeps the last value.
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					String key = parser.getAttributeValue(null, "k");
					iq.items.put(key, parser.nextText());
				} else if (event == XmlPullParser.END_TAG && "query".equals(parser.getName())) {
					return iq;
				}
			}
		}
	}
}
