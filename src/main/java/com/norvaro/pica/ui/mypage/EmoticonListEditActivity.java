/*
 * Shows the user's stored stickers in a drag-sortable list where rows can be reordered or deleted,
 * and keeps the database in step with each change. onCreate builds the adapter, attaches the drop
 * and remove listeners, and starts LoadData, which reads sticker rows in stored order and feeds
 * them one at a time to the adapter on the UI thread. A drop moves the row in the adapter's list,
 * and updateShowOrder then rewrites every row's position. A remove deletes the database row first
 * and only then the list row. The action-bar edit item toggles between showing drag handles and
 * remove buttons.
 */
package com.norvaro.pica.ui.mypage;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.R;
import com.norvaro.pica.app.AndroidUtility;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.dslv.DragSortListView;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class EmoticonListEditActivity extends BaseActivity {
	/**
	 * Shared by every row: reset before loading so a recycled ImageView does not keep the previous
	 * sticker's bitmap, and cached in memory and on disk.
	 */
	DisplayImageOptions options;
	LayoutInflater mInflater;
    DragSortListView mListView;
	LoadData mLoadData;
	ListViewAdapter mListViewAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mypage_emoticon_list_edit_activity);

		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		
		setActionBarTitle(getString(R.string.title_mypage));
		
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
		
		mInflater = getLayoutInflater();	
		
	    mListView = (DragSortListView)findViewById(R.id.listView);
	    mListViewAdapter = new ListViewAdapter();
	    mListView.setAdapter(mListViewAdapter);
        mListView.setDropListener(onDrop);
        mListView.setRemoveListener(onRemove);
        
	    loadData();		
	}
	
	/**
	 * Reorders by removing at from and inserting at to, so to is an index in the shortened list.
	 * For example, with [A,B,C] and from=0, to=2, removal gives [B,C] and insertion gives [B,C,A].
	 * updateShowOrder then writes B=1, C=2, A=3.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
        public void drop(int from, int to) {

			ItemStoreItem item = mListViewAdapter.removeItem(from);
			mListViewAdapter.insertItem(item, to);
			
			updateShowOrder();
		}
	 };
	 
	 private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			
			// getItem returns null for an index past the end, which the next check catches.
			final ItemStoreItem item = (ItemStoreItem) mListViewAdapter.getItem(which);
			
			if (item == null) 
				return;
			if (item.shortname == null)
				return;
			// The database delete must succeed before the list changes. On failure the row stays,
			// so the list and the stored stickers still match.
			if (Imps.deleteStickerInDb(cr, item.shortname) == false)
				return;
			
			
			// removeItem does not notify by itself, so the list is refreshed here.
			if (mListViewAdapter.removeItem(which) != null) {
				mListViewAdapter.notifyDataSetChanged();
				
				// The notification carries the removed shortname and is posted through
				// RunOnUIThread.
				AndroidUtility.RunOnUIThread(new Runnable() {
					@Override
					public void run() {
						NotificationCenter.getInstance().postNotificationName(60000, item.shortname);
					}
				});

			}
			
			
		}
	 };
	 
	 
	 
	/**
	 * Replaces mLoadData with a new task on every call, because an AsyncTask instance can be
	 * executed only once.
	 */
	private void loadData() {
		mLoadData = new LoadData();
		mLoadData.execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses the theme's edit icon when getThemeDrawable returns one, and the bundled icon
		// otherwise.
		MenuItem edit = menu.add(getString(R.string.action_edit));
		
		Drawable drawable = mApp.getThemeDrawable("thm_action_bar_edit_icon", true);
		
		if (drawable != null) {
			edit.setIcon(drawable);	
		}
		else {
			edit.setIcon(getResources().getDrawable(R.drawable.actionbar_edit_icon));
		}
		
		edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				// Each tap flips the adapter's mode and redraws the rows. Returning false leaves
				// handling open to the rest of the menu chain.
				mListViewAdapter.changeEditMode();
				
				return false;
			}
		});
				
		edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int nItemId = item.getItemId();
		switch (nItemId) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}	
		
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Walks the adapter in display order and stores the 1-based position k+1 for every item with a
	 * shortname. Items with a null shortname are skipped, but they still take up an index, so
	 * later positions keep their gaps.
	 */
	public void updateShowOrder() {

		ItemStoreItem item = null;
		
		for (int k=0; k<mListViewAdapter.getCount(); k++) {
			item = (ItemStoreItem) mListViewAdapter.getItem(k);
			if (item != null && item.shortname != null) {
				Imps.insertOrUpdateStickerInDb(cr, null, item.shortname, 0, k+1, 0);
			}
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class LoadData extends AsyncTask<Void, ItemStoreItem, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Runs on the UI thread before the query starts, so a reload never adds rows on top of
			// the old ones.
			mListViewAdapter.removeAll();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			Cursor c = null;
			ItemStoreItem item = null;
			try {
				
				// Sorted by show_order, so rows arrive in the order updateShowOrder last stored.
				// Only the first two columns are read below.
				c = cr.query(Imps.Stickers.CONTENT_URI, new String[] {"name", "category", "show_order"}, null, null, "show_order");

				String strTitle;
				String strShortName;
				while (c.moveToNext()) {
					
					strTitle = c.getString(0);
					// Column 1 of the projection, "category", becomes the item's shortname, which
					// the delete and reorder code use as the key.
					strShortName = c.getString(1);

					item = new ItemStoreItem();
					item.title = strTitle;
					item.shortname = strShortName;
					
					// Each row is handed to the UI thread as soon as it is read, so the list fills
					// in while the cursor is still being read.
					publishProgress(item);
				}
				

			} catch (Exception e) {
			}
			finally {
				// Closes the cursor even if the loop throws. Exceptions are dropped silently, and
				// any rows already published stay in the list.
				if (c != null)
					c.close();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(ItemStoreItem... values) {
			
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

	
	
	
	/**
	 * Holds the rows in an in-memory list. Only addItem, insertItem, removeAll and changeEditMode
	 * notify the view. removeItem does not, and its callers must refresh the view themselves.
	 */
	private class ListViewAdapter extends BaseAdapter {
		private List<ItemStoreItem> mData = new ArrayList<ItemStoreItem>();
		
		private boolean isEditMode = false;

		public ListViewAdapter() {

		}

		public void addItem(ItemStoreItem item) {
			mData.add(item);
			notifyDataSetChanged();
		}
		
		public void changeEditMode() {
			isEditMode = !isEditMode;
			notifyDataSetChanged();
		}
		
		public ItemStoreItem removeItem(int position) {
			return mData.remove(position);
		}

		public void insertItem(ItemStoreItem item, int position) {
			mData.add(position, item);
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
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.mypage_emoticon_list_item_view, null, true);
				viewHolder = new ViewHolder();
			
				viewHolder.mImgMain = (ImageView) convertView.findViewById(R.id.imgMain);
				viewHolder.mTxtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				viewHolder.mImgMove = (ImageView) convertView.findViewById(R.id.imgMove);
				viewHolder.mBtnRemove = (TextView) convertView.findViewById(R.id.btnRemove);
				
				// These two views are set only when a row is inflated. Nothing here changes them
				// again, so recycled rows keep the same state.
				convertView.findViewById(R.id.imgEnableState).setVisibility(View.GONE);
				convertView.findViewById(R.id.separatorLine).setVisibility(View.INVISIBLE);
							
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ItemStoreItem item = (ItemStoreItem) getItem(position);

			if (item != null) {
				if (item.title != null) {
					viewHolder.mTxtTitle.setText(item.title);
				} else {
					viewHolder.mTxtTitle.setText("");
				}
				
				String mainIconPath = null;
				
				if (item.shortname != null) {
					// Sticker default path
					mainIconPath = GlobalConstrants.STICKER_DIR_PATH_IL + item.shortname + "/main.png";
				}
				
				// With no shortname, no image load is started for this row.
				if (mainIconPath != null) {
					ImageLoader.getInstance().displayImage(mainIconPath, viewHolder.mImgMain, options);
				}
				
			}
			
			// Edit mode shows the remove button and hides the move handle. Normal mode does the
			// reverse.
			if (isEditMode) {
				viewHolder.mBtnRemove.setVisibility(View.VISIBLE);
				viewHolder.mImgMove.setVisibility(View.GONE);
			}
			else {
				viewHolder.mBtnRemove.setVisibility(View.GONE);
				viewHolder.mImgMove.setVisibility(View.VISIBLE);
			}


			return convertView;
		}

		@Override
		public Object getItem(int position) {
			// Returns null when position is past the end.
			return mData != null && mData.size() > position ? mData.get(position) : null;
		}
		

		class ViewHolder {
			ImageView mImgMain;
			TextView mTxtTitle;
			ImageView mImgMove;
			TextView mBtnRemove;
		}
	}
	
}
