package com.norvaro.pica.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.R;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.views.SubscriptionFriendView;

/**
 * Tab 2 of the main screen: the ways to find people (by ID or name, nearby, shake) and the
 * received (3) and sent (2) friend requests as SubscriptionFriendView rows.
 */
public class FindFriendsFragment extends SherlockFragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	static final int REQUEST_LIST_LOADER_ID = 4472;

	/** SubscriptionFriendView reads the columns by index in this order; "statusMessage" stands where it names "status". */
	static final String[] REQUEST_PROJECTION = { "_id", "provider", "account", "username", "nickname", "type",
			"subscriptionType", "subscriptionStatus", "avatars_data", "gender", "statusMessage", "region", "facebookid",
			"subscriptionMessage" };

	TextView mRequestCount;
	ResourceCursorAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.find_friends_fragment, container, false);
		view.findViewById(R.id.btnFindById).setOnClickListener(this);
		view.findViewById(R.id.btnNearby).setOnClickListener(this);
		view.findViewById(R.id.btnShake).setOnClickListener(this);
		mRequestCount = (TextView) view.findViewById(R.id.txtRequestCount);

		mAdapter = new ResourceCursorAdapter(getActivity(), R.layout.subscription_friend_view, null, 0) {
			@Override
			public void bindView(View row, Context context, Cursor cursor) {
				((SubscriptionFriendView) row).bind(cursor);
			}
		};
		((ListView) view.findViewById(R.id.requestList)).setAdapter(mAdapter);
		getLoaderManager().initLoader(REQUEST_LIST_LOADER_ID, null, this);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mRequestCount = null;
	}

	/** Shows the number of received requests beside the request list; nothing happens before the view exists. */
	public void showFriendsNotify(int count) {
		if (mRequestCount == null)
			return;
		mRequestCount.setText(String.valueOf(count));
		mRequestCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnFindById) {
			startActivity(new Intent(getActivity(), FriendFindByIdOrNameActivity.class));
		} else if (id == R.id.btnNearby) {
			startActivity(new Intent(getActivity(), NearbyActivity.class));
		} else if (id == R.id.btnShake) {
			startActivity(new Intent(getActivity(), ShakeActivity.class));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), Imps.Contacts.CONTENT_URI, REQUEST_PROJECTION,
				"subscriptionType=3 OR subscriptionType=2", null, "subscriptionType DESC, nickname COLLATE NOCASE");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
}
