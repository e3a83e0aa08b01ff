package com.norvaro.pica.util.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.LruCache;

import com.norvaro.pica.global.GlobalConstrants;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces "(sti_<category>_<n>)" codes inside message text with small inline sticker images.
 */
public class SmileyParser {
	private static final Pattern CODE = Pattern.compile("\\(sti_([\\w-]+)_(\\d+)\\)");
	/** Longer side of an inline sticker, in dp. */
	private static final int SIZE_DP = 32;

	private static SmileyParser sInstance;

	private final Context mContext;
	private final int mSize;
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(32);

	private SmileyParser(Context context) {
		mContext = context;
		mSize = (int) (context.getResources().getDisplayMetrics().density * SIZE_DP + 0.5f);
	}

	public static synchronized void init(Context context) {
		if (sInstance == null) {
			sInstance = new SmileyParser(context.getApplicationContext());
		}
	}

	public static SmileyParser getInstance() {
		return sInstance;
	}

	/** The text with an image span over each code whose sticker file is on the device; other codes stay text. */
	public CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher m = CODE.matcher(text);
		while (m.find()) {
			Bitmap bmp = getSticker(m.group(1), m.group(2));
			if (bmp != null) {
				BitmapDrawable d = new BitmapDrawable(mContext.getResources(), bmp);
				d.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
				builder.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	/** The sticker image scaled to fit mSize, from STICKER_DIR_PATH/<category>/<n>.png (.gif for "gif-" categories). */
	private Bitmap getSticker(String category, String name) {
		String key = category + "/" + name;
		Bitmap bmp = mCache.get(key);
		if (bmp != null) {
			return bmp;
		}
		File file = new File(GlobalConstrants.STICKER_DIR_PATH + key + (category.startsWith("gif-") ? ".gif" : ".png"));
		if (!file.exists()) {
			return null;
		}
		Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (src == null) {
			return null;
		}
		float scale = (float) mSize / Math.max(src.getWidth(), src.getHeight());
		bmp = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
				Math.max(1, Math.round(src.getHeight() * scale)), true);
		if (bmp != src) {
			src.recycle();
		}
		mCache.put(key, bmp);
		return bmp;
	}
}
