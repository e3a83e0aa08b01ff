/*
 * Loads sticker images from local files on a fixed thread pool and shows them in ImageViews.
 * Decoded bitmaps are cached under a key made of a type code and the path, for example
 * "0_/s/a.png". A load call records that key against the view in mImageViews. It then shows a
 * cached bitmap at once, or blanks the view and queues a PhotosLoader. That job decodes and
 * rescales the file, caches it, and posts a BitmapDisplayer to the handler. Both stages compare
 * the view's current key with the job's key, so a view rebound to another sticker in the meantime
 * is left alone.
 */
package com.norvaro.pica.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalFunc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StickerBitmapBackgroundLoader
{
	/**
	 * Values are soft references, so the runtime may clear a bitmap under memory pressure; a
	 * cleared entry reads back as null and is loaded again.
	 */
	private final Map<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();
	
    // keeps cached bitmaps in insertion order so they can be trimmed and recycled
    private final LinkedList<SoftReference<Bitmap>> mCacheController = new LinkedList<SoftReference<Bitmap>>();  
    /**
     * Static and weak-keyed, so it is shared by all loader instances, and a view no longer
     * referenced elsewhere drops out. It holds each view's most recently requested key.
     */
    public static Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    
	private Context mContext = null;
    
    /**
     * Read only when a pool is created, so a later change affects only the pool made by the next
     * Reset.
     */
    public int THREAD_POOL_SIZE = 3;
	public static int MAX_CACHE_SIZE = 50;    
    
	/**
	 * Static decode options shared by all instances. Each constructor sets them to RGB_565 without
	 * dithering, which uses two bytes per pixel.
	 */
	public static BitmapFactory.Options bmOptions = new BitmapFactory.Options();
    
    private ExecutorService mThreadPool = null;
    
	/**
	 * These codes form the one-digit cache-key prefix that getBitmap strips again.
	 */
	public static int STICKER_TYPE_ORIGINAL = 0;
	public static int STICKER_TYPE_PANEL = 1;
	public static int STICKER_TYPE_TAB = 1;
    
	public StickerBitmapBackgroundLoader(Context aContext)
	{
        mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
		mContext = aContext;
        bmOptions.inDither = false;
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	}

    /**
     * Creates the new pool before shutting down the old one, so loads can still be queued.
     * shutdownNow drops queued jobs and interrupts running ones. Clearing mImageViews makes any
     * job that still finishes treat its view as reused and skip display.
     */
    synchronized public void Reset()
    {
        ExecutorService oldThreadPool = mThreadPool;
        mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        if (oldThreadPool != null) {
            oldThreadPool.shutdownNow();
        }
        mCacheController.clear();
        mCache.clear();
        mImageViews.clear();
    }
	/**
	 * On a cache hit for a message whose stored size has a zero dimension and that has a packetId,
	 * the bitmap's own width and height are written back. On a miss the view is blanked so it does
	 * not show a recycled row's old image while the job runs.
	 */
	public void loadBitmap(String path, ImageView imageView, String packetId,String category,String name, int thumbnailWidth ,int thumbnailHeight)
	{
		// Must come before queueJob so that the worker's reuse check finds this key.
		mImageViews.put(imageView, String.valueOf(STICKER_TYPE_ORIGINAL) + "_" + path);
		
		Bitmap bmp = getBitmapFromCache(String.valueOf(STICKER_TYPE_ORIGINAL) + "_" + path);

		if(bmp != null)
		{
			imageView.setImageBitmap(bmp);

			if(thumbnailWidth == 0 || thumbnailHeight == 0){

				if(packetId !=null){
					Imps.updateMessageInDb(mContext.getContentResolver(), packetId, null, bmp.getWidth() , bmp.getHeight());
				}
			}
		}
		else
		{
			imageView.setImageDrawable(null);
            queueJob(String.valueOf(STICKER_TYPE_ORIGINAL) + "_" + path, imageView,STICKER_TYPE_ORIGINAL,packetId,category,name, thumbnailWidth, thumbnailHeight);
		}
	}
	
	/**
	 * Tab-icon variant of loadBitmap: it uses the tab prefix and skips the message-size
	 * bookkeeping.
	 */
	public void loadEmojiTabBitmap(String path, ImageView imageView, Bitmap defaultBitmap)
	{
		mImageViews.put(imageView, String.valueOf(STICKER_TYPE_TAB) + "_" + path);
		
		Bitmap bmp = getBitmapFromCache(String.valueOf(STICKER_TYPE_TAB) + "_" + path);
		
		if(bmp != null)
		{
			imageView.setImageBitmap(bmp);
		}
		else
		{
			imageView.setImageDrawable(null);
            queueJob(String.valueOf(STICKER_TYPE_TAB) +  "_" + path, imageView,STICKER_TYPE_TAB,null,null,null,0,0);
		}
	}
	    
	/**
	 * Returns null both for a missing key and for an entry whose soft reference was cleared.
	 */
	synchronized public Bitmap getBitmapFromCache(String url)
	{
		if(mCache.containsKey(url))
			return mCache.get(url).get();
		return null;
	}

	/**
	 * Once the controller list holds more than MAX_CACHE_SIZE entries (51 with the default 50),
	 * its oldest 25 are dropped before the new one is added. The trim touches only that list,
	 * which recycleCache walks; mCache keeps its keys until Reset.
	 */
	synchronized public void putBitmapInCache(String url, Bitmap bitmap)
	{
        int chacheControllerSize = mCacheController.size();
        if(chacheControllerSize > MAX_CACHE_SIZE) {
            mCacheController.subList(0, MAX_CACHE_SIZE/2).clear();
        }        
        mCacheController.addLast(new SoftReference<Bitmap>(bitmap));

		mCache.put(url, new SoftReference<Bitmap>(bitmap));
	}
	
    /**
     * The job carries everything the size write-back needs, so it can run away from the caller's
     * thread.
     */
    private void queueJob(String url, ImageView imageView, int type,String packetId,String category,String name, int thumbnailWidth ,int thumbnailHeight)
    {
        /* Create job for threadpool */
        PhotoToLoad p = new PhotoToLoad(url, imageView,type,packetId,category,name,thumbnailWidth,thumbnailHeight);
        mThreadPool.submit(new PhotosLoader(p));
    }
    
    /**
     * True when the view has no key, as after Reset, or is now waiting for a different key; the
     * job's result must then not be shown.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad)
    {
        String tag = mImageViews.get(photoToLoad.imageView);
        if (tag == null || !tag.equals(photoToLoad.url))
            return true;
        return false;
    }
    
	/**
	 * Returns null when the file is missing, decoding fails or any exception occurs; callers treat
	 * null as nothing to show.
	 */
	private Bitmap getBitmap(PhotoToLoad photoToLoad)
	{
		InputStream istr = null;
		Bitmap bm = null;
		try
		{
			// Strips the two-character type prefix, so "0_/s/a.png" becomes "/s/a.png".
			File filess = new File(photoToLoad.url.substring(2));
			
			if(filess != null && filess.exists())
			{
                istr = new FileInputStream(photoToLoad.url.substring(2));
                bm = BitmapFactory.decodeStream(istr, null, bmOptions);
				// Closed here on success. The finally block covers the failure path, and a second
				// close of a FileInputStream has no effect.
				istr.close();
				
				if(photoToLoad.type == STICKER_TYPE_TAB)
				{	
					// Tab icons are forced into a square whose side GlobalFunc.getpixels derives
					// from 26; a bitmap already that size is kept as it is.
					int sti_tab_size = (int)GlobalFunc.getpixels(mContext, 26);
					
					if(bm!=null && (bm.getWidth() != sti_tab_size || bm.getHeight() != sti_tab_size))
					{
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, sti_tab_size, sti_tab_size, true);
						if (!bm.isRecycled())
						{
							// The unscaled original is freed at once, since only the scaled copy
							// is returned.
							bm.recycle();
						}
						bm = scaledBitmap;	
					}
				}
				else
				{
					if(bm!=null)
					{
						// Each side goes through calculateCorrectStickerSize separately, so the
						// resulting aspect ratio depends on that function.
						int sticker_width = GlobalFunc.calculateCorrectStickerSize(mContext, bm.getWidth());
						int sticker_height = GlobalFunc.calculateCorrectStickerSize(mContext, bm.getHeight());
                        
                        // A message stored without a size gets the computed sticker size written
                        // here. preSizeZero tells BitmapDisplayer to announce the write after
                        // display.
                        if((photoToLoad.thumbnailWidth==0 || photoToLoad.thumbnailHeight==0) && photoToLoad.packetId !=null){

							Imps.updateMessageInDb(mContext.getContentResolver(), photoToLoad.packetId, null, sticker_width , sticker_height);
							photoToLoad.preSizeZero = true;
                        }
						if(bm.getHeight() != sticker_height || bm.getWidth() != sticker_width) 
						{
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, sticker_width, sticker_height, true);
							if (!bm.isRecycled())
							{
								bm.recycle();
							}
							bm = scaledBitmap;	
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			bm = null;
		}	
		finally
		{
			if(istr != null)
			{
				try { istr.close(); } catch(Exception e) { }
			}
		}
		return bm;
	}	

	/**
	 * One queued request: the cache key, the target view and the message details needed for the
	 * size write-back.
	 */
	private class PhotoToLoad
	{
		public String url;
		public ImageView imageView;
		public int type;
		public String category;
		public String name;
		public String packetId;
		public int thumbnailWidth;
		public int thumbnailHeight;
        public boolean preSizeZero =false;
		
		public PhotoToLoad(String aUrl, ImageView aImageView, int aType, String apacketId, String aCategory, String aName, int width ,int height)
		{
			this.url = aUrl;
			this.imageView = aImageView;
			this.type = aType;
			this.category = aCategory;
			this.name = aName;
			this.packetId = apacketId;
			this.thumbnailWidth = width;
			this.thumbnailHeight = height;
		}
	}
    
    /**
     * Bound to the Looper of the thread that constructs the loader, which is where BitmapDisplayer
     * runs.
     */
    Handler handler = new Handler();// handler for running code in ui thread

	class PhotosLoader implements Runnable
	{
		PhotoToLoad photoToLoad;

		PhotosLoader(PhotoToLoad photoToLoad)
		{
			this.photoToLoad = photoToLoad;
		}

		public void run()
		{
			try
			{
				// Checks for reuse before decoding to save work, and again afterwards, because the
				// view may have been rebound during the decode.
				if(imageViewReused(photoToLoad))
                    return;
				
				Bitmap bmp = getBitmap(photoToLoad);
				
				if(bmp != null)
				{
					// Cached even when display is then skipped, so a later request for the same
					// key is a hit.
					putBitmapInCache(photoToLoad.url, bmp);
				}
                
				if(imageViewReused(photoToLoad))
					return;
				
				BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad);             
			
				handler.post(bd);
			}
			catch(Throwable th)
			{
				// Failures are only logged, and the view keeps the blank set by the load call.
				th.printStackTrace();
			}
		}
	}

	class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		PhotoToLoad photoToLoad;

		public BitmapDisplayer(Bitmap b, PhotoToLoad p)
		{
			bitmap = b;
			photoToLoad = p;
		}

		public void run()
		{			
			// Repeats the reuse check on the handler thread, because the view can be rebound
			// between posting and running.
			if(imageViewReused(photoToLoad))
				return;

            if(bitmap != null){
                photoToLoad.imageView.setImageBitmap(bitmap);
                // Notifies with the packetId only when this load wrote a new size to the database.
                if(photoToLoad.preSizeZero == true){
                	NotificationCenter.getInstance().postNotificationName(5000, photoToLoad.packetId);
                }
            	
            }else{
                photoToLoad.imageView.setImageBitmap(null);
            }
		}
	}
    /**
     * Recycles each still-reachable bitmap in the controller list, which holds only the entries
     * left after trimming. The entries and their mCache keys stay in place.
     */
    synchronized public void recycleCache()
    {
        for (Iterator<SoftReference<Bitmap>> it = mCacheController.iterator(); it.hasNext(); )
        {
            SoftReference<Bitmap> sr = it.next();
            Bitmap bmp = sr.get();
            if (bmp != null && !bmp.isRecycled())
            {
                try {
                    bmp.recycle();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
