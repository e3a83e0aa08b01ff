package com.norvaro.pica.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.Toast;

import com.norvaro.pica.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens.
 */
public class GlobalFunc {

	public static void showToast(Context context, int resId, boolean longTime) {
		showToast(context, context.getString(resId), longTime);
	}

	public static void showToast(Context context, String text, boolean longTime) {
		Toast.makeText(context, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/** A query map as the flat array the chat connection carries: key, value, key, value... */
	public static String[] mapToStringArray(Map<String, String> map) {
		String[] array = new String[map.size() * 2];
		int i = 0;
		for (Map.Entry<String, String> e : map.entrySet()) {
			array[i++] = e.getKey();
			array[i++] = e.getValue() == null ? "" : e.getValue();
		}
		return array;
	}

	/** The inverse of mapToStringArray; null stays null. */
	public static Map<String, String> stringArrayToMap(String[] array) {
		if (array == null) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i + 1 < array.length; i += 2) {
			map.put(array[i], array[i + 1]);
		}
		return map;
	}

	public static float getpixels(Context context, int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** The device id, or the Android id where the device id can't be read. */
	public static String getIMEI(Context context) {
		String id = null;
		try {
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			// no permission or no telephony
		}
		if (id == null) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "0" : id;
	}

	/** Makes the app's folders on external storage. */
	public static void makeLocalDir() {
		String[] dirs = {GlobalConstrants.LOCAL_PATH, GlobalConstrants.LOCAL_MEDIA_DIR_PATH,
				GlobalConstrants.STICKER_DIR_PATH, GlobalConstrants.THEME_DIR_PATH,
				GlobalConstrants.AVATAR_DIR_PATH, GlobalConstrants.CAMERA_TMP_DIR_PATH,
				GlobalConstrants.MOVIE_DIR_PATH, GlobalConstrants.IMAGE_DIR_PATH, GlobalConstrants.AUDIO_DIR_PATH};
		for (String dir : dirs) {
			new File(dir).mkdirs();
		}
	}

	public static boolean isValidEmail(CharSequence email) {
		return email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * The on-screen size for a sticker image side of px pixels: the images are drawn for xhdpi
	 * (density 2), so they keep their physical size on every screen.
	 */
	public static int calculateCorrectStickerSize(Context context, int px) {
		return Math.round(px * context.getResources().getDisplayMetrics().density / 2f);
	}

	/** UTF-8 bytes of the text as Base64 on one line. */
	public static String convertStringToBase64(String text) {
		try {
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/** Sends a text SMS (in parts when it is too long for one); needs SEND_SMS. */
	public static void sendSMS(String number, String text) {
		try {
			SmsManager sms = SmsManager.getDefault();
			if (text.length() <= 160)
				sms.sendTextMessage(number, null, text, null, null);
			else
				sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when no location is known: with every location provider off, asks the user to
	 * switch location on in the system settings; otherwise says the location is still coming.
	 */
	public static void enableLocation(final Activity activity) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			showToast(activity, R.string.loading_location_data, false);
			return;
		}
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.location)
				.setPositiveButton(R.string.more_settings_btn_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/** The class name of this package's launcher activity, or null. */
	public static String getLauncherClassName(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
	}

	private static final Pattern STICKER_BODY = Pattern.compile("\\(sti_([\\w-]+)_(\\d+)\\)");

	/** {category, n} when the whole body is a sticker code "(sti_<category>_<n>)", else null. */
	public static String[] isMessageSticker(String body) {
		if (body == null) {
			return null;
		}
		Matcher m = STICKER_BODY.matcher(body);
		return m.matches() ? new String[] {m.group(1), m.group(2)} : null;
	}
}
