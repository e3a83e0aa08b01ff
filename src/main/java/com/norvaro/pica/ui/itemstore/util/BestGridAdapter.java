/*
 * Fills a grid with store entries: setData hands in the list, getCount and getItem read from it,
 * and getView binds one entry into a recycled cell. A null list counts as empty. Each cell shows
 * the title and a status area. That area shows an installed or downloading label, a price, or a
 * free label. It also shows a main image, which the image loader fetches from a URL built from the
 * entry's shortname. A new badge appears when the entry's start date is later than a last-seen
 * time read from preferences in the constructor.
 */
package com.norvaro.pica.ui.itemstore.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class BestGridAdapter extends BaseAdapter {

	private Context mContext;
	private List<ItemStoreItem> mData;
	
	/**
	 * Options shared by every image request in this adapter. There are no placeholder images, and
	 * the view is cleared before each load so a recycled cell does not keep the previous entry's
	 * picture while loading. Images are cached in memory and on disk, scaled exactly, and decoded
	 * as RGB_565, at 2 bytes per pixel instead of 4.
	 */
	DisplayImageOptions options;
	long currLastStickerTime;
	
	public BestGridAdapter(Context context)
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
		 
		 // Defaults to 0 when nothing is stored, so in that case every entry with a positive
		 // startDate gets the new badge.
		 currLastStickerTime = mPref.getLong("item_store_sticker_last_time",0);
		 
	}
	public int getCount() {
		return  (mData == null)?0:mData.size();
	}

	public Object getItem(int position) {
		
		
		// There is no bounds check, so position must lie between 0 and size minus 1 of the current
		// list.
		return (mData == null)?null:mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	
	/**
	 * Holds the six child views of one cell, so findViewById runs only when a cell is first
	 * inflated and not on every rebind.
	 */
	class ViewHolder
	{				
		 ImageView mImgMain;
		 ImageView mImgMainNew;
		 TextView mTxtName;
		 TextView mTxtState;
		 ImageView mImgPrice;
		 TextView mTxtPrice;
	}
	
	public View getView(int position, View convertView, ViewGroup paramViewGroup) {
		
	
		ViewHolder holder = null;
		if (convertView == null) {
			
			// Only a fresh cell is inflated and gets a holder stored as its tag; a recycled cell
			// takes its holder back from the tag in the else branch.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_store_best_grid_item, null);
			
			holder = new ViewHolder();
			holder.mImgMain = (ImageView) convertView.findViewById(R.id.imgMain);
			holder.mImgMainNew = (ImageView) convertView.findViewById(R.id.imgMainNew);
			holder.mTxtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.mTxtState = (TextView) convertView.findViewById(R.id.txtState);
			holder.mImgPrice = (ImageView) convertView.findViewById(R.id.imgPrice);
			holder.mTxtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();			
		}
		
		
		ItemStoreItem item = (ItemStoreItem)getItem(position);
		
		// With no list set, the cell comes back unbound.
		if (item == null) return convertView;
		
		
		
		//name
		
		if (item.title != null)
		{
		    holder.mTxtName.setText(item.title);
		}
		else
		{
			// The title is cleared explicitly because a recycled cell would otherwise keep the
			// previous entry's text.
			holder.mTxtName.setText("");
		}
		
			
		//state
		
		if (item.state == ItemStoreItem.STATE_DOWNLOADED || item.state == ItemStoreItem.STATE_DOWNLOADING)
		{
			// Downloaded or downloading entries hide the price whatever their cost and show the
			// status label in the installed color. Every branch sets the visibility of all three
			// views because cells are reused across entries.
			holder.mImgPrice.setVisibility(View.GONE);
			holder.mTxtPrice.setVisibility(View.GONE);
			holder.mTxtState.setVisibility(View.VISIBLE);	
			
			holder.mTxtState.setTextColor(mContext.getResources().getColor(R.color.item_store_list_item_installed_text_color));
			
			if (item.state == ItemStoreItem.STATE_DOWNLOADED)
			{
				holder.mTxtState.setText(mContext.getString(R.string.item_store_str_installed));
			}
			else
			{
				holder.mTxtState.setText(mContext.getString(R.string.item_store_str_downloading));
			}
		}
		else
		{						
			// For an entry that is not downloaded, a positive cost shows the price icon and
			// String.valueOf(cost), so 1.5f reads "1.5". A zero or negative cost shows the free
			// label in the description color.
			if (item.cost > 0.0f)
			{				
				holder.mTxtState.setVisibility(View.GONE);
				
				holder.mImgPrice.setVisibility(View.VISIBLE);
				holder.mTxtPrice.setVisibility(View.VISIBLE);
				
				holder.mTxtPrice.setText(String.valueOf(item.cost));				
			}
			else
			{
				holder.mImgPrice.setVisibility(View.GONE);
				holder.mTxtPrice.setVisibility(View.GONE);
				
				holder.mTxtState.setVisibility(View.VISIBLE);
				holder.mTxtState.setTextColor(mContext.getResources().getColor(R.color.font_desc_color));		
				
				holder.mTxtState.setText(mContext.getResources().getString(R.string.item_store_str_free));
			}
		}
		
		
		//main image
		
		String url = null;
		
		if (item.shortname != null)
		{						
			// For shortname "abc" the request is GET_STICKER_MAIN_IMAGE_URL followed by
			// "?shortname=abc"; the value is appended without encoding.
			url = GlobalConstrants.GET_STICKER_MAIN_IMAGE_URL + "?shortname="+item.shortname;
		}
	
		// Without a shortname no request is made and the image view is left as it is.
		if (url != null)
		{
			ImageLoader.getInstance().displayImage(url,   holder.mImgMain, options);
		}		
		
		
		
		//new
		if (item.startDate > currLastStickerTime)
		{
			// The badge needs a strictly later start date; a start date equal to the last-seen
			// time counts as already seen.
			holder.mImgMainNew.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.mImgMainNew.setVisibility(View.GONE);
		}
			
		return convertView;
	}


	/**
	 * Keeps the caller's list reference and does not notify observers, so later changes to that
	 * list show up on the next getCount or getView.
	 */
	public void setData(List<ItemStoreItem> _mData)
	{
		mData = _mData;
	}
}
