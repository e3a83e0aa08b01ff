/*
 * Supplies one page of sticker thumbnails to a grid, covering the images of one category from
 * startIndex up to lastIndex, exclusive. Each cell is an ImageView of a shared square size that
 * Universal Image Loader fills asynchronously from a path built from the category folder and a
 * file number counted from 1, using memory and disk caching.
 */
package com.norvaro.pica.util.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norvaro.pica.R;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.StickerBitmapBackgroundLoader;
import com.norvaro.pica.views.MessageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class EmojiGridAdapter extends BaseAdapter {
	private int startIndex;
	private int lastIndex;
	private Context mContext;
	private Emoji emoji;
	/**
	 * Set by the first instance from GlobalFunc.getpixels(context, 65) and reused by every later
	 * instance, since it is static.
	 */
	private static int sticker_size= 0;
	DisplayImageOptions options;
	public EmojiGridAdapter(Context c, Emoji emoji,int startIndex, int lastIndex)
 	{
 		mContext = c;
 		this.emoji = emoji;
 		
 		if(sticker_size==0)
 			sticker_size = (int)GlobalFunc.getpixels(mContext,65);
 		
 		options = new DisplayImageOptions.Builder()
 		.showImageForEmptyUri(null)
 		.showImageOnFail(null)
 		.showImageOnLoading(null)
 		.resetViewBeforeLoading(true)
 		.cacheOnDisk(true)
 		.cacheInMemory(true)
 		.imageScaleType(ImageScaleType.EXACTLY)
 		.bitmapConfig(Bitmap.Config.RGB_565)
 		.considerExifParams(true)
 		.build();
 		
 		// The loader lives on MessageView and is created here only if nothing has created it yet,
 		// so every adapter shares one instance.
 		if(MessageView.mStickerBitmapBackgroundLoader == null)
 		{
 			MessageView.mStickerBitmapBackgroundLoader = new StickerBitmapBackgroundLoader(c);
 		}

 		this.startIndex = startIndex;
 		this.lastIndex = lastIndex;
 	}

	public int getCount() {
 		// Cells on this page, for example start 8 and last 13 give 5 cells.
 		return (lastIndex - startIndex);
 	}

	public Object getItem(int position) {
 		return position;
 	}

 	public long getItemId(int position) {
 		return position;
 	}
 	
 	//reuse or create an ImageView for each item referenced by the Adapter
 	public View getView(int position, View convertView, ViewGroup parent) {
 		
 		parent.setBackgroundResource(R.color.transparent);
 		ImageView imageView = null;
 		String imgPath = null;
 		
 		// A recycled view is reused only if it is an ImageView; its size and scale type are set
 		// again on every call.
 		if(convertView != null && convertView instanceof ImageView) {
 			imageView = (ImageView)convertView;
 		} else {
 			imageView = new ImageView(mContext);
 		}
 		
 		imageView.setLayoutParams(new AbsListView.LayoutParams(sticker_size,sticker_size));
 		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
 		
 		if(emoji != null) {
 			
	 			try{
	 					// Files are numbered from 1, so position 0 with startIndex 8 loads 9.png.
	 					imgPath = GlobalConstrants.STICKER_DIR_PATH_IL + emoji.category + "/" + String.valueOf(startIndex + position+1) + ".png"; // start from 1
	 					
	 			}catch (Exception e) {
					e.printStackTrace();
				}
	 			
 			if(imgPath != null) {
 				ImageLoader.getInstance().displayImage(imgPath, imageView,options);
 			}
 		}
			
 		return imageView;
 	}
}
