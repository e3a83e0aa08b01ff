/*
 * Lists the selectable themes and applies the one the user confirms. A background task fills the
 * adapter: a built-in default entry comes first, then one row for each row of the themes content
 * provider. getView reads the stored "theme_name" preference to put a check on the applied row,
 * and it gives every other row a click listener that opens the confirm dialog. On confirm, the
 * dialog stores either null (for the default theme) or the installed theme's package name, posts a
 * notification and restarts the app. If the theme package is not installed, it hands the theme's
 * APK file to the system installer.
 */
package com.norvaro.pica.ui.mypage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThemeFragment extends SherlockFragment {

	ListView mListView;
	View fragmentView;	
	LoadData mLoadData;
	ListViewAdapter mListViewAdapter;
	LayoutInflater mInflater;
	DisplayImageOptions options;
	ImApp mApp;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.mypage_theme_fragment,
		        container, false);
		mApp = (ImApp) getActivity().getApplication();
		// Rows start with no placeholder images and are cleared before each load. Images are
		// cached in memory and on disk, and RGB_565 uses half the memory per pixel of ARGB_8888.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(null)
		        .showImageOnFail(null).showImageOnLoading(null)
		        .resetViewBeforeLoading(true).cacheOnDisk(true)
		        .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
		        .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
		        .build();

		// The adapter's getView uses this inflater to create row views.
		mInflater = (LayoutInflater) getActivity().getSystemService(
		        Context.LAYOUT_INFLATER_SERVICE);
		mListView = (ListView) fragmentView.findViewById(R.id.listView);
		TextView txtEmpty = (TextView) fragmentView.findViewById(R.id.txtEmpty);
		// The empty view shows only while the adapter has no rows. LoadData.onPreExecute adds the
		// default entry as soon as the task is executed.
		mListView.setEmptyView(txtEmpty);
		mListViewAdapter = new ListViewAdapter();
		mListView.setAdapter(mListViewAdapter);

		// This handler does nothing. Taps are handled by the per-row listeners that getView
		// attaches to each row view.
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			        long arg3) {
			}
		});

		// Runs each time the view is created. onPreExecute clears the adapter first, so recreating
		// the view does not duplicate rows.
		loadData();
		return fragmentView;
	}

	/**
	 * A new task is created on every call because an AsyncTask instance can be executed only once.
	 */
	private void loadData() {
		mLoadData = new LoadData();
		mLoadData.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Flips the adapter's edit flag and redraws the list.
	 */
	public void onEditMenuItemClicked() {
		mListViewAdapter.changeEditMode();
	}

	/**
	 * position is the adapter index of the tapped row. The item is looked up only when OK is
	 * pressed, not when the dialog opens.
	 */
	private void showApplyConfirmDialog(final int position) {
		final Dialog dlg = new Dialog(getActivity());
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.msgdialog);
		// A transparent window background lets the msgdialog layout draw its own background.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		TextView dlg_msgtitle = (TextView) dlg.findViewById(R.id.msgtitle);
		dlg_msgtitle.setText(R.string.confirm);
		TextView dlg_msgcontent = (TextView) dlg.findViewById(R.id.msgcontent);
		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
		dlg_msgcontent.setText(getString(R.string.mypage_apply_theme_confirm_msg));
		if (dlg_btn_ok != null) {
			dlg_btn_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dlg.dismiss();
					} catch (Exception e) {
					}
					// getItem returns null for an index past the end of the list, and then OK only
					// dismisses the dialog.
					ItemStoreItem item = (ItemStoreItem)mListViewAdapter.getItem(position);
					if(item != null) {
						// For the default entry the stored name is cleared. getView treats a null
						// "theme_name" as the default theme being applied.
						if(item.shortname != null && item.shortname.equals("default")) {
							
							mPref.putString("theme_name", null);
							NotificationCenter.getInstance().postNotificationName(1000, 0);
							mApp.restartAppSoon(getActivity());
							
						} else {
							
							// check if theme is already installed
							PackageInfo pInfo = getPackageInfo(item.shortname);
							if(pInfo != null) {
								
								// Stores the full package name. getView marks a row as applied by
								// comparing this value with the fixed prefix plus that row's
								// shortname.
								mPref.putString("theme_name", pInfo.packageName);
								NotificationCenter.getInstance().postNotificationName(1000, 0);
								mApp.restartAppSoon(getActivity());
								
							} else {
							// if not installed, install the theme apk from the theme directory
							String filePath = GlobalConstrants.THEME_DIR_PATH + item.shortname + ".apk";
							installPackage(filePath);
							}
						}
						
					}
				}
			});
		}

		Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
		if (dlg_btn_cancel != null) {
			dlg_btn_cancel.setVisibility(View.VISIBLE);
			dlg_btn_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dlg.dismiss();
					} catch (Exception e) {
					}
				}
			});
		}

		// Any exception from show is swallowed, so a failure simply leaves no dialog on screen.
		try {
			dlg.setCanceledOnTouchOutside(false);
			dlg.show();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Builds the package name from the fixed theme prefix plus shortName. Returns null when
	 * PackageManager throws because that package is not installed.
	 */
	private PackageInfo getPackageInfo(String shortName) {
		
		PackageInfo pInfo = null;
		String packageName = "com.norvaro.picatalk.theme." +shortName;
		
		try
		{
			pInfo = getActivity().getPackageManager().getPackageInfo(packageName,  0);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return pInfo;
	}

	/**
	 * A missing file gives a toast and nothing else. Otherwise ACTION_VIEW with the APK MIME type
	 * opens the system package installer on the file, and NEW_TASK starts it in its own task.
	 */
	private void installPackage(String filePath) {
		File apkFile = new File(filePath);
		if(apkFile.exists() == false) {
			GlobalFunc.showToast(getActivity(), R.string.alert_package_file_not_found, false);
			return;
		}
		Uri apkUri = Uri.fromFile(apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * onPreExecute and onProgressUpdate run on the UI thread and are the only places that change
	 * the adapter's list. doInBackground only reads the provider and passes each row through
	 * publishProgress.
	 */
	private class LoadData extends AsyncTask<Void, ItemStoreItem, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing first and then adding the default entry keeps "default" at index 0, ahead
			// of every provider row.
			mListViewAdapter.removeAllItem();
			
			
			ItemStoreItem item = new ItemStoreItem();
			item.title = getString(R.string.mypage_str_default_theme);
			item.shortname = "default";
			mListViewAdapter.addItem(item);
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			// query themes from db
			Cursor cursor = null;

			try {
				// Column 0 ("name") becomes the title and column 1 ("category") becomes the
				// shortname. The shortname is used for the package name, the APK path and the
				// image path.
				cursor = getActivity()
						.getContentResolver()
						.query(Imps.Themes.CONTENT_URI,
								new String[] { "name", "category" },
								null, null, null);

				// Any exception, including one from a null cursor, lands in the empty catch.
				// Loading then stops with the rows already published still shown.
				while (cursor.moveToNext()) {

					String themeName = cursor.getString(0);
					String category = cursor.getString(1);
					ItemStoreItem item = new ItemStoreItem();
					item.title = themeName;
					item.shortname = category;
					// Hands the item to the UI thread, where onProgressUpdate adds it to the
					// adapter.
					publishProgress(item);
				}

			} catch (Exception e) {

			} finally {
				// Closes the cursor whether the loop finished or threw.
				if (cursor != null)
					cursor.close();
			}

			return null;
		}
		
		@Override
		protected void onProgressUpdate(ItemStoreItem... values) {
			try {
				if(values != null && values[0] != null) {
					mListViewAdapter.addItem(values[0]);
				}
			} catch(Exception e) {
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
	 * Holds rows in insertion order. The default entry is first, followed by provider rows in
	 * cursor order.
	 */
	private class ListViewAdapter extends BaseAdapter {

		private List<ItemStoreItem> mData;
		private boolean isEditMode;
		
		public ListViewAdapter() {
			mData = new ArrayList<ItemStoreItem>();
			isEditMode = false;
		}

		public void addItem(ItemStoreItem item) {
			mData.add(item);
			notifyDataSetChanged();
		}
		
		public void changeEditMode() {
			isEditMode = !isEditMode;
			notifyDataSetChanged();
		}

		public void removeAllItem() {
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
			if (convertView == null) {
				// Views are built only when there is no recycled view. The move and remove
				// controls are hidden once here, because recycled views keep that state.
				convertView = mInflater.inflate(R.layout.mypage_theme_list_item_view, null, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.mImgMain = (ImageView) convertView.findViewById(R.id.imgMain);
				viewHolder.mTxtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
				viewHolder.mImageApplyState = (ImageView) convertView.findViewById(R.id.imgApplyState);
				convertView.findViewById(R.id.imgMove).setVisibility(View.GONE);
				convertView.findViewById(R.id.btnRemove).setVisibility(View.GONE);
				convertView.setTag(viewHolder);
			}

			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			ItemStoreItem item = (ItemStoreItem)getItem(position);
			if(item != null) {
				if (item.title != null) {
					viewHolder.mTxtTitle.setText(item.title);
				} else {
					viewHolder.mTxtTitle.setText("");
				}
			}
			
			// load imageview
			String uri = null;
			
			if(item.shortname != null) {
				
				// The preference is read again for each row, so the check icon reflects the latest
				// stored value whenever the list redraws.
				String appliedThemeName = mPref.getString("theme_name", null);
				if(item.shortname.equals("default")) {
					viewHolder.mImgMain.setImageResource(R.drawable.default_theme_main);
					// The default row is checked when the stored name is null, which the OK
					// handler writes for default, or when it equals "Default".
					if((appliedThemeName != null && appliedThemeName.equals("Default")) || (appliedThemeName == null)) {					
						viewHolder.mImageApplyState.setImageResource(R.drawable.general_check_icon);
						// The listener is cleared explicitly because recycled row views would
						// otherwise keep the previous row's listener.
						convertView.setOnClickListener(null);
					} else {
						viewHolder.mImageApplyState.setImageResource(R.drawable.general_uncheck_icon);
						convertView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showApplyConfirmDialog(position);
							}
						});
					}
				} else {
				// Only non-default rows get an image URI. The default row uses a drawable resource
				// and leaves uri null, so ImageLoader is skipped for it.
				uri = GlobalConstrants.IMAGE_LOADER_DIR_PATH+"/themes/"+item.shortname;				
				// This must match the value the OK handler stores, which is the fixed prefix plus
				// shortname.
				if(appliedThemeName != null && appliedThemeName.equals("com.norvaro.picatalk.theme."+item.shortname)) {
					viewHolder.mImageApplyState.setImageResource(R.drawable.general_check_icon);
					convertView.setOnClickListener(null);
				} else {
					viewHolder.mImageApplyState.setImageResource(R.drawable.general_uncheck_icon);
					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showApplyConfirmDialog(position);
						}
					});
				}
				}
			}

			// ImageLoader loads the image asynchronously into the row's image view, using the
			// cached-image options built in onCreateView.
			if(uri != null) {
				ImageLoader.getInstance().displayImage(uri, viewHolder.mImgMain, options); 
			}
			
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for any index at or past the end of the list instead of throwing.
			return (mData != null && mData.size() > position) ? mData
					.get(position) : null;
		}

		class ViewHolder {
			ImageView mImgMain;
			TextView mTxtTitle;
			ImageView mImageApplyState;
		}
	}
	
}
