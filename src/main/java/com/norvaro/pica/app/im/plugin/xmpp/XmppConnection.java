package com.norvaro.pica.app.im.plugin.xmpp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.im.IFindFriendManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.ImException;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * The app's connection to its chat server over Smack: registration steps, sign-in, and the
 * server's own key/value queries (IQs to the "pica." component of the domain).
 */
public class XmppConnection implements IImConnection, IFindFriendManager {
	public static final String QUERY_NAMESPACE = "urn:pica:query";
	/** JVM property naming the trust store that holds the chat server's certificate. */
	public static final String TRUSTSTORE_PROPERTY = "pica.xmpp.truststore";

	public static HashMap<String, XmppConnection> mConnections = new HashMap<String, XmppConnection>();

	static {
		ProviderManager.getInstance().addIQProvider("query", QUERY_NAMESPACE, new QueryProvider());
	}

	private final Context mContext;
	private long mProviderId;
	private long mAccountId;
	private XMPPConnection mConnection;
	private volatile int mState = 0;

	public XmppConnection(Context context) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		mContext = context;
	}

	public static XmppConnection getXmppConnection(String domain) {
		return mConnections.get(domain);
	}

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
		return new Imps.ProviderSettings.QueryMap(c, cr, mProviderId, false, null);
	}

	/** Connects as the provider settings say: domain, server or DNS SRV, TLS and certificate checks. */
	private XMPPConnection connect(Imps.ProviderSettings.QueryMap settings) throws XMPPException {
		String domain = settings.getDomain() == null ? GlobalConstrants.server_domain : settings.getDomain();
		String server = settings.getServer();
		ConnectionConfiguration config;
		if (settings.getDoDnsSrv() || server == null || server.length() == 0) {
			config = new ConnectionConfiguration(domain);
		} else {
			config = new ConnectionConfiguration(server, settings.getPort() == 0 ? 5222 : settings.getPort(), domain);
		}
		config.setSecurityMode(settings.getRequireTls() ? ConnectionConfiguration.SecurityMode.required
				: ConnectionConfiguration.SecurityMode.enabled);
		boolean verify = settings.getTlsCertVerify();
		config.setVerifyChainEnabled(verify);
		config.setVerifyRootCAEnabled(verify);
		config.setNotMatchingDomainCheckEnabled(verify);
		config.setExpiredCertificatesCheckEnabled(verify);
		config.setSelfSignedCertificateEnabled(!verify);
		if (System.getProperty(TRUSTSTORE_PROPERTY) != null) {
			config.setTruststorePath(System.getProperty(TRUSTSTORE_PROPERTY));
			config.setTruststoreType("JKS");
			config.setTruststorePassword("changeit");
		}
		config.setReconnectionAllowed(false);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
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
			for (int i = 0; i < vtoken.size(); i++) {
				query.put(vtoken.get(i), vtokenValue.get(i));
			}
			Map<String, String> answer = query(connection, IQ.Type.SET, query);
			accounts.deleteAccount();
			if (answer == null) {
				return null;
			}
			return answer.get("extra") == null ? new String[] {answer.get("result"), answer.get("value")}
					: new String[] {answer.get("result"), answer.get("value"), answer.get("extra")};
		} catch (XMPPException e) {
			DebugConfig.error("XmppConnection", "signinAccount: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Signs in with the account row of initUser; blocks, and leaves getState() at 2 or 0. */
	public void login() {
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
			mConnection.login(user, password, resource == null ? GlobalConstrants.XMPP_RESOURCE : resource);
			mConnection.addConnectionListener(new ConnectionListener() {
				public void connectionClosed() { mState = 0; }
				public void connectionClosedOnError(Exception e) { mState = 0; }
				public void reconnectingIn(int seconds) { }
				public void reconnectionSuccessful() { mState = 2; }
				public void reconnectionFailed(Exception e) { mState = 0; }
			});
			mState = 2;
		} catch (XMPPException e) {
			DebugConfig.error("XmppConnection", "login: " + e);
			if (mConnection != null) {
				mConnection.disconnect();
			}
			mState = 0;
		} finally {
			settings.close();
		}
	}

	public void logout() {
		if (mConnection != null) {
			mConnection.disconnect();
			mConnection = null;
		}
		mState = 0;
	}

	public int getState() {
		return mState;
	}

	public IFindFriendManager getFindFriendManager() {
		return this;
	}

	public String[] setQueryForResult(String[] query) {
		return query(IQ.Type.SET, query);
	}

	public String[] getQueryResult(String[] query) {
		return query(IQ.Type.GET, query);
	}

	private String[] query(IQ.Type type, String[] query) {
		if (mState != 2) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < query.length; i += 2) {
			map.put(query[i], query[i + 1]);
		}
		Map<String, String> answer = query(mConnection, type, map);
		if (answer == null) {
			return null;
		}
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
		iq.setTo("pica." + connection.getServiceName());
		iq.items.putAll(items);
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		connection.sendPacket(iq);
		IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (!(answer instanceof QueryIQ) || answer.getType() != IQ.Type.RESULT) {
			return null;
		}
		return ((QueryIQ) answer).items;
	}

	/** <query xmlns="urn:pica:query"><item k="key">value</item>...</query> */
	static class QueryIQ extends IQ {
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

	static class QueryProvider implements IQProvider {
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			QueryIQ iq = new QueryIQ();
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
