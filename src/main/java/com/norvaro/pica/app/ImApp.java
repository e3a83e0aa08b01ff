package com.norvaro.pica.app;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.facebook.Session;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.IChatSessionManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.Contact;
import com.norvaro.pica.app.im.plugin.xmpp.XmppConnection;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.global.GlobalVariable;
import com.norvaro.pica.ui.FirstActivity;
import com.norvaro.pica.util.BitmapUtil;
import com.norvaro.pica.util.EncDecDes;
import com.norvaro.pica.util.ProgressValue;
import com.norvaro.pica.util.SynchronizeContactsListener;
import com.norvaro.pica.util.XmlParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import com.norvaro.pica.ui.plusfriend.datamodel.PlusFriendItem;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
	public boolean showUpdateDialog = true;

	public DisplayImageOptions avatar_imageloader_options, user_photo_options, pica_star_avatar_options;

	private Activity mMainTabActivity, mSEventGroupProfileActivity, mSEventHomeActivity;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final HashMap<Long, XmppConnection> mConnections = new HashMap<Long, XmppConnection>();

	public static ImApp getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		applicationContext = getApplicationContext();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new PicaImageDownloader(this)).build());
		avatar_imageloader_options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.pica_avatar_unknown)
				.showImageForEmptyUri(R.drawable.pica_avatar_unknown).showImageOnFail(R.drawable.pica_avatar_unknown)
				.cacheInMemory(true).cacheOnDisk(true).build();
		user_photo_options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.pica_avatar_unknown)
				.showImageOnFail(R.drawable.pica_avatar_unknown).build();
		pica_star_avatar_options = avatar_imageloader_options;
		registerActivityLifecycleCallbacks(new PasscodeLock());
		mHttp.setTimeout(10 * 60 * 1000);
		applyLocale(this, mPref.getString(GlobalConstrants.LOCALE, "mn"));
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
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(GlobalConstrants.GET_MY_PICA_STAR_LIST);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("apikey", api_key));
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			String xml = EntityUtils.toString(client.execute(post).getEntity());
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
		} finally {
			client.getConnectionManager().shutdown();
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

	/** Removes a followed Pica star's contact row (type 6). */
	public boolean removePicaStarFromDB(PlusFriendItem item) {
		try {
			getContentResolver().delete(Imps.Contacts.CONTENT_URI, "username=? AND type=6",
					new String[] {item.userid + "@" + GlobalConstrants.server_domain});
			return true;
		} catch (Exception e) {
			DebugConfig.error("ImApp", "removePicaStarFromDB", e);
			return false;
		}
	}

	/** A Pica star's profile from the web API; null when it fails (or, with checkLogin, when not signed in). */
	public PlusFriendItem getPicaStarInfo(String userid, boolean checkLogin) {
		if (checkLogin && !isServerLogined()) {
			return null;
		}
		if (api_key == null) {
			checkFirstSetting();
		}
		Map<String, String> s = post(GlobalConstrants.GET_PICA_STAR_PROFILE_URL, "apikey", api_key, "userid", userid);
		if (!ok(s)) {
			return null;
		}
		PlusFriendItem item = new PlusFriendItem();
		item.id = s.get("id");
		item.userid = s.get("userid");
		item.display_name = s.get("display_name");
		item.status_message = s.get("status_message");
		item.induce_message = s.get("induce_message");
		item.description = s.get("description");
		item.phone_number = s.get("phone_number");
		item.image_count = (int) number(s.get("image_count"));
		item.follow_count = number(s.get("follow_count"));
		item.home_url = s.get("home_url");
		item.website = s.get("website");
		item.isFriend = "1".equals(s.get("isfriend"));
		return item;
	}

	/** 1 when the user owns the paid sticker pack of that id, 0 when not, -1 when the answer is missing. */
	public int isStickerBought(String apiKey, String id) {
		Map<String, String> s = post(GlobalConstrants.STICKER_BUY_YN, "apikey", apiKey, "id", id);
		return ok(s) ? (int) number(s.get("buyyn")) : -1;
	}

	/** The chip balance, the number of charges and of purchases; null on failure. */
	public Integer[] getMyChips(String apiKey) {
		Map<String, String> s = post(GlobalConstrants.GET_MY_CHIPS, "apikey", apiKey);
		return ok(s) ? new Integer[] {(int) number(s.get("chips")), (int) number(s.get("chargecount")),
				(int) number(s.get("usecount"))} : null;
	}

	/** Asks the server to charge chips by a secret number: its code, "Y" only when it charged; null on failure. */
	public String chargeChipBySecretNumber(String apiKey, String number) {
		Map<String, String> s = post(GlobalConstrants.CHARGE_CHIP_BY_NUMBER, "apikey", apiKey, "number", number);
		return s == null ? null : s.get("code");
	}

	/** POSTs the key/value pairs as a form; the flat XML answer as a map, null on failure. */
	private static Map<String, String> post(String url, String... keyValues) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				params.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
			}
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			return XmlParser.parseXmlToMap(EntityUtils.toString(client.execute(post).getEntity(), "UTF-8"));
		} catch (Exception e) {
			DebugConfig.error("ImApp", "post " + url, e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private static boolean ok(Map<String, String> answer) {
		return answer != null && "Y".equals(answer.get("code"));
	}

	/** The number in s, 0 when there is none. */
	private static long number(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// ---- item store downloads: sticker packs and themes, broadcast as "file_up_down_load"

	/** Content types a sticker pack or theme package may come as. */
	private static final String[] PACKAGE_TYPES = {"application/octet-stream", "application/zip",
			"application/x-zip-compressed", "application/vnd\\.android\\.package-archive"};

	/** A request in flight: its handle and its progress (0-100). */
	private static class Transfer {
		RequestHandle handle;
		final ProgressValue progress = new ProgressValue();

		void cancel() {
			if (handle != null) handle.cancel(true);
		}
	}

	/** Stores a downloaded package. */
	private interface PackageSaver {
		void save(byte[] data) throws Exception;
	}

	private final AsyncHttpClient mHttp = new AsyncHttpClient();
	private final ExecutorService mWorker = Executors.newCachedThreadPool();
	private final Map<String, Transfer> mStickerDownloads = new ConcurrentHashMap<String, Transfer>(),
			mThemeDownloads = new ConcurrentHashMap<String, Transfer>(), mUploads = new ConcurrentHashMap<String, Transfer>(),
			mDownloads = new ConcurrentHashMap<String, Transfer>();
	private final Set<String> mThumbnails = Collections.synchronizedSet(new HashSet<String>()),
			mFailedThumbnails = Collections.synchronizedSet(new HashSet<String>());

	/** Tells the item store screens: msg is e.g. STICKERPACKAGEDOWNLOADPROGRESS, content {shortname, ...}. */
	private void broadcast(String msg, String... content) {
		Intent intent = new Intent("file_up_down_load");
		intent.setPackage(getPackageName());
		intent.putExtra("msg", msg);
		intent.putExtra("content", content);
		sendBroadcast(intent, com.norvaro.pica.Manifest.permission.IM_SERVICE);
	}

	private static String enc(String s) {
		return s == null ? "" : Uri.encode(s);
	}

	/**
	 * Downloads a package into map[shortname], broadcasting msgPROGRESS {shortname, written, total},
	 * then msgSUCCESS {shortname} once saved (and notification id) or msgFAILED {shortname}.
	 */
	private void downloadPackage(final Map<String, Transfer> map, final String shortname, String url, final String msg,
			final int id, final PackageSaver saver) {
		final Transfer t = new Transfer();
		map.put(shortname, t);
		t.handle = mHttp.get(url, new BinaryHttpResponseHandler(PACKAGE_TYPES) {
			@Override
			public void onProgress(int written, int total) {
				if (map.get(shortname) == t && total > 0) {
					t.progress.progressValue = (int) (written * 100L / total);
					broadcast(msg + "PROGRESS", shortname, String.valueOf(written), String.valueOf(total));
				}
			}

			@Override
			public void onSuccess(int status, Header[] headers, final byte[] data) {
				mWorker.execute(new Runnable() {
					public void run() {
						boolean saved = false;
						try {
							if (map.get(shortname) == t) {
								saver.save(data);
								saved = true;
							}
						} catch (Exception e) {
							DebugConfig.error("ImApp", "save " + shortname, e);
						}
						if (map.remove(shortname, t)) {
							broadcast(msg + (saved ? "SUCCESS" : "FAILED"), shortname);
							if (saved) NotificationCenter.getInstance().postNotificationName(id, shortname);
						}
					}
				});
			}

			@Override
			public void onFailure(int status, Header[] headers, byte[] data, Throwable error) {
				if (map.remove(shortname, t)) {
					broadcast(msg + "FAILED", shortname);
				}
			}
		});
	}

	/** Whether the sticker pack of that short name is downloading. */
	public boolean containDownloadStickerPackageHandler(String shortname) {
		return shortname != null && mStickerDownloads.containsKey(shortname);
	}

	/** Stops a sticker pack download (broadcast as failed); false when none was running. */
	public boolean deleteDownloadStickerPackageHandler(String shortname) {
		Transfer t = shortname == null ? null : mStickerDownloads.remove(shortname);
		if (t == null) {
			return false;
		}
		t.cancel();
		broadcast(GlobalConstrants.STICKER_PACKAGE_DOWNLOAD_FAILED, shortname);
		return true;
	}

	/**
	 * Downloads a sticker pack (a paid one only when bought), unzips it into its folder under
	 * STICKER_DIR_PATH, registers it enabled and last and counts the download; 60001 (shortname) then says the pack
	 * is the user's. False when it is already downloading.
	 */
	public boolean downloadStickerPackageHandler(final String title, final String shortname, String apiKey, String key,
			final int count) {
		if (shortname == null || mStickerDownloads.containsKey(shortname)) {
			return false;
		}
		downloadPackage(mStickerDownloads, shortname, GlobalConstrants.STICKER_PACKAGE_DOWNLOAD_URL + "apikey=" + enc(apiKey)
				+ "&shortname=" + enc(shortname) + "&key=" + enc(key), "STICKERPACKAGEDOWNLOAD", 60001, new PackageSaver() {
			public void save(byte[] data) throws Exception {
				unzip(data, new File(GlobalConstrants.STICKER_DIR_PATH), shortname);
				int order = Math.max(mPref.getInt(GlobalConstrants.INSTALLED_STICKERS_MAX_ORDER, 0), 0) + 1;
				mPref.putInt(GlobalConstrants.INSTALLED_STICKERS_MAX_ORDER, order);
				Imps.insertOrUpdateStickerInDb(getContentResolver(), title, shortname, 1, order, count);
				post(GlobalConstrants.ADD_STICKER_DOWNLOAD_COUNT_URL, "apikey", api_key, "shortname", shortname);
			}
		});
		return true;
	}

	/** Unpacks a sticker pack zip into dir/folder/ (entries may name the folder themselves). */
	private static void unzip(byte[] zip, File dir, String folder) throws IOException {
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		String base = new File(dir, folder).getCanonicalPath() + File.separator;
		int files = 0;
		try {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				String name = entry.getName();
				File out = new File(dir, name.startsWith(folder + "/") ? name : folder + "/" + name);
				if (entry.isDirectory() || !out.getCanonicalPath().startsWith(base)) {
					continue;
				}
				FileUtils.copyToFile(in, out);
				files++;
			}
		} finally {
			in.close();
		}
		if (files == 0) {
			throw new IOException("no sticker in the pack " + folder);
		}
	}

	/** Whether the theme of that short name is downloading. */
	public boolean containDownloadThemeHandler(String shortname) {
		return shortname != null && mThemeDownloads.containsKey(shortname);
	}

	/** Stops a theme download (broadcast as failed); false when none was running. */
	public boolean deleteDownloadThemeHandler(String shortname) {
		Transfer t = shortname == null ? null : mThemeDownloads.remove(shortname);
		if (t == null) {
			return false;
		}
		t.cancel();
		broadcast(GlobalConstrants.THEME_DOWNLOAD_FAILED, shortname);
		return true;
	}

	/**
	 * Downloads a theme package to THEME_DIR_PATH/<shortname>.apk, where the screens install it
	 * from, lists it in Imps.Themes and counts the download; 60002 (shortname) follows. False when already downloading.
	 */
	public boolean downloadThemeHandler(final String title, final String shortname, String key) {
		if (shortname == null || mThemeDownloads.containsKey(shortname)) {
			return false;
		}
		if (api_key == null) {
			api_key = mPref.getString(GlobalConstrants.API_KEY, null);
		}
		downloadPackage(mThemeDownloads, shortname, GlobalConstrants.THEME_DOWNLOAD_URL + "apikey=" + enc(api_key)
				+ "&shortname=" + enc(shortname) + "&key=" + enc(key), "THEMEDOWNLOAD", 60002, new PackageSaver() {
			public void save(byte[] data) throws Exception {
				FileUtils.writeByteArrayToFile(new File(GlobalConstrants.THEME_DIR_PATH + shortname + ".apk"), data);
				ContentValues values = new ContentValues();
				values.put("name", title);
				values.put("category", shortname);
				getContentResolver().insert(Imps.Themes.CONTENT_URI, values);
				post(GlobalConstrants.ADD_THEME_DOWNLOAD_COUNT_URL, "apikey", api_key, "shortname", shortname);
			}
		});
		return true;
	}

	// ---- chat media: uploads of sent files, downloads of received ones

	/**
	 * Uploads a file being sent (with its thumbnail, named like the file so the receiver finds
	 * it next to it) to the web API, then sends "<url>?type(<fileType>)" into the chat; the
	 * message row then holds the local path, or upload_failed_<path> when it didn't go.
	 */
	public void uploadHandler(String fromAddress, String toUser, final int chatType, int chatId, final String packetId,
			final String file, String thumb, final int fileType, final long providerId, final String toAddress) {
		if (packetId == null || mUploads.containsKey(packetId)) {
			return;
		}
		if (api_key == null) {
			checkFirstSetting();
		}
		final Transfer t = new Transfer();
		mUploads.put(packetId, t);
		try {
			File media = new File(file);
			RequestParams params = new RequestParams();
			params.put("apikey", api_key);
			params.put("uploadFile1", media);
			if (thumb != null && new File(thumb).isFile()) {
				params.put("uploadFile2", new FileInputStream(thumb), media.getName(), "image/jpeg");
			}
			t.handle = mHttp.post(GlobalConstrants.web_server_root + "uploadmedia.php", params, new AsyncHttpResponseHandler() {
				@Override
				public void onProgress(int written, int total) {
					if (total > 0) t.progress.progressValue = (int) (written * 100L / total);
				}

				@Override
				public void onSuccess(int status, Header[] headers, byte[] data) {
					Map<String, String> answer = data == null ? null : XmlParser.parseXmlToMap(new String(data));
					boolean sent = mUploads.get(packetId) == t && ok(answer) && !TextUtils.isEmpty(answer.get("url"))
							&& sendMedia(providerId, toAddress, chatType, answer.get("url") + "?type(" + fileType + ")");
					if (mUploads.remove(packetId, t)) {
						Imps.updateMessageBody(getContentResolver(), packetId, sent ? file : "upload_failed_" + file);
					}
				}

				@Override
				public void onFailure(int status, Header[] headers, byte[] data, Throwable error) {
					if (mUploads.remove(packetId, t)) {
						Imps.updateMessageBody(getContentResolver(), packetId, "upload_failed_" + file);
					}
				}
			});
		} catch (Exception e) {
			DebugConfig.error("ImApp", "uploadHandler", e);
			mUploads.remove(packetId, t);
			Imps.updateMessageBody(getContentResolver(), packetId, "upload_failed_" + file);
		}
	}

	/** Sends an uploaded file's body into the chat; the chat's media row stands for it, so the row sendMessage adds goes. */
	private boolean sendMedia(long providerId, String toAddress, int chatType, String body) {
		try {
			IChatSessionManager manager = getConnection(providerId).getChatSessionManager();
			IChatSession session = manager.getChatSession(toAddress);
			if (session == null && chatType != 2) {
				session = manager.createChatSession(toAddress);
			}
			if (session == null || !session.sendMessage(body)) {
				return false;
			}
			getContentResolver().delete(Imps.Messages.CONTENT_URI, "thread_id=? AND type=? AND body=? AND mime_type IS NULL",
					new String[] {String.valueOf(session.getId()), String.valueOf(Imps.Messages.TYPE_OUTGOING), body});
			return true;
		} catch (Exception e) {
			DebugConfig.error("ImApp", "sendMedia", e);
			return false;
		}
	}

	/** Whether the file of that message is uploading. */
	public boolean containUploadThread(String packetId) {
		return packetId != null && mUploads.containsKey(packetId);
	}

	/** Stops the message's upload; a message left uploading is marked upload_failed_ so it can be retried. */
	public void deleteUploadHandler(String packetId) {
		if (packetId == null) {
			return;
		}
		Transfer t = mUploads.remove(packetId);
		if (t != null) {
			t.cancel();
		}
		Cursor c = getContentResolver().query(Imps.Messages.CONTENT_URI, new String[] {"body"}, "packet_id=?",
				new String[] {packetId}, null);
		try {
			String body = c != null && c.moveToFirst() ? c.getString(0) : null;
			for (String state : new String[] {"uploading_", "will_upload_"}) {
				if (body != null && body.startsWith(state)) {
					Imps.updateMessageBody(getContentResolver(), packetId, "upload_failed_" + body.substring(state.length()));
				}
			}
		} finally {
			if (c != null) c.close();
		}
	}

	/** The upload progress of that message, null when it isn't uploading. */
	public ProgressValue getUploadProgress(String packetId) {
		Transfer t = packetId == null ? null : mUploads.get(packetId);
		return t == null ? null : t.progress;
	}

	/** The url of a received media body ("<url>?type(n)"). */
	private static String mediaUrl(String body) {
		int i = body.indexOf("?type(");
		return i < 0 ? body : body.substring(0, i);
	}

	/** A file name made of the message's packet id and the url's last part. */
	private static String mediaName(String packetId, String url) {
		return (packetId + "_" + url.substring(url.lastIndexOf('/') + 1)).replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Downloads a received photo (type 1 or image/...), voice (2) or video (3) into the media
	 * folders; the message row then shows the local file (its mime type and path, a photo's
	 * thumbnail). Progress as getDownloadProgress; once per message at a time.
	 */
	public void downloadFile(final String packetId, String body, String type) {
		if (packetId == null || body == null || !body.startsWith("http") || mDownloads.containsKey(packetId)) {
			return;
		}
		final String kind = type == null ? "" : type.startsWith("image") || type.equals("1") ? "image"
				: type.startsWith("audio") || type.equals("2") ? "audio" : type.startsWith("video") || type.equals("3") ? "video" : "";
		final String url = mediaUrl(body);
		final File file = new File(kind.equals("image") ? GlobalConstrants.IMAGE_DIR_PATH : kind.equals("audio")
				? GlobalConstrants.AUDIO_DIR_PATH : kind.equals("video") ? GlobalConstrants.MOVIE_DIR_PATH
				: GlobalConstrants.LOCAL_MEDIA_DIR_PATH, mediaName(packetId, url));
		final Transfer t = new Transfer();
		mDownloads.put(packetId, t);
		t.handle = mHttp.get(url, new BinaryHttpResponseHandler(new String[] {".*"}) {
			@Override
			public void onProgress(int written, int total) {
				if (total > 0) t.progress.progressValue = (int) (written * 100L / total);
			}

			@Override
			public void onSuccess(int status, Header[] headers, final byte[] data) {
				mWorker.execute(new Runnable() {
					public void run() {
						try {
							if (mDownloads.get(packetId) == t) {
								FileUtils.writeByteArrayToFile(file, data);
								String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.US);
								String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
								ContentValues values = new ContentValues();
								values.put("body", file.getAbsolutePath());
								values.put("mime_type", mime != null && mime.startsWith(kind + "/") ? mime : kind + "/*");
								getContentResolver().update(Imps.Messages.CONTENT_URI, values, "packet_id=?", new String[] {packetId});
								if (kind.equals("image") && !hasThumbnail(packetId)) {
									saveThumbnail(packetId, data, new File(GlobalConstrants.IMAGE_DIR_PATH, "thumb_" + file.getName()));
								}
							}
						} catch (Exception e) {
							DebugConfig.error("ImApp", "downloadFile", e);
						}
						mDownloads.remove(packetId, t);
					}
				});
			}

			@Override
			public void onFailure(int status, Header[] headers, byte[] data, Throwable error) {
				mDownloads.remove(packetId, t);
			}
		});
	}

	/** Whether the file of that message is downloading. */
	public boolean containDownloadThread(String packetId) {
		return packetId != null && mDownloads.containsKey(packetId);
	}

	/** Stops the download of that message's file. */
	public void deleteDownloadHandler(String packetId) {
		Transfer t = packetId == null ? null : mDownloads.remove(packetId);
		if (t != null) {
			t.cancel();
		}
	}

	/** The download progress of that message, null when it isn't downloading. */
	public ProgressValue getDownloadProgress(String packetId) {
		Transfer t = packetId == null ? null : mDownloads.get(packetId);
		return t == null ? null : t.progress;
	}

	/** Whether that message's thumbnail is being fetched. */
	public boolean containDownloadThumbnail(String packetId) {
		return packetId != null && mThumbnails.contains(packetId);
	}

	/**
	 * Gets a photo message's thumbnail into IMAGE_DIR_PATH and stores it with the message (path
	 * in "quote", size in thumbnail_width/height): for a received url the sender's thumbnail next
	 * to it (thumb_<name>), else the photo itself; for a local photo, made from it. myJid is not
	 * needed. Once per message; a failed one is not tried again.
	 */
	public void downloadThumbnail(final String packetId, final String body, String myJid) {
		if (packetId == null || body == null || mFailedThumbnails.contains(packetId) || !mThumbnails.add(packetId)) {
			return;
		}
		mWorker.execute(new Runnable() {
			public void run() {
				boolean saved = false;
				try {
					byte[] picture;
					String name;
					if (body.startsWith("http://") || body.startsWith("https://")) {
						String url = mediaUrl(body);
						name = mediaName(packetId, url);
						picture = fetch(url.substring(0, url.lastIndexOf('/') + 1) + "thumb_" + url.substring(url.lastIndexOf('/') + 1));
						if (picture == null) picture = fetch(url);
					} else {
						File file = new File(body.startsWith("file://") ? body.substring(7) : body);
						name = mediaName(packetId, file.getName());
						picture = FileUtils.readFileToByteArray(file);
					}
					saved = picture != null && saveThumbnail(packetId, picture, new File(GlobalConstrants.IMAGE_DIR_PATH, "thumb_" + name));
				} catch (Exception e) {
					DebugConfig.error("ImApp", "downloadThumbnail", e);
				}
				if (!saved) mFailedThumbnails.add(packetId);
				mThumbnails.remove(packetId);
			}
		});
	}

	/** The bytes a GET of the url answers with 200, else null. */
	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			return conn.getResponseCode() == 200 ? IOUtils.toByteArray(conn.getInputStream()) : null;
		} finally {
			conn.disconnect();
		}
	}

	private boolean hasThumbnail(String packetId) {
		Cursor c = getContentResolver().query(Imps.Messages.CONTENT_URI, new String[] {"quote"}, "packet_id=?",
				new String[] {packetId}, null);
		try {
			return c != null && c.moveToFirst() && c.getString(0) != null;
		} finally {
			if (c != null) c.close();
		}
	}

	/** Saves the picture fitted to the chat's image size as the message's thumbnail; false when it is no picture. */
	public boolean saveThumbnail(String packetId, byte[] picture, File thumb) {
		int side = getResources().getDimensionPixelSize(R.dimen.chat_image_height);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return false;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= side) {
			options.inSampleSize *= 2;
		}
		Bitmap bmp = BitmapUtil.resizeBitmap(BitmapFactory.decodeByteArray(picture, 0, picture.length, options), side, side);
		if (!BitmapUtil.writeBmpToFile(bmp, thumb.getAbsolutePath())) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("quote", thumb.getAbsolutePath());
		values.put("thumbnail_width", bmp.getWidth());
		values.put("thumbnail_height", bmp.getHeight());
		getContentResolver().update(Imps.Messages.CONTENT_URI, values, "packet_id=?", new String[] {packetId});
		return true;
	}

	// ---- friends from the phone book

	/**
	 * In the background: asks the chat server which phone-book numbers are users and keeps them
	 * as contacts with their phone_number (new ones as contacts with no friendship); then calls
	 * the listener on the UI thread, onFailed when not signed in or the phone book can't be read.
	 */
	public void sync_phone(Activity activity, final SynchronizeContactsListener listener) {
		mWorker.execute(new Runnable() {
			public void run() {
				boolean synced = false;
				try {
					synced = syncPhoneBook();
				} catch (Exception e) {
					DebugConfig.error("ImApp", "sync_phone", e);
				}
				final boolean done = synced;
				RunOnUIThread(new Runnable() {
					public void run() {
						if (done) listener.onComplete();
						else listener.onFailed();
					}
				});
			}
		});
	}

	private boolean syncPhoneBook() throws Exception {
		long providerId = mPref.getLong(GlobalConstrants.store_picaProviderId, -1);
		IImConnection conn = getConnection(providerId);
		if (conn == null || conn.getState() != 2) {
			return false;
		}
		Map<String, String> book = new HashMap<String, String>();
		Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
		if (c == null) {
			return false;
		}
		try {
			while (c.moveToNext()) {
				String number = phoneNumber(c.getString(0));
				if (number != null) book.put(number, c.getString(1));
			}
		} finally {
			c.close();
		}
		String me = DatabaseUtils.getUserPhone(getContentResolver()) + "@";
		ContentResolver cr = getContentResolver();
		for (Map.Entry<String, String> entry : book.entrySet()) {
			for (Contact contact : conn.getFindFriendManager().getFindedFriends("SearchByPhone", entry.getKey(), null, null)) {
				String address = contact.getAddress().getAddress();
				if (address.startsWith(me)) {
					continue;
				}
				ContentValues values = new ContentValues();
				values.put("phone_number", entry.getKey());
				if (cr.update(Imps.Contacts.CONTENT_URI, values, "username=?", new String[] {address}) > 0) {
					continue;
				}
				values.put("provider", providerId);
				values.put("account", mPref.getLong(GlobalConstrants.store_picaAccountId, -1));
				values.put("username", address);
				values.put("nickname", contact.getName() == null || contact.getName().length() == 0 ? entry.getValue() : contact.getName());
				values.put("statusMessage", contact.getStatus());
				values.put("gender", contact.getGender());
				values.put("region", contact.getRegion());
				values.put("facebookid", contact.getFacebookId());
				cr.insert(Imps.Contacts.CONTENT_URI, values);
			}
		}
		return true;
	}

	/** A phone-book number as the server keeps it: digits with the country code (a local number gets PhonePrefix). */
	private static String phoneNumber(String raw) {
		if (raw == null) {
			return null;
		}
		String digits = raw.replaceAll("[^0-9]", "");
		if (!raw.trim().startsWith("+") && digits.startsWith("00")) {
			digits = digits.substring(2);
		} else if (!raw.trim().startsWith("+") && digits.length() == GlobalConstrants.PhoneNumberLength) {
			digits = GlobalConstrants.PhonePrefix + digits;
		}
		return digits.length() == 0 ? null : digits;
	}

	/** Facebook sign-in is not available in this build: the sync fails at once. */
	public void sync_facebook(Activity activity, Session session, SynchronizeContactsListener listener) {
		listener.onFailed();
	}

	/**
	 * Loads the keys the screens hand to ImageLoader: a user's address (local@domain) from the
	 * photo server, "me" from the own photo file, a Pica star id (its logo) or "id,n" (its n-th
	 * cover), a gift image file name; plain URIs as usual.
	 */
	private static class PicaImageDownloader extends BaseImageDownloader {
		PicaImageDownloader(Context context) {
			super(context);
		}

		@Override
		public InputStream getStream(String key, Object extra) throws IOException {
			String web = GlobalConstrants.web_server_root;
			if (key.contains("://")) {
				return super.getStream(key, extra);
			} else if (key.equals("me")) {
				return super.getStream("file://" + GlobalConstrants.USER_PHOTO_PATH, extra);
			} else if (key.contains("@")) {
				return super.getStream(GlobalConstrants.PROFILE_IMAGE_DOWNLOAD_URL + "username="
						+ key.substring(0, key.indexOf('@')) + "&type=medium", extra);
			} else if (key.contains(",")) {
				String[] idAndNo = key.split(",");
				return super.getStream(GlobalConstrants.GET_PICA_STAR_COVER + "?id=" + idAndNo[0] + "&no=" + idAndNo[1], extra);
			} else if (key.contains(".")) {
				return super.getStream(GlobalConstrants.GIFT_PHOTO_URL + "?filename=" + key, extra);
			} else if (key.startsWith("pls")) {
				return super.getStream(GlobalConstrants.GET_PICA_STAR_LOGO + "?id=" + key, extra);
			}
			throw new IOException("no image for " + key);
		}
	}

	public static void initScreenSize(Activity activity) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		GlobalVariable.screen_width = metrics.widthPixels;
		GlobalVariable.screen_height = metrics.heightPixels;
	}

	/** The applied theme pack's resources, or null when none is applied or it is gone. */
	private Resources themeResources() {
		String theme = mPref.getString(GlobalConstrants.THEME_NAME, null);
		if (theme == null) {
			return null;
		}
		try {
			return createPackageContext(theme, 0).getResources();
		} catch (Exception e) {
			return null;
		}
	}

	private int themeId(Resources res, String name, String type) {
		return res == null ? 0 : res.getIdentifier(name, type, mPref.getString(GlobalConstrants.THEME_NAME, null));
	}

	/** The applied theme's drawable of that name; else, with useDefault, the app's own one; else null. */
	public Drawable getDrawable(String name, boolean useDefault) {
		Resources theme = themeResources();
		int id = themeId(theme, name, "drawable");
		if (id != 0) {
			return theme.getDrawable(id);
		}
		id = getResources().getIdentifier(name, "drawable", getPackageName());
		return useDefault && id != 0 ? getResources().getDrawable(id) : null;
	}

	public Drawable getThemeDrawable(String name, boolean useDefault) {
		return getDrawable(name, useDefault);
	}

	/** The applied theme's colour list of that name; else, with useDefault, the app's own one. */
	public ColorStateList getThemeColorStateList(String name, boolean useDefault) {
		Resources theme = themeResources();
		int id = themeId(theme, name, "color");
		if (id != 0) {
			return theme.getColorStateList(id);
		}
		id = getResources().getIdentifier(name, "color", getPackageName());
		return useDefault && id != 0 ? getResources().getColorStateList(id) : null;
	}

	public void setMainTabActiviy(Activity activity) { mMainTabActivity = activity; }
	public Activity getSEventGroupProfileActiviy() { return mSEventGroupProfileActivity; }
	public void setSEventGroupProfileActiviy(Activity activity) { mSEventGroupProfileActivity = activity; }
	public Activity getSEventHomeActivity() { return mSEventHomeActivity; }
	public void setSEventHomeActivity(Activity activity) { mSEventHomeActivity = activity; }

	public void RunOnUIThread(Runnable r) {
		mHandler.post(r);
	}

	public void RunOnUIThread(Runnable r, long delayMillis) {
		mHandler.postDelayed(r, delayMillis);
	}

	public boolean isNetworkAvailableAndConnected() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The device's last known position, from any provider. */
	public Location getLastLocation() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (SecurityException e) {
				// not allowed
			}
		}
		return best;
	}

	/** Signs out and closes every connection. */
	public void stopService() {
		for (XmppConnection conn : mConnections.values()) {
			conn.logout();
		}
		mConnections.clear();
		api_key = null;
	}

	/** Empties every table of the app's database. */
	public void truncateDatabase() {
		Uri[] tables = {Imps.Provider.CONTENT_URI, Imps.ProviderSettings.CONTENT_URI, Imps.Account.CONTENT_URI,
				Imps.UserInfo.CONTENT_URI, Imps.Contacts.CONTENT_URI, Imps.Chats.CONTENT_URI, Imps.Messages.CONTENT_URI,
				Imps.GroupMembers.CONTENT_URI, Imps.Invitation.CONTENT_URI, Imps.Stickers.CONTENT_URI,
				Imps.Themes.CONTENT_URI, Imps.Notifications.CONTENT_URI};
		for (Uri table : tables) {
			getContentResolver().delete(table, null, null);
		}
	}

	/** Removes the app's files: local folder, image caches and shared preferences. */
	public void clearApplicationData() {
		deleteLocalDir();
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
		PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
	}

	/** Closes the task and starts the app again from its launcher, in the stored language as a start does. */
	public void restartAppSoon(Activity activity) {
		applyLocale(this, mPref.getString(GlobalConstrants.LOCALE, "mn"));
		Intent intent = new Intent(this, FirstActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		activity.finish();
	}
}
