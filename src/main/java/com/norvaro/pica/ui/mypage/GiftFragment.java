/*
 * Shows a list fragment whose adapter is fed by a background task. The task publishes 30 new
 * ItemStoreItem objects, pausing 200 ms after each, so the list grows row by row over about six
 * seconds. onCreateView inflates the layout, takes the inflater the adapter's getView uses,
 * attaches the adapter and starts the task. Rows show only an item's title and owner name.
 */
package com.norvaro.pica.ui.mypage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.R;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;

import java.util.ArrayList;
import java.util.List;

public class GiftFragment extends SherlockFragment {
	
	View fragmentView;
	
	LoadData mLoadData;
	ListViewAdapter mListViewAdapter;
	LayoutInflater mInflater;
		
	int listOrder = 0;

	ListView mListView;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.mypage_gift_fragment, container, false);	

		// The adapter's getView uses this inflater. It is set before setAdapter, so it is ready
		// before any row is built.
		mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		
		mListView = (ListView)fragmentView.findViewById(R.id.listView);
		mListViewAdapter = new ListViewAdapter();
		mListView.setAdapter(mListViewAdapter);
			
		loadData();
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
			}
		});

		
		return fragmentView;
	}
	
	
	private void loadData() {
		mLoadData = new LoadData();
		
		// Up to API 10, execute() already runs tasks in parallel. Later versions run execute()
		// tasks one after another, so the thread pool executor is named explicitly to keep this
		// task from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			mLoadData.execute();
		else
			mLoadData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private class LoadData extends AsyncTask<Void, ItemStoreItem, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			ItemStoreItem item = null;
			for (int k = 0; k < 30; k++) {
				 
				String title = String.valueOf(k) + ":Mon emoticon";
				String shortname = String.valueOf(k) + ":mongolian emoticon";
				

				item = new ItemStoreItem();
				item.title = title;
				item.shortname = shortname;
				publishProgress(item);
				
				try {
					// A 200 ms pause between the 30 items, about six seconds in total. An
					// interrupt is printed and the loop goes on.
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(ItemStoreItem... values) {
			
			try {
				if (values != null && values[0] != null) {
					// Runs on the UI thread. Each published item is appended and the list is
					// refreshed straight away.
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
		
	@Override
	public void onResume() {
	
		super.onResume();
	}

		
	private class ListViewAdapter extends BaseAdapter {
		private List<ItemStoreItem> mData = new ArrayList<ItemStoreItem>();

		public ListViewAdapter() {
			
		}

		public void addItem(final ItemStoreItem item) {
			mData.add(item);
			notifyDataSetChanged();
		}

		public void removeAllItem() {
			mData.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Removes the first element equal to item. If none matches, the list is unchanged but the
		 * view is still notified.
		 */
		public void removeItem(ItemStoreItem item) {
			mData.remove(item);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder = null;

			if (convertView == null) {
				// Inflates with a null parent, so layout parameters in the item layout's root are
				// not applied from a parent.
				convertView = mInflater.inflate(R.layout.item_store_emoticon_list_item_view, null, true);
				viewHolder = new ViewHolder();
			
				viewHolder.mImgThemeNew = (ImageView) convertView.findViewById(R.id.imgThemeNew);
				viewHolder.mImgTheme = (ImageView) convertView.findViewById(R.id.imgTheme);
				viewHolder.mTxtThemeName = (TextView) convertView.findViewById(R.id.txtThemeName);
				viewHolder.mTxtThemeDesc= (TextView) convertView.findViewById(R.id.txtThemeOwner);
				viewHolder.mTxtThemeState = (TextView) convertView.findViewById(R.id.txtThemeState);
				viewHolder.mImgThemePrice = (ImageView) convertView.findViewById(R.id.imgThemePriceIcon);
				viewHolder.mTxtThemePrice = (TextView) convertView.findViewById(R.id.txtThemePrice);
						
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ItemStoreItem item = (ItemStoreItem) getItem(position);

			if (item != null) {
				if (item.title != null) {
					viewHolder.mTxtThemeName.setText(item.title);
				} else {
					viewHolder.mTxtThemeName.setText("");
				}
				// Null title or owner is shown as empty text, so a recycled row never keeps the
				// previous row's strings.
				if (item.ownername != null) { 
					viewHolder.mTxtThemeDesc.setText(item.ownername);
				} else {
					viewHolder.mTxtThemeDesc.setText("");
				}	
			}

			return convertView;
		}

		@Override
		public Object getItem(int position) {
			// Returns null when position is past the end, and getView then leaves the row's text
			// as it was.
			return mData != null && mData.size() > position ? mData.get(position) : null;
		}
		

		class ViewHolder {	
			ImageView mImgThemeNew;
			ImageView mImgTheme;
			TextView mTxtThemeName;
			TextView mTxtThemeDesc;
			TextView mTxtThemeState;
			ImageView mImgThemePrice;
			TextView mTxtThemePrice;
		}
	}
}
