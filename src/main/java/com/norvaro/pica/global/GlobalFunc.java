package com.norvaro.pica.global;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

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
}
