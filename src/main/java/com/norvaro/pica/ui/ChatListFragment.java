package com.norvaro.pica.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.views.ChatListFilterView;

/**
 * Tab 1 of the main screen: the chats, newest first, through a ChatListFilterView; a tap opens the chat room.
 */
public class ChatListFragment extends SherlockFragment implements ChatListFilterView.ContactListListener {
	static final int CHAT_LIST_LOADER_ID = 4471;

	ChatListFilterView mFilterView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_list_fragment, container, false);
		mFilterView = (ChatListFilterView) view.findViewById(R.id.chatListFilterView);
		((AbsListView) mFilterView.findViewById(R.id.filteredList)).setEmptyView(view.findViewById(R.id.empty));
		mFilterView.setLoaderManager(getLoaderManager(), CHAT_LIST_LOADER_ID);
		mFilterView.setListener(this);
		refreshChatRoomList();
		return view;
	}

	/** Picks up the current connection and reloads the list; nothing happens before the view exists. */
	public void refreshChatRoomList() {
		if (mFilterView == null)
			return;
		mFilterView.setConnection(ImApp.getInstance().getConnection(mPref.getLong("PicaProviderID", -1)));
		mFilterView.doFilter(Imps.Contacts.CONTENT_URI_CHAT_CONTACTS, null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mFilterView != null)
			mFilterView.setConnection(null);
		mFilterView = null;
	}

	@Override
	public void startChat(Cursor c) {
		if (c == null)
			return;
		Intent i = new Intent(getActivity(), ChatRoomActivity.class);
		i.putExtra("chatContactId", c.getLong(c.getColumnIndexOrThrow("_id")));
		i.putExtra("contactName", c.getString(c.getColumnIndexOrThrow("username")));
		i.putExtra("nickname", c.getString(c.getColumnIndexOrThrow("nickname")));
		i.putExtra("providerId", c.getLong(c.getColumnIndexOrThrow("provider")));
		startActivity(i);
	}
}
