/*
 * Lists the stickers stored through the Imps.Stickers provider and lets the user toggle each one's
 * state by tapping its row. loadData runs from onCreateView and reloadData. It starts a LoadData
 * task that clears the adapter, queries the provider in show_order, and adds one ItemStoreItem per
 * row on the UI thread. Each row shows the title, an image from the category's folder and a check
 * icon. A tap writes the new state through Imps.insertOrUpdateStickerInDb and, on a positive
 * result, updates the item and redraws.
 */
package com.norvaro.pica.ui.mypage;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.R;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class EmoticonFragment extends SherlockFragment {
	View fragmentView;

	LayoutInflater mInflater;
	
	ListView mListView;
	ListViewAdapter mListViewAdapter;
	
	DisplayImageOptions options;

	/**
	 * Holds only the latest task; reloadData replaces it without cancelling an earlier one.
	 */
	LoadData mLoadData;
	
	
	public EmoticonFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		fragmentView = inflater.inflate(R.layout.mypage_emoticon_fragment, container, false);
		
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
		
		mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		mListView = (ListView) fragmentView.findViewById(R.id.listView);
		TextView txtEmpty = (TextView) fragmentView.findViewById(R.id.txtEmpty);
		mListView.setEmptyView(txtEmpty);
		
		mListViewAdapter = new ListViewAdapter();
		mListView.setAdapter(mListViewAdapter);
		
		
		loadData();
		
		return fragmentView;
	}
	
	private void loadData() {
		mLoadData = new LoadData();
		mLoadData.execute();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
	}
	
	public void reloadData() {
		
		loadData();
		
	}



	private class LoadData extends AsyncTask<Void, ItemStoreItem, Void >
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing on the UI thread before the query keeps a reload from stacking on old rows.
			mListViewAdapter.removeAll();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			Cursor cursor = null;
			try {
				// Column order here fixes the indexes read below: 0 name, 1 category, 2 state.
				cursor = getActivity().getContentResolver().query(
							  Imps.Stickers.CONTENT_URI, 
							  new String[] {"name", "category", "state"}, 
							  null, 
							  null, 
							  "show_order");
					
				// A null cursor throws here; like any query error it is caught, and the list stays
				// empty.
				while (cursor.moveToNext()) {
					
					String stickerName = cursor.getString(0);
					String category = cursor.getString(1);
					int state = cursor.getInt(2);
					
					ItemStoreItem item = new ItemStoreItem();
					
					// name becomes the title, and category becomes shortname, which later builds
					// the image path and is the key passed on state updates.
					item.title = stickerName;
					item.shortname = category;
					item.state = state;
					
						
					publishProgress(item);
					
				}
				
				
			} catch (Exception ex)
			{
				return null;
			} finally {
				if (cursor != null)
					cursor.close();
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(final ItemStoreItem... values) {
			
			try {
				if (values != null && values[0] != null) {
					 
					mListViewAdapter.addItem(values[0]);
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
	}
	
	private class ListViewAdapter extends BaseAdapter {

		private List<ItemStoreItem> mData = new ArrayList<ItemStoreItem>();
		
		public ListViewAdapter() {

		}
		
		public void addItem(ItemStoreItem item) {
			mData.add(item);
			notifyDataSetChanged();
		}
		
		public void removeAll() {
			mData.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			if (mData != null && mData.size() > position)
				return mData.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			if(convertView == null)
			{
				convertView =  mInflater.inflate(R.layout.mypage_emoticon_list_item_view, null, true);
				viewHolder = new ViewHolder();
				
				viewHolder.mImgMain = (ImageView) convertView.findViewById(R.id.imgMain);
				viewHolder.mTxtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				viewHolder.mImgEnableState = (ImageView) convertView.findViewById(R.id.imgEnableState);
				
				// This layout's remove and move controls are hidden once, when the row is first
				// inflated.
				convertView.findViewById(R.id.btnRemove).setVisibility(View.GONE);
				convertView.findViewById(R.id.imgMove).setVisibility(View.GONE);
				
				convertView.setTag(viewHolder);
			}
			else 
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			final ItemStoreItem item =  (ItemStoreItem) getItem(position);
			
			if (item != null) {
				
				// Recycled rows would keep an old title, so a null title is cleared explicitly.
				if (item.title != null)
					viewHolder.mTxtTitle.setText(item.title);
				else
					viewHolder.mTxtTitle.setText("");
				
				String uri = null;
				if (item.shortname != null)
					uri = (GlobalConstrants.STICKER_DIR_PATH_IL + item.shortname+ "/main.png");
				
				if (uri != null) {
					ImageLoader.getInstance().displayImage(uri, viewHolder.mImgMain, options);
				}
				
				// Only state 1 shows as checked; any other value, including 0 and 2, shows
				// unchecked, and a tap sets it to 1.
				if (item.state == 1) {
					viewHolder.mImgEnableState.setImageResource(R.drawable.general_check_icon);
					
					// A new listener is set on each bind because rows are recycled; it captures
					// the item for this position.
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// The in-memory state changes only when the call returns a positive
							// count, so the icon follows the stored result.
							if (Imps.insertOrUpdateStickerInDb(getActivity().getContentResolver()
									, null, item.shortname, 2, 0, 0) > 0) {
								// Setting 2 moves the row to the unchecked branch on the next
								// bind.
								item.state = 2;
								notifyDataSetChanged();	
							}
							
						}
					});
					
				} else {
					viewHolder.mImgEnableState.setImageResource(R.drawable.general_uncheck_icon);
					
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							if (Imps.insertOrUpdateStickerInDb(getActivity().getContentResolver()
									, null, item.shortname, 1, 0, 0) > 0) {
								item.state = 1;
								notifyDataSetChanged();	
							}
							
						}
					});
					
				}
			}
			
			return convertView;
		}
		
		class ViewHolder {
			ImageView mImgMain;
			TextView mTxtTitle;
			ImageView mImgEnableState;
		}
	}
}
