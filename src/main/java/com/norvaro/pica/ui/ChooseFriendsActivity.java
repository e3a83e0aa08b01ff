package com.norvaro.pica.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.IChatSessionManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks friends and opens the chat with them: one friend (a tap, or a one-item group) gets a
 * one-to-one chat, several get a new group room; a shared file goes on to the chat room.
 */
public class ChooseFriendsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	public static final int CALL_FROM_ONE_CHAT = 0;
	public static final int CALL_FROM_GROUP_CHAT = 1;
	public static final int CALL_FROM_FILE_SHARE = 2;
	static final int MENU_OK = 1;

	int mCallFrom;
	long mProviderId;
	ListView mList;
	Cursor mCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_friends);
		actionbar.setDisplayHomeAsUpEnabled(true);
		mCallFrom = getIntent().getIntExtra("call_from", CALL_FROM_ONE_CHAT);
		mProviderId = mPref.getLong("PicaProviderID", -1);
		boolean group = mCallFrom == CALL_FROM_GROUP_CHAT;
		setActionBarTitle(getString(group ? R.string.group_chat : R.string.new_chat));

		mCursor = cr.query(Imps.Contacts.CONTENT_URI, new String[] { "_id", "username", "nickname" },
				"type=0 AND subscriptionType=4", null, "nickname COLLATE NOCASE");
		mList = (ListView) findViewById(R.id.listView);
		mList.setEmptyView(findViewById(R.id.emptyView));
		mList.setAdapter(new SimpleCursorAdapter(this, group ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_1, mCursor, new String[] { "nickname" },
				new int[] { android.R.id.text1 }, 0));
		if (group)
			mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		else
			mList.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCursor != null)
			mCursor.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mCallFrom == CALL_FROM_GROUP_CHAT)
			menu.add(0, MENU_OK, 0, R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == MENU_OK) {
			List<String> addresses = new ArrayList<String>();
			List<String> names = new ArrayList<String>();
			SparseBooleanArray checked = mList.getCheckedItemPositions();
			for (int i = 0; i < checked.size(); i++) {
				if (checked.valueAt(i) && mCursor.moveToPosition(checked.keyAt(i))) {
					addresses.add(mCursor.getString(1));
					names.add(mCursor.getString(2));
				}
			}
			openChat(addresses, names);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mCursor.moveToPosition(position);
		List<String> addresses = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		addresses.add(mCursor.getString(1));
		names.add(mCursor.getString(2));
		openChat(addresses, names);
	}

	/** A group room is named after its members and lives at chat<time>@conference.<domain>. */
	private void openChat(List<String> addresses, List<String> names) {
		if (addresses.isEmpty()) {
			GlobalFunc.showToast(this, R.string.select_contact, false);
			return;
		}
		IImConnection conn = mApp.getConnection(mProviderId);
		if (conn == null || (addresses.size() > 1 && !mApp.isServerLogined())) {
			GlobalFunc.showToast(this, R.string.network_error, false);
			return;
		}
		try {
			IChatSessionManager manager = conn.getChatSessionManager();
			IChatSession session;
			String name;
			if (addresses.size() == 1) {
				name = names.get(0);
				session = manager.createChatSession(addresses.get(0));
			} else {
				name = TextUtils.join(", ", names);
				session = manager.createMultiUserChatSession(name, "chat" + System.currentTimeMillis()
						+ "@conference." + GlobalConstrants.server_domain);
				if (session != null) {
					for (String address : addresses)
						session.inviteContact("", address);
				}
			}
			if (session == null) {
				GlobalFunc.showToast(this, R.string.unable_to_create_or_join_group_chat, false);
				return;
			}
			Intent i = new Intent(this, ChatRoomActivity.class);
			i.putExtra("chatContactId", session.getId());
			i.putExtra("contactName", session.getName());
			i.putExtra("nickname", name);
			i.putExtra("providerId", mProviderId);
			if (mCallFrom == CALL_FROM_FILE_SHARE) {
				i.putExtra("share_file_path", getIntent().getStringExtra("share_file_path"));
				i.putExtra("share_file_type", getIntent().getStringExtra("share_file_type"));
			}
			startActivity(i);
			finish();
		} catch (Exception e) {
			GlobalFunc.showToast(this, R.string.service_error, false);
		}
	}
}
