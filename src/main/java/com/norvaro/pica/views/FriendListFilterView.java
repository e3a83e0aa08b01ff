/*
 * Loads contacts from the contacts provider through a LoaderManager and lists them as FriendView
 * rows. The mode, friend type and search string set beforehand decide the query in onCreateLoader.
 * setLoaderManager starts the first load and doFilter restarts it, so the setters take effect only
 * on the next load. onLoadFinished rebuilds mItems, which backs both the adapter and the click
 * handler, adding the own-profile row and section headers. On the hidden and blocked lists a click
 * asks for confirmation, then calls the contact list manager to restore the contact and broadcasts
 * a reload.
 */
package com.norvaro.pica.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.Contact;
import com.norvaro.pica.app.im.plugin.xmpp.XmppAddress;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.FriendProfileActivity;
import com.norvaro.pica.ui.MyProfileActivity;
import com.norvaro.pica.util.datamodel.FriendItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The friend list (mode 0, friend type 0 all, 1 online, 2 found in the phone book), or the hidden (mode 2)
 * or blocked (mode 3) contacts, loaded from Imps.Contacts and shown as FriendView rows.
 */
public class FriendListFilterView extends LinearLayout implements LoaderManager.LoaderCallbacks<Cursor> {
	/** The same order as EventMemberView.CONTACT_PROJECTION; ChatRoomMemberView reads it by index. */
	public static final String[] CONTACT_PROJECTION = { "_id", "provider", "account", "username", "nickname",
			"type", "subscriptionType", "subscriptionStatus", "mode", "last_message_date", "last_unread_message",
			"avatars_data", "facebookid", "statusMessage", "gender", "region", "favor", "subscriptionMessage" };

	public interface ContactListListener {
		void setDeleteBtnTxt(String txt);

		void setBlockBtnTxt(String txt);

		void setHideBtnTxt(String txt);

		void setTitle(String txt);
	}

	private ListView mList;
	/**
	 * Backs both the adapter and the click listener, so list positions index it directly.
	 */
	private final ArrayList<FriendItem> mItems = new ArrayList<FriendItem>();
	private final FriendAdapter mAdapter = new FriendAdapter();
	private ContactListListener mListener;
	private LoaderManager mLoaderManager;
	private int mLoaderId;
	/**
	 * mFriendState decides whether a restore unblocks or unhides.
	 */
	private int mMode, mFriendType, mFriendState;
	private String mSearchString;

	public FriendListFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mList = (ListView) findViewById(R.id.filteredList);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onRowClick(mItems.get(position));
			}
		});
	}

	public AbsListView getListView() {
		return mList;
	}

	public void setListener(ContactListListener listener) {
		mListener = listener;
	}

	/** Starts loading with the mode and friend type set so far. */
	public void setLoaderManager(LoaderManager loaderManager, int loaderId) {
		mLoaderManager = loaderManager;
		mLoaderId = loaderId;
		// initLoader reuses an existing loader with the same id, so setMode and setFriendType must
		// be called before this.
		mLoaderManager.initLoader(mLoaderId, null, this);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setFriendType(int type) {
		mFriendType = type;
	}

	public int getFriendType() {
		return mFriendType;
	}

	/** 3 blocked or 4 hidden, for the hidden-or-blocked screen. */
	public void setFriendState(int state) {
		mFriendState = state;
	}

	public void showList(String filterString) {
		doFilter(filterString);
	}

	public void doFilter(String filterString) {
		mSearchString = filterString;
		// restartLoader throws away the old loader so the new where clause applies. Before
		// setLoaderManager, only the string is stored.
		if (mLoaderManager != null)
			mLoaderManager.restartLoader(mLoaderId, null, this);
	}

	/** Reloads the list, which brings in event (adminevent) contacts added meanwhile. */
	public void addCampaign() {
		doFilter(mSearchString);
	}

	public void closeCursorIfNotNull() {
		// destroyLoader releases the loader together with its cursor.
		if (mLoaderManager != null)
			mLoaderManager.destroyLoader(mLoaderId);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		StringBuilder where = new StringBuilder();
		// Mode 2 selects contact type 4 and mode 3 type 3. Every other mode selects type 0 with
		// subscriptionType 4, narrowed by friend type.
		if (mMode == 2) {
			where.append("type=4");
		} else if (mMode == 3) {
			where.append("type=3");
		} else {
			where.append("type=0 AND subscriptionType=4");
			// Friend type 1 keeps rows whose mode column is 2, which onLoadFinished also treats as
			// online; friend type 2 keeps rows that have a phone number.
			if (mFriendType == 1)
				where.append(" AND mode=2");
			else if (mFriendType == 2)
				where.append(" AND phone_number IS NOT NULL");
		}
		// The search text is wrapped in % so it matches anywhere in the nickname: "an" matches
		// "Diana". It is appended with DatabaseUtils.appendValueToSql rather than passed as a
		// selection argument.
		if (!TextUtils.isEmpty(mSearchString)) {
			where.append(" AND nickname LIKE ");
			DatabaseUtils.appendValueToSql(where, "%" + mSearchString + "%");
		}
		// Usernames starting with adminevent sort first, then favourites, then nicknames ignoring
		// case. The headers in onLoadFinished depend on this order.
		return new CursorLoader(getContext(), Imps.Contacts.CONTENT_URI, CONTACT_PROJECTION, where.toString(), null,
				"username LIKE 'adminevent%' DESC, favor DESC, nickname COLLATE NOCASE");
	}

	/** Turns the rows into FriendItems, with the own profile first and a header where the group changes. */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		mItems.clear();
		// The own row appears only on the unfiltered list of all friends.
		if (mMode == 0 && mFriendType == 0 && TextUtils.isEmpty(mSearchString)) {
			FriendItem me = new FriendItem();
			me.userName = FriendView.avatar_key_me;
			me.nickName = DatabaseUtils.getUserInfo(getContext().getContentResolver(), "nickname");
			me.status = DatabaseUtils.getUserInfo(getContext().getContentResolver(), "status");
			mItems.add(me);
		}
		String lastKey = null;
		// Rewinding to before the first row lets the loop read every row, even if this cursor was
		// read before.
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			FriendItem item = new FriendItem();
			item.userName = c.getString(3);
			item.nickName = c.getString(4);
			item.isOnline = c.getInt(8) == 2;
			item.status = c.getString(13);
			item.favor = c.getInt(16);
			item.firstChar = TextUtils.isEmpty(item.nickName) ? ' ' : item.nickName.charAt(0);
			// Favourites share the key "*"; other rows use their first letter upper-cased with the
			// English locale, and an empty nickname uses " ". Example: nicknames anna, Bob, bea
			// give keys A, B, B, so only anna and Bob get headers.
			String key = item.favor == 1 ? "*" : String.valueOf(item.firstChar).toUpperCase(Locale.ENGLISH);
			// Each row is compared only with the row before it. The own row is not counted, so the
			// first contact always gets a header.
			item.showItemHeader = !key.equals(lastKey);
			lastKey = key;
			mItems.add(item);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/** The own row opens the own profile; a friend opens the profile; a hidden or blocked contact asks to restore it. */
	private void onRowClick(FriendItem item) {
		Context ctx = getContext();
		// The own row is recognised by the avatar_key_me username set in onLoadFinished.
		if (FriendView.avatar_key_me.equals(item.userName)) {
			ctx.startActivity(new Intent(ctx, MyProfileActivity.class));
		} else if (mMode == 0) {
			showProfile(item.userName, item.nickName);
		} else {
			showRestoreDialog(item.userName, item.nickName);
		}
	}

	private void showProfile(String address, String nickName) {
		Contact contact = new Contact(new XmppAddress(address), nickName);
		// If no row matches, the contact keeps only its address and nickname.
		Cursor c = getContext().getContentResolver().query(Imps.Contacts.CONTENT_URI, CONTACT_PROJECTION,
				"username=?", new String[] { address }, null);
		if (c != null && c.moveToFirst()) {
			contact.sub_type = c.getInt(6);
			contact.setFacebookId(c.getString(12));
			contact.setProfile(c.getString(13), c.getString(14), c.getString(15));
			contact.favor = c.getInt(16);
		}
		if (c != null)
			c.close();
		// The contact is handed over through a static field, which must be set before the activity
		// starts.
		FriendProfileActivity.contact = contact;
		getContext().startActivity(new Intent(getContext(), FriendProfileActivity.class));
	}

	private void showRestoreDialog(final String address, String nickName) {
		final Dialog dlg = new Dialog(getContext());
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.confirm_dialog);
		// A transparent background lets the layout's own shape show.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		((TextView) dlg.findViewById(R.id.msgtitle)).setText(nickName);
		ImageLoader.getInstance().displayImage(address, (CircularImageView) dlg.findViewById(R.id.profileImg),
				ImApp.getInstance().avatar_imageloader_options);
		((TextView) dlg.findViewById(R.id.msgcontent)).setText(mFriendState == 3 ? R.string.confirm_unblock_friend
				: R.string.confirm_unhide_friend);
		dlg.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the restore, so it closes even when restore shows
				// a toast.
				dlg.dismiss();
				restore(address);
			}
		});
		dlg.show();
	}

	/** Unblocks (state 3) or unhides (state 4) the contact, then has the lists reload. */
	private void restore(String address) {
		Context ctx = getContext();
		// When not logged in, the user sees a network error and no call is made.
		if (!ImApp.getInstance().isServerLogined()) {
			GlobalFunc.showToast(ctx, R.string.network_error, false);
			return;
		}
		// The value stays -1 if the call throws, which leads to the generic error toast. 0 means
		// success, and -202 shows the cannot-connect message.
		int res = -1;
		try {
			IImConnection conn = ImApp.getInstance().getConnection(mPref.getLong("PicaProviderID", -1));
			if (mFriendState == 3)
				res = conn.getContactListManager().unBlockContact(address);
			else
				res = conn.getContactListManager().unHideContact(address);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (res == 0)
			ctx.sendBroadcast(new Intent("com.norvaro.pica.FRIEND_LIST_RELOAD"));
		else
			GlobalFunc.showToast(ctx, res == -202 ? R.string.cant_connect_to_server : R.string.error, false);
	}

	private class FriendAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The adapter has a single view type, so any convertView is a FriendView.
			FriendView view = (FriendView) (convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.friend_view, parent, false));
			// The row is also told whether it is the last one.
			view.bind(mMode, mItems.get(position), position == mItems.size() - 1);
			return view;
		}
	}
}
