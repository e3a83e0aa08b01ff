/*
 * Shows up to two theme preview images on one grid page. setData records the item and two image
 * names, and getCount counts the non-null names. getView builds or reuses a fixed-size ImageView
 * and asks the image loader for the image named for that position. A second name equal to the
 * first is dropped, so a page built from a single index shows one cell.
 */
package com.norvaro.pica.ui.itemstore.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalVariable;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class DetailThemeGridAdapter extends BaseAdapter {

	private Context mContext;
	private ItemStoreItem item;
	private String firstImageName;
	private String secondImageName;
	
	DisplayImageOptions options;
	
	public DetailThemeGridAdapter(Context context)
	{
		this.mContext = context;
		
		 options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(null)		// resource or drawable
			.showImageOnFail(null)	// resource or drawable
			.showImageOnLoading(null) // resource or drawable
			.resetViewBeforeLoading(true)	// default = false
			.cacheOnDisk(true)
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)      // default = Bitmap.Config.ARGB_8888
			.considerExifParams(true)        // default = false
			.build();
		 
		 // The cast means the context passed in has to be an Activity.
		 ImApp.initScreenSize((Activity)mContext);
	}
	public int getCount() {
		
		int count = 0;
		
		if (firstImageName != null)
		{
			count ++;
		}
		
		if (secondImageName != null)
		{
			count ++;
		}
		
		return count;
	}

	/**
	 * Returns null for every position; cells are told apart only by position.
	 */
	public Object getItem(int position) {
		
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup priantViewGroup) {
		
		// Clears the parent grid's background on every bind.
		priantViewGroup.setBackgroundResource(R.color.transparent);
	
		ImageView view;
		// A recycled ImageView is reused as it is; only a new view gets adjustViewBounds and the
		// fixed size.
		if (convertView != null && convertView instanceof ImageView) {
			view = (ImageView) convertView;
		} else {
			
			view = new ImageView(mContext);	
			view.setAdjustViewBounds(true);
			
			// Two cells per row, each 30 pixels narrower than half the screen, with height five
			// thirds of the width. A 1080 pixel screen gives 510 by 850.
			int imageWidth = GlobalVariable.screen_width / 2 - 30;
			int imageHeight = imageWidth *5 / 3; // 9:15

			AbsListView.LayoutParams param = new AbsListView.LayoutParams(imageWidth, imageHeight);
			view.setLayoutParams(param);
		}
		
		
			
		String backend_image_url = null;
		
		// Position 0 requests the first name and position 1 the second. For shortname "x" and name
		// "a.png" the URL is GET_THEME_IMAGE_URL followed by
		// "?shortname=x&model=a&imagename=a.png".
		if (position == 0 && firstImageName != null)
		{
		
			backend_image_url = GlobalConstrants.GET_THEME_IMAGE_URL + "?shortname="+item.shortname+"&model=a&imagename=" + firstImageName;
		}
		else if (position == 1 && secondImageName != null)
		{
			backend_image_url = GlobalConstrants.GET_THEME_IMAGE_URL + "?shortname="+item.shortname+"&model=a&imagename=" + secondImageName;		
			
		}
		
		// The placeholder drawable stays as the image when no URL is built for this position.
		view.setImageResource(R.drawable.item_store_no_sticker);
		
		if (backend_image_url != null)
		{			
			ImageLoader.getInstance().displayImage(backend_image_url, view, options);
		}
		
		return view;
	}

	
	public void setData(ItemStoreItem _item, String _firstImageName, String _secondImageName)
	{
		item = _item;
		firstImageName = _firstImageName;
		secondImageName = _secondImageName;
		
		// Equal names collapse to one. On the last theme page of an odd count, start and end minus
		// 1 hit the same index, so this makes it show one cell rather than two copies.
		if (_firstImageName != null && _secondImageName != null && _firstImageName.equals(_secondImageName))
		{
			secondImageName = null;
		}
	}
}
