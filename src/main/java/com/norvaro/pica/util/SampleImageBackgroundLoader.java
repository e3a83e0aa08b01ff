package com.norvaro.pica.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads image-message thumbnail files into chat bubbles on a thread pool, with a memory cache.
 */
public class SampleImageBackgroundLoader {
	private static final int THREAD_POOL_SIZE = 2;

	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 16)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	/** The path each view last asked for, so a load finishing for a reused view is dropped. */
	private final Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ExecutorService mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

	public SampleImageBackgroundLoader(Context context) {
	}

	/**
	 * Shows the file at path in imageView, decoded no larger than the view's laid-out size;
	 * defaultBitmap (may be null) is shown until it is ready. The last argument is true for
	 * received and false for own messages; loading does not depend on it.
	 */
	public void loadBitmap(final String path, final ImageView imageView, Bitmap defaultBitmap, boolean isLeft) {
		mImageViews.put(imageView, path);
		Bitmap bmp = mCache.get(path);
		if (bmp != null && !bmp.isRecycled()) {
			imageView.setImageBitmap(bmp);
			return;
		}
		imageView.setImageBitmap(defaultBitmap);
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		final int reqWidth = lp != null ? lp.width : 0;
		final int reqHeight = lp != null ? lp.height : 0;
		mThreadPool.submit(new Runnable() {
			public void run() {
				if (!path.equals(mImageViews.get(imageView))) {
					return;
				}
				final Bitmap loaded = decode(path, reqWidth, reqHeight);
				if (loaded == null) {
					return;
				}
				mCache.put(path, loaded);
				mHandler.post(new Runnable() {
					public void run() {
						if (path.equals(mImageViews.get(imageView)) && !loaded.isRecycled()) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private static Bitmap decode(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight) {
				sample *= 2;
			}
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** Recycles the cached bitmaps; call only when no view shows them any more. */
	public void recycleCache() {
		for (Bitmap bmp : mCache.snapshot().values()) {
			if (!bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		mCache.evictAll();
	}

	/** Drops queued loads and the view map, and starts a fresh pool. */
	public void Reset() {
		ExecutorService old = mThreadPool;
		mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		old.shutdownNow();
		mCache.evictAll();
		mImageViews.clear();
	}
}
