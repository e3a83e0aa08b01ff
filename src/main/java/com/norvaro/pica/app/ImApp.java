package com.norvaro.pica.app;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.TextView;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.plugin.xmpp.XmppConnection;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.EncDecDes;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.norvaro.pica.ui.plusfriend.datamodel.PlusFriendItem;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The application: settings the server hands over after login, the connections, locale and
 * local data.
 */
public class ImApp extends Application {
	private static ImApp sInstance;
	public static Context applicationContext;

	/** Handed over by the server after login (checkFirstSetting). */
	public String api_key;
	public String versionCode, versionName, apkUrl, appPolicy;
	public long last_notices_id, last_help_id, last_sticker_time, last_theme_time;
	public boolean useEvent, usePromotion, existQuestion;
	public int eventAnswerTime;

	private final HashMap<Long, XmppConnection> mConnections = new HashMap<Long, XmppConnection>();

	public static ImApp getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		applicationContext = getApplicationContext();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		String locale = mPref.getString(GlobalConstrants.LOCALE, null);
		if (locale != null) {
			applyLocale(this, locale);
		}
	}

	/** The id of the account row for this provider and user name, made or updated with the password. */
	public static long insertOrUpdateAccount(ContentResolver cr, long providerId, String userName, String pw) {
		ContentValues values = new ContentValues();
		values.put("provider", providerId);
		values.put("username", userName);
		values.put("pw", pw);
		Cursor c = cr.query(Imps.Account.CONTENT_URI, new String[] {"_id"}, "provider=? AND username=?",
				new String[] {String.valueOf(providerId), userName}, null);
		try {
			if (c != null && c.moveToFirst()) {
				long id = c.getLong(0);
				cr.update(ContentUris.withAppendedId(Imps.Account.CONTENT_URI, id), values, null, null);
				return id;
			}
		} finally {
			if (c != null) c.close();
		}
		Uri uri = cr.insert(Imps.Account.CONTENT_URI, values);
		return uri == null ? -1 : ContentUris.parseId(uri);
	}

	public ProviderDef getProvider(long providerId) {
		Cursor c = getContentResolver().query(ContentUris.withAppendedId(Imps.Provider.CONTENT_URI, providerId),
				new String[] {"name", "fullname"}, null, null, null);
		try {
			return c != null && c.moveToFirst() ? new ProviderDef(providerId, c.getString(0), c.getString(1)) : null;
		} finally {
			if (c != null) c.close();
		}
	}

	/**
	 * Clears every provider's connection settings and makes this device's credentials anew:
	 * a random password, and the key (the device id, which the server learns at registration)
	 * that encrypts it for the verification step.
	 */
	public void resetProviderSettings() {
		StringBuilder keys = new StringBuilder();
		for (String key : Imps.ProviderSettings.CONNECTION_KEYS) {
			keys.append(keys.length() == 0 ? "?" : ",?");
		}
		getContentResolver().delete(Imps.ProviderSettings.CONTENT_URI, "name IN (" + keys + ")",
				Imps.ProviderSettings.CONNECTION_KEYS);
		String key = GlobalFunc.getIMEI(this);
		String password = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		mPref.putString(GlobalConstrants.store_encryptKey, key);
		mPref.putString(GlobalConstrants.store_planpassword, password);
		try {
			mPref.putString(GlobalConstrants.store_encpassword, new EncDecDes(key).encrypt(password));
		} catch (Exception e) {
			DebugConfig.error("ImApp", "resetProviderSettings", e);
		}
	}

	public void deleteLocalDir() {
		FileUtils.deleteQuietly(new File(GlobalConstrants.LOCAL_PATH));
	}

	private static void applyLocale(Context context, String locale) {
		Locale l = new Locale(locale);
		Locale.setDefault(l);
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.locale = l;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	public void setNewLocale(Activity activity, String locale) {
		applyLocale(this, locale);
		applyLocale(activity, locale);
	}

	public void setMyTypeFace(TextView view) {
		view.setTypeface(Typeface.DEFAULT);
	}

	public IImConnection getConnection(long providerId) {
		return mConnections.get(providerId);
	}

	/** A new connection for the account; SignInHelper logs it in. */
	public IImConnection createConnection(long providerId, long accountId) throws Exception {
		XmppConnection conn = new XmppConnection(this);
		conn.initUser(providerId, accountId);
		XmppConnection old = mConnections.put(providerId, conn);
		if (old != null) {
			old.logout();
		}
		return conn;
	}

	public boolean isServerLogined() {
		IImConnection conn = getConnection(mPref.getLong(GlobalConstrants.store_picaProviderId, -1));
		try {
			return conn != null && conn.getState() == 2;
		} catch (Exception e) {
			return false;
		}
	}

	/** Reads the settings the server hands over after login; api_key first. */
	public void checkFirstSetting() {
		IImConnection conn = getConnection(mPref.getLong(GlobalConstrants.store_picaProviderId, -1));
		Map<String, String> query = new HashMap<String, String>();
		query.put("cmd", "settings");
		try {
			Map<String, String> s = GlobalFunc.stringArrayToMap(conn.getFindFriendManager().getQueryResult(GlobalFunc.mapToStringArray(query)));
			if (s == null) {
				return;
			}
			api_key = s.get("api_key");
			mPref.putString(GlobalConstrants.API_KEY, api_key);
			versionCode = s.get("versionCode");
			versionName = s.get("versionName");
			apkUrl = s.get("apkUrl");
			appPolicy = s.get("appPolicy");
			last_notices_id = Long.parseLong(s.get("last_notices_id"));
			last_help_id = Long.parseLong(s.get("last_help_id"));
			last_sticker_time = Long.parseLong(s.get("last_sticker_time"));
			last_theme_time = Long.parseLong(s.get("last_theme_time"));
			useEvent = Boolean.parseBoolean(s.get("useEvent"));
			usePromotion = Boolean.parseBoolean(s.get("usePromotion"));
			existQuestion = Boolean.parseBoolean(s.get("existQuestion"));
			eventAnswerTime = Integer.parseInt(s.get("eventAnswerTime"));
		} catch (Exception e) {
			DebugConfig.error("ImApp", "checkFirstSetting", e);
		}
	}

	/** The IMEI travels as part of the XMPP resource of the next sign-in. */
	public void sendIMEI(long providerId) {
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			DebugConfig.error("ImApp", "sendIMEI", e);
		}
		Imps.ProviderSettings.setXmppResource(getContentResolver(), providerId,
				"androidV" + version + "_" + GlobalFunc.getIMEI(this));
	}

	/** Puts the Pica stars the user follows (from the web API) into the contact list. */
	public void getMyPicaStars() {
		if (api_key == null) {
			checkFirstSetting();
		}
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(GlobalConstrants.GET_MY_PICA_STAR_LIST);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("apikey", api_key));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			String xml = EntityUtils.toString(client.execute(post).getEntity());
			client.getConnectionManager().shutdown();
			NodeList records = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("record");
			for (int i = 0; i < records.getLength(); i++) {
				Element record = (Element) records.item(i);
				PlusFriendItem item = new PlusFriendItem();
				item.userid = text(record, "userid");
				item.display_name = text(record, "display_name");
				item.status_message = text(record, "status_message");
				item.phone_number = text(record, "phone_number");
				item.follow_count = Long.parseLong(text(record, "follow_count", "0"));
				item.image_count = Integer.parseInt(text(record, "image_count", "0"));
				addPicaStarToDB(item);
			}
		} catch (Exception e) {
			DebugConfig.error("ImApp", "getMyPicaStars", e);
		}
	}

	private static String text(Element record, String tag, String... def) {
		NodeList nodes = record.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : (def.length > 0 ? def[0] : null);
	}

	/** Adds or updates a followed Pica star as a contact of type 6. */
	public boolean addPicaStarToDB(PlusFriendItem item) {
		ContentResolver cr = getContentResolver();
		String username = item.userid + "@" + GlobalConstrants.server_domain;
		ContentValues values = new ContentValues();
		values.put("provider", mPref.getLong(GlobalConstrants.store_picaProviderId, -1));
		values.put("account", mPref.getLong(GlobalConstrants.store_picaAccountId, -1));
		values.put("username", username);
		values.put("nickname", item.display_name);
		values.put("type", 6);
		values.put("statusMessage", item.status_message);
		values.put("follow_count", item.follow_count);
		values.put("cover_image_count", item.image_count);
		values.put("phone_number", item.phone_number);
		if (cr.update(Imps.Contacts.CONTENT_URI, values, "username=?", new String[] {username}) > 0) {
			return true;
		}
		return cr.insert(Imps.Contacts.CONTENT_URI, values) != null;
	}
}
