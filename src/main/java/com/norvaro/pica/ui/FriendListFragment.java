/*
 * Hosts a FriendListFilterView that shows the friend list and forwards the fragment's public calls
 * to it. onCreateView inflates the layout, puts the filter view in mode 0 with friend type 0,
 * gives it this fragment's LoaderManager and FRIEND_LIST_LOADER_ID, sets an empty layout for its
 * list and applies a themed background. Before onCreateView, getFriendType returns -1 and the
 * setter, show, campaign and filter calls do nothing. The ContactListListener callbacks have empty
 * bodies.
 */
package com.norvaro.pica.ui;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.views.FriendListFilterView;

@TargetApi(16)
public class FriendListFragment extends Fragment implements FriendListFilterView.ContactListListener {
	/**
	 * Passed with the fragment's LoaderManager to the filter view in onCreateView.
	 */
	static int FRIEND_LIST_LOADER_ID = 4470;

	ImApp mApp;

	FriendListFilterView mFilterView = null;

	Resources resources;

	View fragmentView = null;
	LoaderManager loaderManager;

	public FriendListFragment() {

	}

	public int getFriendType() {
		if (mFilterView != null)
			return mFilterView.getFriendType();
		return -1;
	}

	public AbsListView getFriendList() {
		return mFilterView.getListView();
	}

	public void setFriendType(int type) {
		if (mFilterView != null)
			mFilterView.setFriendType(type);
	}

	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		mApp = (ImApp) getActivity().getApplication();
		fragmentView = inflater.inflate(R.layout.friend_list_fragment,
				container, false);
		resources = getResources();

		mFilterView = (FriendListFilterView) fragmentView
				.findViewById(R.id.contactFilterView);
		mFilterView.setMode(0);
		mFilterView.setListener(this);
		mFilterView.setFriendType(0);
		mFilterView.setLoaderManager(getLoaderManager(), FRIEND_LIST_LOADER_ID);

		TextView txtEmpty = (TextView) fragmentView.findViewById(R.id.empty);
		txtEmpty.setText(resources.getString(R.string.search_no_result));
		View emptyLayout = fragmentView.findViewById(R.id.emptyLayout);
		// The empty layout with the "no result" text is shown whenever the filtered list has no
		// rows.
		AbsListView list = (AbsListView) mFilterView
				.findViewById(R.id.filteredList);
		list.setEmptyView(emptyLayout);
		setThemeBackgroundDrawable();
		return fragmentView;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setThemeBackgroundDrawable() {
		// Only a theme drawable replaces the layout's own background; setBackground needs API 16,
		// so older devices use setBackgroundDrawable.
		Drawable image = mApp.getDrawable("thm_friendlist_bg", true);
		if (image != null) {
			if (Build.VERSION.SDK_INT >= 16) {
				fragmentView.setBackground(image);
			} else {
				fragmentView.setBackgroundDrawable(image);
			}
		}
	}

	public void showFriendList() {
		if (mFilterView != null) {
			// Shows the list with an empty query string.
			mFilterView.showList("");
		}
	}

	public void addCampaign() {
		if (mFilterView != null) {

			mFilterView.addCampaign();

		}

	}

	public void doFilter(String query) {
		// A null query is ignored.
		if (mFilterView != null && query != null) {

			mFilterView.doFilter(query);

		}
	}

	/**
	 * These listener callbacks are empty, so any button or title text the filter view reports is
	 * not shown by this fragment.
	 */
	@Override
	public void setDeleteBtnTxt(String txt) {
	}

	@Override
	public void setBlockBtnTxt(String txt) {
	}

	@Override
	public void setHideBtnTxt(String txt) {
	}

	@Override
	public void setTitle(String txt) {
	}

}
