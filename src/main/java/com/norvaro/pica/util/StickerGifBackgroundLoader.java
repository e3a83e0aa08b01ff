/*
 * Loads animated GIF stickers into ImageViews on a fixed worker pool and keeps a small in-memory
 * cache of decoded drawables. loadGif shows a cached drawable at once, or else queues a
 * PhotosLoader. The worker reads the GIF from the sticker directory, or downloads and saves it
 * first, then caches it and posts a GifDrawableDisplayer to the handler.
 * StickerBitmapBackgroundLoader.mImageViews maps each view to its latest category+name key. A
 * finished job draws only if its view still maps to that key, and eviction spares keys still
 * mapped to a view. mCacheController orders cached keys from least to most recently used.
 */
package com.norvaro.pica.util;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.drawable.GifAnimationDrawable;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StickerGifBackgroundLoader {
	/**
	 * Static, so the lower limit the constructor sets on API 10 and below applies to the whole
	 * process, including the eviction check in putGifDrawableInCache.
	 */
	public static int MAX_CACHE_SIZE = 15;

	/**
	 * Read again by Reset to size the replacement pool.
	 */
	public int THREAD_POOL_SIZE = 3;

	/**
	 * Volatile so that the unlocked first read in getInstance sees a fully constructed instance.
	 */
	private static volatile StickerGifBackgroundLoader Instance = null;

	/** Thread pool */
	private ExecutorService mThreadPool;

	/** Main thread handler */
	Handler handler = new Handler();

	/** Image download operator */
	private BaseImageDownloader imageDownloader;

	/** In-memory cache */
	private final Map<String, GifAnimationDrawable> mCache = new HashMap<String, GifAnimationDrawable>();
	/**
	 * Holds each key in mCache once, oldest use at the head. loadGif and putGifDrawableInCache
	 * change it under this instance's lock.
	 */
	private final LinkedList<String> mCacheController = new LinkedList<String>();

	/**
	 * Workers check this before and after decoding and drop the job without any callback while it
	 * is set.
	 */
	public static boolean isScrolling = false;

	public StickerGifBackgroundLoader() {
		THREAD_POOL_SIZE = 3;
		// The no-argument Handler binds to the Looper of the thread running the constructor, so
		// the first getInstance call decides which thread runs the displayers.
		handler = new Handler();
		// On API 10 and below the cache holds 7 drawables and loading runs on a single thread.
		if (Build.VERSION.SDK_INT <= 10) {
			MAX_CACHE_SIZE = 7;
			THREAD_POOL_SIZE = 1;
		}
		mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		imageDownloader = new BaseImageDownloader(ImApp.applicationContext);
	}

	public static StickerGifBackgroundLoader getInstance() {
		StickerGifBackgroundLoader localInstance = Instance;
		if (localInstance == null) {
			synchronized (StickerGifBackgroundLoader.class) {
				localInstance = Instance;
				if (localInstance == null) {
					Instance = localInstance = new StickerGifBackgroundLoader();
				}
			}
		}
		return localInstance;
	}

	/**
	 * Reset the loader. 1. Any loading in progress will be terminated. 2. Any
	 * cached object will be cleared.
	 */
	public void Reset() {
		// Stop loading (if started)
		ExecutorService oldThreadPool = mThreadPool;
		// The new pool is created before the old one is shut down, so queueJob has a live pool to
		// submit to throughout. shutdownNow discards queued jobs and interrupts running ones.
		mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		if (oldThreadPool != null)
			oldThreadPool.shutdownNow();

		// Clear the cache
		mCacheController.clear();
		// Cleared drawables are dropped without being recycled.
		mCache.clear();

		// Reset the view having loading job queued
		StickerBitmapBackgroundLoader.mImageViews.clear();
	}

	/**
	 * Load a GIF sticker into the given ImageView. A cached drawable is shown
	 * directly; otherwise a background job loads it from local storage or
	 * downloads it.
	 */
	public void loadGif(ImageView in_img, String in_packetID,
			final String in_category, final String in_name, int width,
			int height, ImageLoadingListener loadingListener) {

		if (loadingListener != null)
			loadingListener.onLoadingStarted(in_category + in_name, in_img);
		// Checked before the put below. The cache shortcut is taken only when no view, including
		// this one from an earlier call, was already bound to the key. Otherwise a job is queued.
		boolean contains = StickerBitmapBackgroundLoader.mImageViews
				.containsValue(in_category + in_name);
		StickerBitmapBackgroundLoader.mImageViews.put(in_img, in_category
				+ in_name);

		if (!contains) {
			GifAnimationDrawable gad = getDrawableFromCache(in_category
					+ in_name);
			if (gad != null) {
				// A zero width or height means the caller does not know the size, so the view is
				// sized from the drawable's intrinsic size. The view's layout params must be
				// FrameLayout.LayoutParams, or the cast throws.
				if (width == 0 || height == 0) {
					FrameLayout.LayoutParams lpy = (FrameLayout.LayoutParams) in_img
							.getLayoutParams();
					lpy.width = GlobalFunc
							.calculateCorrectStickerSize(
									ImApp.getInstance().getApplicationContext(),
									gad.getIntrinsicWidth());
					lpy.height = GlobalFunc
							.calculateCorrectStickerSize(
									ImApp.getInstance().getApplicationContext(),
									gad.getIntrinsicHeight());
					in_img.setLayoutParams(lpy);
				}
				// setVisible with restart set asks the drawable to start its animation from the
				// beginning each time it is bound.
				in_img.setImageDrawable(gad);
				((GifAnimationDrawable) in_img.getDrawable()).setVisible(true,
						true);

				if (loadingListener != null)
					loadingListener.onLoadingComplete(in_category + in_name,
							in_img, null);
				// Moving the key to the tail marks it as most recently used, so eviction reaches
				// it last.
				synchronized (this) {
					mCacheController.remove(in_category + in_name);
					mCacheController.addLast(in_category + in_name);
				}
				return;
			}
		}

		// Before queueing with an unknown size, a GIF still shown in the view sizes the view and
		// is then removed. A drawable of another type makes the cast throw, which is caught and
		// leaves gifLoader null, so the view is left untouched.
		if (width == 0 || height == 0) {
			GifAnimationDrawable gifLoader = null;
			try {
				gifLoader = (GifAnimationDrawable) in_img.getDrawable();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (gifLoader != null) {
				FrameLayout.LayoutParams lpy = (FrameLayout.LayoutParams) in_img
						.getLayoutParams();
				lpy.width = GlobalFunc.calculateCorrectStickerSize(
						ImApp.getInstance().getApplicationContext(),
						gifLoader.getIntrinsicWidth());
				lpy.height = GlobalFunc.calculateCorrectStickerSize(
						ImApp.getInstance().getApplicationContext(),
						gifLoader.getIntrinsicHeight());
				in_img.setLayoutParams(lpy);
				in_img.setImageDrawable(null);
			}
		}
		// Try loading with another thread
		queueJob(in_img, in_packetID, in_category, in_name, width, height,
				loadingListener);
	}

	/**
	 * Returns null for a key not in the cache.
	 */
	public synchronized GifAnimationDrawable getDrawableFromCache(String url) {
		return (mCache.containsKey(url)) ? mCache.get(url) : null;
	}

	/** Put drawable in cache */
	public synchronized void putGifDrawableInCache(String url,
			GifAnimationDrawable gifDrawable) {
		int chacheControllerSize = mCacheController.size();
		// Eviction looks at the oldest MAX/2+1 keys, which is 8 of 15. Keys not bound to any view
		// are recycled and removed. Bound keys are moved to the tail in their old order. For
		// example, 15 keys with 2 of the first 8 bound leaves 9 keys, then 10 after this put.
		if (chacheControllerSize >= StickerGifBackgroundLoader.MAX_CACHE_SIZE) {
			List<String> list = mCacheController.subList(0,
					StickerGifBackgroundLoader.MAX_CACHE_SIZE / 2 + 1);
			List<String> indexList = new ArrayList<String>();
			if (list != null)
				for (int i = 0; i < list.size(); i++) {
					String urlName = list.get(i);
					if (!StickerBitmapBackgroundLoader.mImageViews
							.containsValue(urlName)) {
						GifAnimationDrawable gad = mCache.get(urlName);
						recycleGifAnimationDrawable(gad);
						mCache.remove(urlName);
					} else {
						indexList.add(urlName);
					}
				}
			// Clearing the subList view removes that range from mCacheController itself.
			list.clear();
			for (int i = 0; i < indexList.size(); i++) {
				mCacheController.addLast(indexList.get(i));
			}
		}
		// A key already present is replaced; the earlier drawable, which may still be on screen,
		// is dropped from the map without being recycled.
		if (mCacheController.contains(url)) {
			// Removing first keeps each key in the list once, at the tail.
			mCacheController.remove(url);
		}
		mCacheController.addLast(url);
		mCache.put(url, gifDrawable);
	}

	/**
	 * Jobs go to whichever pool is current, so a Reset discards jobs queued before it.
	 */
	private void queueJob(ImageView imageView, String packetID, String category,
			String name, int width, int height,
			ImageLoadingListener loadingListener) {
		/* Create job request */
		PhotoToLoad request = new PhotoToLoad(imageView, packetID, category,
				name, width, height, loadingListener);

		/* Push job into pool */
		mThreadPool.submit(new PhotosLoader(request));
	}

	/** Task for the queue */
	private class PhotoToLoad {
		/**
		 * The job targets this view, and imageViewReused checks it against the shared view map.
		 */
		public ImageView imageView;
		public String category;
		public String name;
		public String packetId;
		/**
		 * Zero when unknown. loadGifDrawable may fill width and height in, and the displayer
		 * applies them only when both are positive.
		 */
		public int width;
		public int height;
		public ImageLoadingListener imageLoadingListener;
		public int type;
		/**
		 * Set when loadGifDrawable measured the GIF and stored the size for a message, so the
		 * displayer posts a notification.
		 */
		public boolean preSizeZero = false;

		public PhotoToLoad(ImageView _imageView, String _packetId,
				String _cat, String _name, int _width, int _height,
				ImageLoadingListener _imageLoadingListener) {
			imageView = _imageView;
			category = _cat;
			name = _name;
			packetId = _packetId;
			width = _width;
			height = _height;
			imageLoadingListener = _imageLoadingListener;
		}
	}

	/** Task executor */
	class PhotosLoader implements Runnable {
		PhotoToLoad photoToLoad;

		PhotosLoader(PhotoToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
		}

		/**
		 * Reuse and scrolling are checked again after loading, because decoding or downloading
		 * takes time and the view may have been rebound. The drawable is cached either way.
		 * Catching Throwable also covers errors raised while decoding, so a failed job only prints
		 * its trace.
		 */
		@Override
		public void run() {
			try {
				if (imageViewReused(photoToLoad))
					return;
				if (isScrolling)
					return;
				GifAnimationDrawable gifDrawable = loadGifDrawable(photoToLoad);
				if (gifDrawable == null) {
					// A failed load still goes through the handler, so the failure listener runs
					// on the handler thread, and only if the view is still bound to this key.
					handler.post(new GifDrawableDisplayer(null, photoToLoad));
					return;
				}
				putGifDrawableInCache(photoToLoad.category + photoToLoad.name,
						gifDrawable);

				if (imageViewReused(photoToLoad))
					return;
				if (isScrolling)
					return;
				GifDrawableDisplayer bd = new GifDrawableDisplayer(gifDrawable,
						photoToLoad);
				handler.post(bd);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	/** Set drawable to ImageView */
	class GifDrawableDisplayer implements Runnable {

		GifAnimationDrawable gifDrawable;
		PhotoToLoad photoToLoad;

		public GifDrawableDisplayer(GifAnimationDrawable g,
				PhotoToLoad p) {
			gifDrawable = g;
			photoToLoad = p;
		}

		/**
		 * Runs later on the handler thread, so the view binding is checked once more before
		 * touching it.
		 */
		public void run() {
			if (imageViewReused(photoToLoad))
				return;
			if (gifDrawable == null) {
				// Clear view
				photoToLoad.imageView.setImageDrawable(null);
				if (photoToLoad.imageLoadingListener != null)
					photoToLoad.imageLoadingListener.onLoadingFailed(
							photoToLoad.category + photoToLoad.name,
							photoToLoad.imageView, null);
			} else {
				if (photoToLoad.width > 0 && photoToLoad.height > 0) {
					FrameLayout.LayoutParams lpy = (FrameLayout.LayoutParams) photoToLoad.imageView
							.getLayoutParams();
					lpy.width = photoToLoad.width;
					lpy.height = photoToLoad.height;
					photoToLoad.imageView.setLayoutParams(lpy);
				}
				photoToLoad.imageView.setImageDrawable(gifDrawable);
				((GifAnimationDrawable) photoToLoad.imageView.getDrawable())
				.setVisible(true, true);
				// Posts notification 5000 with the packet id after loadGifDrawable wrote the
				// measured size to that message.
				if (photoToLoad.preSizeZero) {
					NotificationCenter.getInstance().postNotificationName(
							5000,
							photoToLoad.packetId);
				}
				if (photoToLoad.imageLoadingListener != null)
					photoToLoad.imageLoadingListener
					.onLoadingComplete(
							photoToLoad.category + photoToLoad.name,
							photoToLoad.imageView, null);
			}
		}
	}

	/** Check whether the ImageView has since been bound to another sticker */
	boolean imageViewReused(PhotoToLoad photoToLoad) {
		// True when the view has no key, as after Reset clears the map, or when it now maps to a
		// different key.
		String tag = StickerBitmapBackgroundLoader.mImageViews
				.get(photoToLoad.imageView);
		if (null == tag
				|| !tag.equals(photoToLoad.category + photoToLoad.name)) {
			return true;
		}
		return false;
	}

	/**
	 * Load sticker GIF from file cache. If the file does not exist, it shall
	 * be downloaded from remote and saved to file cache first.
	 */
	private GifAnimationDrawable loadGifDrawable(PhotoToLoad photoToLoad) {
		File file_gif = null;
		try {
			// The path is STICKER_DIR_PATH + category + "/" + name + ".gif". Any path whose
			// canonical form falls outside the sticker directory, such as one built from a
			// category containing "..", yields null.
			file_gif = new File(GlobalConstrants.STICKER_DIR_PATH
					+ photoToLoad.category + "/" + photoToLoad.name + ".gif");
			if (!isInsideStickerDir(file_gif))
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		GifAnimationDrawable gifLoader = null;
		if (file_gif != null && file_gif.exists()) {
			try {
				gifLoader = new GifAnimationDrawable(file_gif);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (gifLoader != null)
				gifLoader.setOneShot(false);

			// Size is measured only when the caller passed a zero dimension. With a packet id, the
			// scaled size is also written to that message row through Imps.updateMessageInDb.
			if (gifLoader != null
					&& (photoToLoad.width == 0 || photoToLoad.height == 0)) {
				int width = GlobalFunc.calculateCorrectStickerSize(ImApp
						.getInstance().getApplicationContext(), gifLoader
						.getIntrinsicWidth());
				int height = GlobalFunc.calculateCorrectStickerSize(ImApp
						.getInstance().getApplicationContext(), gifLoader
						.getIntrinsicHeight());
				if (photoToLoad.packetId != null) {
					Imps.updateMessageInDb(ImApp.getInstance()
							.getContentResolver(), photoToLoad.packetId, null,
							width, height);
					photoToLoad.preSizeZero = true;
				}
				photoToLoad.width = width;
				photoToLoad.height = height;
			}
		} else {
			InputStream imageStream;
			try {
				// The URL is GIF_STICKER_DOWNLOAD_URL followed by "cat=<category>&no=<name>". For
				// category "a" and name "b" it ends in "cat=a&no=b". Download errors return null
				// without a trace.
				imageStream = imageDownloader.getStream(
						new StringBuilder(
								String.valueOf(GlobalConstrants.GIF_STICKER_DOWNLOAD_URL))
						.append("cat=").append(photoToLoad.category)
						.append("&no=").append(photoToLoad.name).toString(),
						null);
				if (imageStream == null)
					return null;
			} catch (Exception e) {
				return null;
			}
			boolean imageSaved = false;
			try {
				imageSaved = saveStream(imageStream, photoToLoad.category,
						photoToLoad.name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// After a successful save the file exists, so the recursive call takes the decoding
			// branch above.
			if (imageSaved) {
				gifLoader = loadGifDrawable(photoToLoad);
			}
		}
		return gifLoader;
	}

	/**
	 * Writes to "<name>.gif.tmp" and renames it only after a full copy, so a partial download
	 * never appears under the name that loadGifDrawable treats as complete. The input stream is
	 * closed on every path.
	 */
	private boolean saveStream(InputStream is, String in_category,
			String in_name) throws Exception {
		/* Create a new file storing sticker */
		File file_cat = new File(GlobalConstrants.STICKER_DIR_PATH
				+ in_category);
		File file_source = new File(GlobalConstrants.STICKER_DIR_PATH
				+ in_category + "/" + in_name + ".gif");
		if (!isInsideStickerDir(file_cat) || !isInsideStickerDir(file_source)) {
			IoUtils.closeSilently(is);
			return false;
		}
		// If the directory cannot be made, opening the temp file throws. The finally block still
		// closes the input and deletes the temp file before the exception reaches loadGifDrawable.
		if (!file_cat.isDirectory())
			file_cat.mkdirs();
		File tmpFile = new File(file_source.getAbsolutePath() + ".tmp");
		boolean loaded = false;
		try {
			OutputStream os = new BufferedOutputStream(new FileOutputStream(
					tmpFile), 32768);
			try {
				loaded = IoUtils.copyStream(is, os, null, 32768);
			} finally {
				IoUtils.closeSilently(os);
			}
		} finally {
			IoUtils.closeSilently(is);
			// A failed rename turns the result into false, so the temp file is deleted below.
			if (loaded && !tmpFile.renameTo(file_source)) {
				loaded = false;
			}
			if (!loaded) {
				tmpFile.delete();
			}
		}
		return loaded;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links.
	 */
	private static boolean isInsideStickerDir(File file) throws IOException {
		String base = new File(GlobalConstrants.STICKER_DIR_PATH)
				.getCanonicalPath();
		// The trailing separator stops a sibling such as "stickers2" from matching a base of
		// "stickers".
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Stops the animation, recycles each frame's bitmap and detaches its callback. The drawable
	 * cannot be drawn afterwards, which is why eviction skips keys still bound to a view.
	 */
	private void recycleGifAnimationDrawable(GifAnimationDrawable gad) {
		if (gad != null) {
			gad.stop();
			for (int j = 0; j < gad.getNumberOfFrames(); j++) {
				Drawable dd = gad.getFrame(j);

				if (dd != null) {
					try {
						if (dd instanceof BitmapDrawable)
							((BitmapDrawable) dd).getBitmap().recycle();
						dd.setCallback(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dd.setCallback(null);
				}
			}
		}
	}

	public void recycleCache() {
		Iterator<String> cacheController = mCacheController.iterator();
		while (cacheController.hasNext()) {
			String url = cacheController.next();
		}

	}

}
