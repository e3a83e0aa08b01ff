/*
 * Lists the contacts stored for the saved provider and account whose type column is 6, and opens a
 * chat with one when its row is tapped. getProviderId must run before loadData, because the
 * background query builds its URI from those two ids. loadData clears the inner adapter, queries
 * on a worker thread and publishes each row, so the list grows one item at a time on the UI
 * thread. The fragment observes two NotificationCenter ids from onCreateView until onDestroy:
 * 70000 removes the row whose user id is in args[0], and 70001 reloads the whole list.
 */
package com.norvaro.pica.ui.plusfriend;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.AndroidUtility;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.IChatSessionManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.ui.ChatRoomActivity;
import com.norvaro.pica.ui.plusfriend.datamodel.PlusFriendItem;
import com.norvaro.pica.views.CircularImageView;
import com.norvaro.pica.views.JellyBeanSpanFixTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlusFriendListFragment extends SherlockFragment implements
		NotificationCenter.NotificationCenterDelegate {

	View fragmentView;
	ListView mListView;
	ListAdapter mListAdapter;
	TextView mTxtEmpty;
	LayoutInflater mInflater;

	/**
	 * Both stay -1 until getProviderId copies the saved values; loadData appends them to the query
	 * URI as path ids.
	 */
	long mProviderId = -1;
	long mAccountId = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.plus_friend_list_fragment,
				container, false);
		// Kept for the adapter's getView, which inflates each new row with it.
		mInflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mTxtEmpty = (TextView) fragmentView.findViewById(R.id.txtEmpty);
		mListView = (ListView) fragmentView.findViewById(R.id.listView);
		mListAdapter = new ListAdapter();
		mListView.setAdapter(mListAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position indexes straight into the adapter's list, in the order the rows
				// were loaded.
				PlusFriendItem item = (PlusFriendItem) mListAdapter
						.getItem(arg2);
				startChat(item);
			}
		});

		// These registrations are undone in onDestroy, so the fragment gets no callbacks once it
		// is destroyed.
		NotificationCenter.getInstance().addObserver(this, 70000);
		NotificationCenter.getInstance().addObserver(this, 70001);

		// Must come before loadData so the query uses the saved ids and not -1.
		getProviderId();
		loadData();

		return fragmentView;
	}

	
	/**
	 * Reads the provider id from preferences again, and goes on only if it is at least 0 and a
	 * connection exists. It reuses an open session for the contact, or creates one, and then
	 * starts ChatRoomActivity with that session's id. Any exception is caught and ignored, so the
	 * tap opens nothing.
	 */
	private void startChat(PlusFriendItem plusFriendItem) {
		long providerId = mPref.getLong("PicaProviderID", -1);
		if (providerId >= 0) {
			IImConnection conn = ImApp.getInstance().getConnection(providerId);
			if (conn != null) {
				try {
					IChatSessionManager mgr = conn.getChatSessionManager();
					if (mgr != null) {
						// Puts back the domain that loadData strips, e.g. userid "bob" becomes
						// "bob@" plus server_domain.
						String contactName = plusFriendItem.userid + "@" + GlobalConstrants.server_domain;
						IChatSession session = mgr
								.getChatSession(contactName);
						if (session == null) {
							session = mgr
									.createChatSession(contactName);
						}

						if (session != null) {
							Intent intent = new Intent(getActivity(),
									ChatRoomActivity.class);
							intent.putExtra("chatContactId",
									session.getId());
							intent.putExtra("contactName", contactName);
							intent.putExtra("nickname", plusFriendItem.display_name);
							intent.putExtra("providerId",
									providerId);
							startActivity(intent);
						}
					}
				} catch (Exception e) {

				}

			}
		}
	}
	
	private void getProviderId() {
		mProviderId = mPref.getLong("PicaProviderID", -1);
		mAccountId = mPref.getLong("PicaAccountID", -1);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		NotificationCenter.getInstance().removeObserver(this, 70000);
		NotificationCenter.getInstance().removeObserver(this, 70001);
	}

	private void loadData() {
		new AsyncTask<Void, PlusFriendItem, Void>() {

			protected void onPreExecute() {
				super.onPreExecute();

				// Reset before the query so a reload doesn't append to old rows. The empty text
				// stays hidden until onPostExecute knows the result.
				mTxtEmpty.setVisibility(View.GONE);
				mListAdapter.removeAllItem();
			}

			@Override
			protected Void doInBackground(Void... params) {
				Uri.Builder builder = Imps.Contacts.CONTENT_URI_CONTACTS_BY
						.buildUpon();

				// Order matters: the provider id comes first and the account id second, e.g. ids 2
				// and 5 add "/2/5" to the path.
				ContentUris.appendId(builder, mProviderId);
				ContentUris.appendId(builder, mAccountId);
				Uri mContactUrl = builder.build();

				String where = "type=?";
				String[] whereArgs = { String.valueOf(6) };

				// The column order fixes the indexes 0 to 5 that the loop below reads.
				String[] projection = { "username", "nickname",
						"statusMessage", "follow_count", "cover_image_count",
						"phone_number" };

				Cursor cursor = null;
				try {
					cursor = ImApp
							.getInstance()
							.getContentResolver()
							.query(mContactUrl, projection, where, whereArgs,
									null);

					// If the query returns null, the NullPointerException is caught and logged,
					// and the list stays empty.
					while (cursor.moveToNext()) {
						PlusFriendItem item = new PlusFriendItem();

						// Keeps the part before the first "@", e.g. "bob@host" gives "bob"; a name
						// without "@" is kept whole.
						item.userid = cursor.getString(0).split("@")[0];
						item.display_name = cursor.getString(1);
						item.status_message = cursor.getString(2);
						item.follow_count = cursor.getInt(3);
						item.image_count = cursor.getInt(4);
						item.phone_number = cursor.getString(5);
						item.isFriend = true;

						// Each row goes to onProgressUpdate on the UI thread, because the adapter
						// list may only be changed there.
						publishProgress(item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null)
						cursor.close();
				}

				return null;
			}

			protected void onProgressUpdate(PlusFriendItem... values) {
				try {
					mListAdapter.addItem(values[0]);
					mListAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				// The empty text shows only after every row has been published and none arrived.
				if (mListAdapter.getCount() < 1) {
					mTxtEmpty.setVisibility(View.VISIBLE);
				}
				mListAdapter.notifyDataSetChanged();
			}
		}.execute();
	}

	
	@Override
	public void didReceivedNotification(int id, Object... args) {
		if (id == 70000) {
			final String userid = (String) args[0];

			// Posted to the UI thread because the adapter and the views are changed here.
			AndroidUtility.RunOnUIThread(new Runnable() {
				@Override
				public void run() {
					// Skips the update while the host activity is finishing.
					if (!getActivity().isFinishing()) {
						mListAdapter.removeItem(userid);
						if (mListAdapter.getCount() < 1) {
							mTxtEmpty.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		} else if (id == 70001) {
			AndroidUtility.RunOnUIThread(new Runnable() {
				@Override
				public void run() {
					loadData();
				}
			});
		}

	}

	/**
	 * Holds the PlusFriendItem objects in insertion order; every change goes through methods that
	 * run on the UI thread.
	 */
	class ListAdapter extends BaseAdapter {

		List<PlusFriendItem> mData;

		public ListAdapter() {
			mData = new ArrayList<PlusFriendItem>();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		public void addItem(PlusFriendItem _item) {
			mData.add(_item);
		}

		@Override
		public Object getItem(int arg0) {
			// An out-of-range position returns null, and getView then leaves the row unbound.
			if (mData == null || mData.size() <= arg0)
				return null;
			return mData.get(arg0);
		}

		public void removeAllItem() {
			mData.clear();
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int arg0) {
			// The row id is the position itself, so ids shift when a row is removed.
			return arg0;
		}

		/**
		 * Removes only the first item whose userid equals the given id; an unknown id changes
		 * nothing but still refreshes the list.
		 */
		public void removeItem(String userId) {
			for (int n = 0; n < mData.size(); n++) {
				if (mData.get(n).userid.equals(userId)) {
					mData.remove(n);
					break;
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int arg0, View convertView, ViewGroup parent) {

			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(R.layout.plusfriend_list_item_view,
						parent, false);
			}

			// The holder is cached in the view's tag, so findViewById runs once per inflated row,
			// not on each bind.
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder();

				holder.mImgProfile = (CircularImageView) view
						.findViewById(R.id.imgProfileImage);
				holder.mTxtName = (TextView) view.findViewById(R.id.txtName);
				holder.mTxtStatusMsg = (JellyBeanSpanFixTextView) view
						.findViewById(R.id.txtStatusMsg);

				view.setTag(holder);
			}

			PlusFriendItem item = (PlusFriendItem) getItem(arg0);
			if (item != null) {
				if (item.display_name != null) {
					holder.mTxtName.setText(item.display_name);
				}

				// The status line is hidden when the message is null or empty, so a recycled row
				// doesn't show an old status.
				if (item.status_message != null
						&& !TextUtils.isEmpty(item.status_message)) {
					holder.mTxtStatusMsg.setVisibility(View.VISIBLE);
					holder.mTxtStatusMsg.setText(item.status_message);
				} else {
					holder.mTxtStatusMsg.setVisibility(View.GONE);
				}

				File file = new File(GlobalConstrants.AVATAR_DIR_PATH
						+ item.userid);
				// When a cached avatar file exists for the user, it is loaded from the image
				// loader's Avatars path. Otherwise the userid itself is passed as the image URI,
				// with the app's pica_star_avatar_options.
				if (file.exists()) {
					ImageLoader.getInstance().displayImage(
							GlobalConstrants.IMAGE_LOADER_DIR_PATH
									+ "Avatars/" + item.userid,
							holder.mImgProfile);
				} else
					ImageLoader.getInstance().displayImage(item.userid,
							holder.mImgProfile,
							ImApp.getInstance().pica_star_avatar_options);

			}

			return view;
		}

		class ViewHolder {
			CircularImageView mImgProfile;
			TextView mTxtName;
			JellyBeanSpanFixTextView mTxtStatusMsg;
		}
	}
}
