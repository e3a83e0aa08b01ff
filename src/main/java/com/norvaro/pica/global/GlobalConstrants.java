/*
 * Gathers the app's fixed strings and numbers in one place. These cover server host names,
 * five-letter message keys sent and received, key strings for stored settings, event strings for
 * upload and download progress, local storage folders, and web endpoint URLs. The folder paths are
 * built by joining onto LOCAL_PATH, and the URLs by joining onto web_server_root. The static
 * fields that are not compile-time constants are computed in textual order when the class first
 * initializes, so every derived value must be declared after the fields it reads. That
 * initialization also queries the external storage root and calls EncDecDes to produce avatar file
 * names.
 */
package com.norvaro.pica.global;

import android.os.Environment;

import com.norvaro.pica.util.EncDecDes;

/**
 * Static final String and int literals are inlined wherever they are used, so reading them never
 * initializes this class. Reading any of the computed fields does initialize it.
 */
public class GlobalConstrants {

	public static final String server_domain				= "chat.messenger.example";
	public static final String real_server_domain			= "chat.messenger.example";
	public static final String web_server_domain			= "test.messenger.example";
	/**
	 * The trailing slash lets every URL below append a bare script name, as in web_server_root +
	 * "help.php".
	 */
	public static final String web_server_root				= "http://test.messenger.example/YOUR_SECRET_PATH/";


	public static final int CHIP_PRICE						= 550;
	
	public static final String XMPP_RESOURCE 				= "android";
	
	public static final String ENDMARK						= "\n";
    /**
     * Every send key and receive key below is exactly five characters long.
     */
    public static final String DELIMIT					    = "$";
    // DELIMIT escaped for use as a regular expression
    public static final String RECV_DELIMIT					= "\\$";
    
    ////////Sent Key//////
    public static final String SND_TEST						= "OKLIV";
    public static final String SND_LOGIN					= "LOGIN";
    public static final String SND_LOGOUT					= "LGOUT";
    public static final String SND_FIND_SERVER				= "FDSAP";
    public static final String SND_CONFIRM_CHAT				= "CSTAT";
    public static final String SND_CHAT_MSG					= "CHATS";
    
    ////////Received Key//////
    public static final String RCV_OK_LOGIN					= "OKLOG";
    public static final String RCV_NO_LOGIN					= "NOLOG";
    public static final String RCV_FIND_SERVER				= "OKSAP";
    public static final String RCV_CHAT_MSG					= "CHATR";
    public static final String RCV_OK_CHAT_SEND				= "OKCTS";
    public static final String RCV_NO_CHAT_SEND				= "NOCTS";
    public static final String RCV_TEST						= "TESTP";
    public static final String RCV_REFRESH_CONTENT			= "REFSH";
    
    public static final String TOKEN_ACCOUNTID				= "AccountID";
    
    public static final String LOCALE						= "app_locale";
    
	public static final String API_KEY 						= "api_key";

	/**
	 * The value 2019 is shared with REQUEST_CODE and RESULT_CODE_FINISH. Android keeps
	 * notification ids, request codes and result codes apart, so the equal values do not clash.
	 */
	public final static int NOTIFICATION_ID = 2019;
    
    /**
     * The steps run 0 to 4 in the order listed, with no gaps.
     */
    public final static int STEP_PHONE = 0;
    public final static int STEP_VERICODE = 1;
    public final static int STEP_CREATE_PROFILE = 2;
    public final static int STEP_ACCOUNT = 3;
    public final static int STEP_MAIN = 4;
    
    public final static int DEFAULT_STICKER_SIZE = 240;

    
    /**
     * These are key strings, not values. A stored entry is found by the string on the right, so
     * renaming a field is harmless, but changing its string makes earlier stored values
     * unreachable.
     */
    public final static String SYNC_CONTACT_FRIENDS 						= "sync_contact_friends";
    public final static String SYNC_FACEBOOK_FRIENDS 						= "sync_facebook_friends";
    public final static String FRIEND_REQUESTS 								= "friend_requests";
    
    public final static String LOADED_MAINTABACTIVITY 						= "loaded_maintabactivity";
    public final static String PROMOTION_SEEN 								= "promotion_seen";
    public final static String TIME_DIFF_WITH_SERVER 						= "time_diff_with_server";

	public final static int PHOTO_COVER_SIZE 								= 864;
	public final static String isSent_location 								= "sent_location";

    public final static String HELP_ID_KEY 									= "help_id_key";
    public final static String NEARBY_OPTION_KEY 							= "nearby_option_key";
    public final static String NOTICES_ID_KEY 								= "notices_id_key";
    public final static String ITEM_STORE_THEME_LAST_TIME 					= "item_store_theme_last_time";
    public final static String ITEM_STORE_STICKER_LAST_TIME 				= "item_store_sticker_last_time";
    

    public final static String INSTALLED_STICKERS_MAX_ORDER 				= "installed_stickers_max_order";
    
    /**
     * The stored key is "need_unzip_default_sticker_new", not the field name, and that string is
     * what lookups match.
     */
    public final static String NEED_UNZIP_DEFAULT_STICKER 					= "need_unzip_default_sticker_new";
    public final static String NEED_SHOW_SETTING_ACTIVITY 					= "need_show_setting_activity";
    
	/**
	 * Both are SimpleDateFormat-style patterns. HH is the 24-hour clock, so TIME_ONLY_FORMAT
	 * renders a quarter past two in the afternoon as "14:15".
	 */
	public static final String DATE_ONLY_FORMAT = "yyyy.MM.dd";
	public static final String TIME_ONLY_FORMAT = "HH:mm";

	/**
	 * The connection states are consecutive, from 0 to 5, in the order listed.
	 */
	public final static int STATE_STARTING = 0;
	public final static int STATE_NOT_CONNECT = 1;
	public final static int STATE_NO_CENTER_SERVER = 2;
	public final static int STATE_NO_CHAT_SERVER = 3;
	public final static int STATE_NEED_LOGIN = 4;
	public final static int STATE_OK_CHAT = 5;
	
	public final static String MAIN_TAB_STATE								= "main_tab_state";
	
	public final static String store_step 						            = "STATE_STEP";

	public final static String store_phoneprefix 							= "PHONE_PREFIX";
	public final static String store_phonelength 							= "PHONE_LENGTH";
	public final static String store_phone 									= "PHONE_NUMBER";
	
	public final static String store_phone_format 							= "PHONE_NUMBER_FORMAT";

	public final static String store_encryptKey 							= "encryption_key";

	public final static String store_picaAccountId 							= "PicaAccountID";
	public final static String store_picaProviderId 						= "PicaProviderID";
	
	public final static String IS_SETTING_VALUES_IN_DB 						= "is_setting_values_in_db";
	public final static String Passcode 									= "Passcode";
	
	public final static String hasPasscode 									= "HasPasscode";
	
	public final static String ACCOUNT_DOWNLOAD 							= "account_download";
	public final static String PROFILE_DOWNLOAD 							= "profile_download";

	public final static String store_latitude 								= "latitude";
	public final static String store_longitude 								= "longitude";

	public final static String THEME_NAME 									= "theme_name";
	public final static String store_planpassword 							= "plan_password";
	
	public final static String store_encpassword 							= "enc_password";
	
	/**
	 * The strings in this event group are all distinct, so matching on one tells exactly which
	 * event occurred. The values, not the field names, are what must stay unique, since
	 * STICKER_DOWNLAOD_SUCCESSED carries "STICKERDOWNLOADSUCCESS".
	 */
	public final static String UPLOAD_PROGRESS 								= "UPLOADPROGRESS";
	public final static String UPLOAD_SUCCESS 								= "UPSUCCESS";
	public final static String UPLOAD_FAILED 								= "UPFAILED";
	public final static String THUMBNAIL_DOWNLOAD_SUCCESSED 				= "thumbnaildownloadsuccessed";
	public final static String THUMBNAIL_DOWNLOAD_FAILED 					= "thumbnaildownloadfailed";
	public final static String STICKER_DOWNLAOD_SUCCESSED 					= "STICKERDOWNLOADSUCCESS";
	public final static String STICKER_DOWNLAOD_FAILED 						= "STICKERDOWNLOADFAILED";
	
	public final static String START_DOWNLOAD 								= "STARTDOWNLOAD";
	public final static String REUPLOAD 									= "REUPLOAD";
	public final static String RESEND 										= "RESEND";

	public final static String APK_DOWNLOAD_ACTION 							= "apk_download_action";
	public final static String APK_DOWNLOAD_PROGRESS 						= "APKDOWNLOADPROGRESS";
	public final static String APK_DOWNLOAD_SUCCESSED 						= "APKDOWNLOADSUCCESSED";
	public final static String APK_DOWNLOAD_FAILED 							= "APKDOWNLOADFAILED";
	
	public final static String DOWNLOAD_PROGRESS 							= "DOWNLOADPROGRESS";
	public final static String DOWNLOAD_SUCCESS 							= "DOWNLOADSUCCESS";
	public final static String DOWNLOAD_FAILED 								= "DOWNLOADFAILED";

	public final static String THEME_DOWNLOAD_PROGRESS 						= "THEMEDOWNLOADPROGRESS";
	public final static String THEME_DOWNLOAD_SUCCESS 						= "THEMEDOWNLOADSUCCESS";
	public final static String THEME_DOWNLOAD_FAILED 						= "THEMEDOWNLOADFAILED";
	
	public final static String STICKER_PACKAGE_DOWNLOAD_PROGRESS 			= "STICKERPACKAGEDOWNLOADPROGRESS";
	public final static String STICKER_PACKAGE_DOWNLOAD_SUCCESS 			= "STICKERPACKAGEDOWNLOADSUCCESS";
	public final static String STICKER_PACKAGE_DOWNLOAD_FAILED 				= "STICKERPACKAGEDOWNLOADFAILED";
	
	/**
	 * This field is static but not final, so other code can reassign it at runtime.
	 */
	public static String PICA_DOWNLOAD_URL 									= "http://download.messenger.example/app";

	/**
	 * The same digits appear in three written forms: with the "+976" prefix matching PhonePrefix,
	 * bare as eight digits matching PhoneNumberLength, and with a hyphen after the fourth digit.
	 */
	public static final String[] sms_server = { "+97699990000", "99990000", "9999-0000" };

	/**
	 * This name is read during class initialization by LOCAL_PATH and IMAGE_LOADER_DIR_PATH only,
	 * so reassigning it afterwards changes no path.
	 */
	private static String LOCAL_DIR_NAME = "U Chat Test";

	/**
	 * The path is computed once from the external storage root and ends in "/". With a root of
	 * "/storage/emulated/0" it becomes "/storage/emulated/0/U Chat Test/", and STICKER_DIR_PATH
	 * becomes ".../U Chat Test/.Stickers/". Derived paths copy the string at initialization, so
	 * reassigning LOCAL_PATH later leaves them pointing at the old folder.
	 */
	public static String LOCAL_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/" + GlobalConstrants.LOCAL_DIR_NAME + "/";
	public static String LOCAL_MEDIA_DIR_PATH = GlobalConstrants.LOCAL_PATH
			+ "Media" + "/";
	/**
	 * A leading dot marks the folder as hidden on Linux file systems.
	 */
	public static String STICKER_DIR_PATH = GlobalConstrants.LOCAL_PATH
			+ ".Stickers" + "/";
	public static String THEME_DIR_PATH = GlobalConstrants.LOCAL_PATH
			+ "Themes" + "/";
	public static String AVATAR_DIR_PATH = GlobalConstrants.LOCAL_PATH
			+ "Avatars" + "/";
	public static String CAMERA_TMP_DIR_PATH = GlobalConstrants.LOCAL_PATH
			+ "Cameratmp" + "/";
	/**
	 * The fixed names mean each new camera capture overwrites the previous temporary file.
	 */
	public static String CAMERA_TEMP_IMAGE_PATH = GlobalConstrants.CAMERA_TMP_DIR_PATH
			+ "camera.jpg";
	public static String CAMERA_TEMP_VIDEO_PATH = GlobalConstrants.CAMERA_TMP_DIR_PATH
			+ "camera.mp4";
	public static String MOVIE_DIR_PATH = GlobalConstrants.LOCAL_MEDIA_DIR_PATH
			+ "U Chat Videos" + "/";
	public static String IMAGE_DIR_PATH = GlobalConstrants.LOCAL_MEDIA_DIR_PATH
			+ "U Chat Images" + "/";
	public static String AUDIO_DIR_PATH = GlobalConstrants.LOCAL_MEDIA_DIR_PATH
			+ "U Chat Audios" + "/";
	/**
	 * Unlike LOCAL_PATH, this is a file URI built from a fixed root string, not from the storage
	 * root queried at runtime.
	 */
	public static String IMAGE_LOADER_DIR_PATH = "file:///mnt/sdcard/"
			+ GlobalConstrants.LOCAL_DIR_NAME + "/";
	public static String STICKER_DIR_PATH_IL = GlobalConstrants.IMAGE_LOADER_DIR_PATH
			+ ".Stickers" + "/";
	
	/**
	 * The file name comes from EncDecDes, called once at class initialization with a fixed input.
	 * The _IL field below calls it with the same input, for the URI form of the same name.
	 */
	public static String USER_PHOTO_PATH = GlobalConstrants.AVATAR_DIR_PATH
			+ EncDecDes.getInstance().generateFileName(
					"myprofile_photo.jpg");
	public static String USER_PHOTO_PATH_IL = GlobalConstrants.IMAGE_LOADER_DIR_PATH
			+ "/Avatars/"
			+ EncDecDes.getInstance().generateFileName(
					"myprofile_photo.jpg");

	/**
	 * This follows the same pattern as the user photo paths, but with its own fixed input name.
	 */
	public static String GROUP_PHOTO_PATH = GlobalConstrants.AVATAR_DIR_PATH
			+ EncDecDes.getInstance().generateFileName(
					"mygroupprofile_photo.jpg");
	public static String GROUP_PHOTO_PATH_IL = GlobalConstrants.IMAGE_LOADER_DIR_PATH
			+ "/Avatars/"
			+ EncDecDes.getInstance().generateFileName(
					"mygroupprofile_photo.jpg");

	public static String USER_COVER_PATH = GlobalConstrants.IMAGE_LOADER_DIR_PATH
			+ EncDecDes.getInstance().generateFileName(
					"myprofile_photo_cover.jpg");
	public static String USER_COVER_PATH_IL = GlobalConstrants.IMAGE_LOADER_DIR_PATH
			+ "/Avatars/"
			+ EncDecDes.getInstance().generateFileName(
					"myprofile_photo_cover.jpg");
	
	/**
	 * The EN and MN pages differ only by their suffix, so picking a language means choosing
	 * between the _EN and _MN field.
	 */
	public static String PRIVACY_PAGE_URL_EN = GlobalConstrants.web_server_root
			+ "privacy_en.htm";
	public static String PRIVACY_PAGE_URL_MN = GlobalConstrants.web_server_root
			+ "privacy_mn.htm";
	public static String EVENTHELP_PAGE_URL_EN = GlobalConstrants.web_server_root
			+ "eventhelp_en.htm";
	public static String EVENTHELP_PAGE_URL_MN = GlobalConstrants.web_server_root
			+ "eventhelp_mn.htm";
	/**
	 * URLs ending in "?" expect query parameters appended directly after them. The same holds for
	 * STICKER_PACKAGE_DOWNLOAD_URL, PROFILE_IMAGE_DOWNLOAD_URL, THEME_DOWNLOAD_URL and
	 * GIF_STICKER_DOWNLOAD_URL.
	 */
	public static String STICKER_DOWNLOAD_URL = GlobalConstrants.web_server_root
			+ "getsticker.php?";
	public static String STICKER_PACKAGE_DOWNLOAD_URL = GlobalConstrants.web_server_root
			+ "getstickerpackage.php?";
	public static String PROFILE_IMAGE_DOWNLOAD_URL = GlobalConstrants.web_server_root
			+ "getphoto.php?";
	public static String USER_FEEDBACK_URL = GlobalConstrants.web_server_root
			+ "userfeedback.php";
	public static String NOTICES_URL = GlobalConstrants.web_server_root
			+ "notice.php";
	public static String HELP_PAGE_URL = GlobalConstrants.web_server_root
			+ "help.php";
	public static String TERMSOFSERVICEMN_URL = GlobalConstrants.web_server_root
			+ "terms_mn.htm";

	/**
	 * These end with the script name and carry no "?", unlike the download URLs above.
	 */
	public static String GET_STICKER_LIST_URL = GlobalConstrants.web_server_root
			+ "getstickerlist.php";
	public static String GET_STICKER_MAIN_IMAGE_URL = GlobalConstrants.web_server_root
			+ "getmainsticker.php";
	public static String GET_STICKER_ALL_COUNT_URL = GlobalConstrants.web_server_root
			+ "getstickerallcount.php";
	public static String ADD_STICKER_DOWNLOAD_COUNT_URL = GlobalConstrants.web_server_root
			+ "adddownloadstickercount.php";
	public static String GET_THEME_ALL_COUNT_URL = GlobalConstrants.web_server_root
			+ "getthemeallcount.php";
	public static String GET_THEME_LIST_URL = GlobalConstrants.web_server_root
			+ "getthemelist.php";
	public static String GET_THEME_MAIN_IMAGE_URL = GlobalConstrants.web_server_root
			+ "getthememainimage.php";
	public static String GET_THEME_IMAGE_URL = GlobalConstrants.web_server_root
			+ "getthemeimage.php";
	public static String ADD_THEME_DOWNLOAD_COUNT_URL = GlobalConstrants.web_server_root
			+ "adddownloadthemecount.php";
	public static String THEME_DOWNLOAD_URL = GlobalConstrants.web_server_root
			+ "getthemepackage.php?";
	public static String GIF_STICKER_DOWNLOAD_URL = GlobalConstrants.web_server_root
			+ "getstickergif.php?";
	
	
	public static String GET_BANNER_LIST_URL = GlobalConstrants.web_server_root
			+ "getbannerlist.php";
	/**
	 * This URL already ends in "filename=", so the image file name is appended as that parameter's
	 * value.
	 */
	public static String GET_BANNER_IMAGE_URL = GlobalConstrants.web_server_root
			+ "image.php?gallary=banner&filename=";

	public static String GET_MY_CHIPS = GlobalConstrants.web_server_root
			+ "getmychips.php";
	
	public static String CHARGE_CHIPS = GlobalConstrants.web_server_root
			+ "picasms.php";
	
	public static String STICKER_BUY_YN = GlobalConstrants.web_server_root
			+ "getstickerbuyyn.php";
	
	public static String STICKER_BUY = GlobalConstrants.web_server_root
			+ "buysticker.php";
	
	public static String THEME_BUY = GlobalConstrants.web_server_root
			+ "buytheme.php";
	
	public static String GET_CHIP_CHARGE_HISTORY = GlobalConstrants.web_server_root
			+ "getchipchargelist.php";

	public static String GET_CHIP_USED_HISTORY = GlobalConstrants.web_server_root
			+ "getchipuselist.php";

	public static String CHARGE_CHIP_BY_NUMBER = GlobalConstrants.web_server_root
			+ "picachargebynumber.php";

	public static String GET_MY_STICKER_LIST = GlobalConstrants.web_server_root
			+ "getmystickerlist.php";
	
	public static String GET_SERVER_TIME_URL = GlobalConstrants.web_server_root
			+ "gettime.php";

	public static String GET_PICA_STAR_LIST_URL = GlobalConstrants.web_server_root
			+ "getpicastarlist.php";
	
	public static String GET_PICA_STAR_PROFILE_URL = GlobalConstrants.web_server_root
			+ "getpicastarprofile.php";
	
	public static String GET_PICA_STAR_LOGO = GlobalConstrants.web_server_root
			+ "getpicastarlogo.php";
	
	public static String GET_PICA_STAR_COVER = GlobalConstrants.web_server_root
			+ "getpicastarbackground.php";
	
	public static String FOLLOW_PICA_STAR = GlobalConstrants.web_server_root
			+ "followpicastar.php";

	public static String UNFOLLOW_PICA_STAR = GlobalConstrants.web_server_root
			+ "unfollowpicastar.php";

	public static String GET_MY_PICA_STAR_LIST = GlobalConstrants.web_server_root
			+ "getmypicastarlist.php";
	public static String GIFT_PHOTO_URL = GlobalConstrants.web_server_root
			+ "getgiftimage.php";

	public static String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Both are mutable statics, defaulting to "976" and 8. The sms_server entries match them: the
	 * bare form "99990000" has eight digits, and the prefixed form begins with "+976".
	 */
	public static String PhonePrefix = "976";
	public static int PhoneNumberLength = 8;

	/**
	 * RESULT_CODE_CHAT is 6019, which differs from RESULT_CODE_FINISH, so a receiver can tell the
	 * two results apart by value.
	 */
	public static final int REQUEST_CODE					= 2019;
	public static final int RESULT_CODE_CHAT			    = 6019;
	public static final int RESULT_CODE_FINISH			    = 2019;

	public static final int IMAGE_SMALL_SIZE = 200;
	public static final int IMAGE_SIZE = 600;
	
	/**
	 * ordinal() follows declaration order, giving 0, 1 and 2. Inserting a constant in the middle
	 * shifts the later ordinals for any code that relies on them.
	 */
	public enum UploadState { NOTUPLOADED, UPLOADING, COMPLETE }

	public enum LockedUserState { OVERFLOWED, DELETED, OTHER_MOBILE_LOGINED, OTHER_EMAIL_LOGINED, REPORTED }

}
