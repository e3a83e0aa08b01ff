package com.norvaro.pica.ui.itemstore.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norvaro.pica.R;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Grid adapter for one page of a sticker pack's detail pager: square cells showing the pack's
 * stickers from index start up to (not including) end.
 */
public class DetailStickerGridAdapter extends BaseAdapter {

	private Context mContext;
	private ItemStoreItem item;
	private int start;
	private int end;

	DisplayImageOptions options;

	public DetailStickerGridAdapter(Context context)
	{
		this.mContext = context;

		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.item_store_no_sticker)
			.showImageOnFail(R.drawable.item_store_no_sticker)
			.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.build();
	}

	/** Shows the stickers of _item with 0-based indexes _start to _end - 1. */
	public void setPosition(ItemStoreItem _item, int _start, int _end)
	{
		item = _item;
		start = _start;
		end = _end;
		notifyDataSetChanged();
	}

	public int getCount() {
		return item == null ? 0 : Math.max(0, end - start);
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return start + position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view;
		if (convertView instanceof ImageView) {
			view = (ImageView) convertView;
		} else {
			view = new ImageView(mContext);
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			int pad = (int) (6 * mContext.getResources().getDisplayMetrics().density);
			view.setPadding(pad, pad, pad, pad);
			// 4 columns stretched over the grid: square cells a quarter of the screen wide
			int size = mContext.getResources().getDisplayMetrics().widthPixels / 4;
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
		}

		// sticker numbers in URLs are 1-based; GIF packs show the first frame of each GIF
		String base = item.shortname != null && item.shortname.startsWith("gif-")
				? GlobalConstrants.GIF_STICKER_DOWNLOAD_URL : GlobalConstrants.STICKER_DOWNLOAD_URL;
		String url = base + "cat=" + item.shortname + "&no=" + (start + position + 1);
		ImageLoader.getInstance().displayImage(url, view, options);
		return view;
	}
}
