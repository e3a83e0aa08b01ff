/*
 * Shows one chat's messages from the messages provider in a list above a text box and a sticker
 * panel, and keeps the list current through a content observer that runs on the main thread.
 * bindChat looks up the chat's contact row, registers the observer and makes the first query. Each
 * provider change and each setSelected call then runs requery. While the view is selected, requery
 * also clears the chat's unread marker, refreshes the unread count and the widget, and cancels the
 * chat's status-bar notification. A static set of selected instances lets isChatSelected answer
 * from anywhere whether a selected view shows a given chat. Sending goes through the chat room
 * activity when that activity hosts the view; otherwise it goes straight to the chat session.
 */
package com.norvaro.pica.views;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.service.StatusBarNotifier;
import com.norvaro.pica.ui.ChatRoomActivity;
import com.norvaro.pica.util.sticker.Emoji;
import com.norvaro.pica.util.sticker.EmojiManager;
import com.norvaro.pica.util.sticker.EmojiPagerAdapter;
import com.norvaro.pica.util.sticker.EmojiTabAdapter;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One chat's messages (Imps.Messages rows shown as MessageViews, kept current) above a send bar
 * with the sticker panel; hosted by the chat room or a group's post tab.
 */
public class ChatView extends LinearLayout {
	/**
	 * MessageAdapter reads these columns by index: 0 is _id, 1 nickname, 2 body, 3 date, 4 type, 5
	 * error_status, 6 is_delivered, 7 mime_type, 8 packet_id, 9 and 10 the thumbnail size, 11
	 * quote. Adding or reordering columns means updating every getInt and getString index below.
	 */
	private static final String[] PROJECTION = {"_id", "nickname", "body", "date", "type", "error_status",
			"is_delivered", "mime_type", "packet_id", "thumbnail_width", "thumbnail_height", "quote"};

	/**
	 * Shared by all instances. It is backed by a ConcurrentHashMap, so iterating it in
	 * isChatSelected does not throw when views are added or removed at the same time.
	 * onDetachedFromWindow removes the view, so a detached view stops counting as showing its
	 * chat.
	 */
	private static final Set<ChatView> sSelected = Collections.newSetFromMap(new ConcurrentHashMap<ChatView, Boolean>());

	/**
	 * Stays -1 until bindChat runs, and requery does nothing while it is negative.
	 */
	private long mChatId = -1;
	/**
	 * Username of the chat's contact row, used as the session key when sending.
	 */
	private String mAddress;
	private boolean mGroupChat;
	private final ListView mList;
	private final EditText mEditMessage;
	private final MessageAdapter mAdapter;
	/**
	 * The observer's Handler is on the main looper, so requery, which swaps the adapter's cursor,
	 * runs on the UI thread whichever thread changed the provider. It is registered on the whole
	 * Messages URI with descendants, so a change in any chat reloads this one.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			requery();
		}
	};

	public ChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Inflating with attachToRoot makes the layout's children children of this LinearLayout,
		// and the findViewById calls below rely on that.
		LayoutInflater.from(context).inflate(R.layout.chat_view, this, true);
		mList = (ListView) findViewById(R.id.messageList);
		mEditMessage = (EditText) findViewById(R.id.editMessage);
		mAdapter = new MessageAdapter(context);
		mList.setAdapter(mAdapter);
		findViewById(R.id.btnSend).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});
		findViewById(R.id.btnSticker).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleStickers();
			}
		});
	}

	/** Shows the chat's messages, newest last; selection is the row to show, 0 for the newest. */
	public void bindChat(long chatId, int selection) {
		// Set first because requery reads it.
		mChatId = chatId;
		Cursor chat = getContext().getContentResolver().query(Imps.Contacts.CONTENT_URI, new String[] {"username", "type"},
				"_id=?", new String[] {String.valueOf(chatId)}, null);
		// When no contact row matches, mAddress and mGroupChat keep their earlier values; type 2
		// marks a group chat.
		if (chat.moveToFirst()) {
			mAddress = chat.getString(0);
			mGroupChat = chat.getInt(1) == 2;
		}
		chat.close();
		// Unregistering before registering means repeated bindChat calls leave a single
		// registration.
		getContext().getContentResolver().unregisterContentObserver(mObserver);
		getContext().getContentResolver().registerContentObserver(Imps.Messages.CONTENT_URI, true, mObserver);
		requery();
		// Rows are sorted by date ascending. With 30 rows and selection 0, the list jumps to row
		// 29, the newest.
		mList.setSelection(selection == 0 ? mAdapter.getCount() - 1 : selection);
	}

	/**
	 * Selected while shown (the chat room between resume and pause, the group's post tab): the
	 * chat counts as read and posts no notification. The children keep their own state.
	 */
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// The requery that follows means a view that becomes selected marks its chat read and
		// cancels its notification at once.
		if (selected) sSelected.add(this); else sSelected.remove(this);
		requery();
	}

	/**
	 * Left empty so the selected state does not spread to the rows and buttons inside this view.
	 */
	@Override
	public void dispatchSetSelected(boolean selected) {
	}

	/** Whether a selected view shows the chat. */
	public static boolean isChatSelected(long chatId) {
		for (ChatView view : sSelected) {
			if (view.mChatId == chatId) return true;
		}
		return false;
	}

	/** Reloads the messages; while selected the chat counts as read (its badge count and notification go). */
	public void requery() {
		// Nothing is bound yet.
		if (mChatId < 0) return;
		ContentValues read = new ContentValues();
		// A null last_unread_message is what marks the chat as read.
		read.putNull("last_unread_message");
		// Because of the where clause, the update counts rows only when the chat really had an
		// unread marker. The notify count and the widget broadcast therefore run only on that
		// change, not on every reload.
		if (isSelected() && getContext().getContentResolver().update(ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, mChatId), read,
				"last_unread_message IS NOT NULL", null) > 0) {
			// A failure to reach the connection is logged and not rethrown, so the broadcast and
			// the reload still run.
			try {
				ImApp.getInstance().getConnection(getProviderId()).getChatSessionManager().showNotifyCount();
			} catch (Exception e) {
				DebugConfig.error("ChatView", "showNotifyCount", e);
			}
			getContext().sendBroadcast(new Intent("broadcast_update_widget"));
		}
		// The notification is cancelled on every selected reload, even when nothing was unread.
		if (isSelected()) StatusBarNotifier.cancelChat(getContext(), mChatId);
		// CursorAdapter.changeCursor closes the previous cursor. The ascending date order is what
		// bindView's day-header check against the previous row relies on.
		mAdapter.changeCursor(getContext().getContentResolver().query(Imps.Messages.CONTENT_URI, PROJECTION,
				"thread_id=?", new String[] {String.valueOf(mChatId)}, "date"));
	}

	public void hideSendBar() {
		findViewById(R.id.sendBar).setVisibility(GONE);
	}

	public long getProviderId() {
		// Both ids come from shared preferences and are -1 when unset.
		return mPref.getLong(GlobalConstrants.store_picaProviderId, -1);
	}

	public long getAccountId() {
		return mPref.getLong(GlobalConstrants.store_picaAccountId, -1);
	}

	public EditText getEditMessage() {
		return mEditMessage;
	}

	/** Sends the typed text (the chat room tells of a failure); empty text is not sent. */
	private void sendMessage() {
		// Text that is only whitespace is neither sent nor cleared.
		String text = mEditMessage.getText().toString();
		if (text.trim().length() > 0) {
			if (getContext() instanceof ChatRoomActivity) {
				((ChatRoomActivity) getContext()).sendMessage(text);
			} else {
				sendMessage(text);
			}
			// The box is cleared once the text is handed on, whatever the outcome; the boolean
			// from sendMessage(text) is not checked here.
			mEditMessage.setText("");
		}
	}

	/** Sends a message into the bound chat's open session; false when empty or it can't be sent. */
	public boolean sendMessage(String body) {
		if (body == null || body.trim().length() == 0) {
			return false;
		}
		try {
			// The session is found by the contact's username. Any exception, such as no connection
			// for the provider id, gives false.
			IChatSession session = ImApp.getInstance().getConnection(getProviderId()).getChatSessionManager().getChatSession(mAddress);
			return session != null && session.sendMessage(body);
		} catch (Exception e) {
			return false;
		}
	}

	/** Opens or closes the sticker panel: a tab per installed pack, the pack's stickers below. */
	private void toggleStickers() {
		// Closing only hides the panel; opening rebuilds the tabs and the pager every time.
		View panel = findViewById(R.id.stickerPanel);
		if (panel.getVisibility() == VISIBLE) {
			panel.setVisibility(GONE);
			return;
		}
		EmojiManager.getInstance(getContext()).initEmojiList();
		final List<Emoji> packs = EmojiManager.getInstance(getContext()).getEmojiList();
		// With no packs the panel stays hidden.
		if (packs.isEmpty()) return;
		final EmojiTabAdapter tabs = new EmojiTabAdapter(getContext(), 0);
		for (Emoji pack : packs) {
			tabs.addItem(pack.category);
		}
		final ViewPager pager = (ViewPager) findViewById(R.id.stickerPager);
		// The pager starts on the first pack, and the sticker adapter writes into mEditMessage.
		final EmojiPagerAdapter stickers = new EmojiPagerAdapter(getContext(), mEditMessage, packs.get(0));
		pager.setAdapter(stickers);
		HorizontalListView tabList = (HorizontalListView) findViewById(R.id.stickerTabs);
		tabList.setAdapter(tabs);
		// A single pager adapter is shared by all tabs: a tab click swaps its pack and sets it on
		// the pager again, so the pages are rebuilt for that pack.
		tabList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				tabs.setSelPosition(position);
				stickers.setEmoji(packs.get(position));
				pager.setAdapter(stickers);
			}
		});
		panel.setVisibility(VISIBLE);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Undoes bindChat and setSelected. changeCursor(null) closes the last message cursor.
		getContext().getContentResolver().unregisterContentObserver(mObserver);
		sSelected.remove(this);
		mAdapter.changeCursor(null);
	}

	/** Binds message rows: incoming (type 1) and outgoing (type 0) text, stickers and media. */
	private class MessageAdapter extends CursorAdapter {
		MessageAdapter(Context context) {
			// There is no cursor until the first requery, and flags 0 turn off the adapter's own
			// requery, so reloads come only from mObserver.
			super(context, null, 0);
		}

		/** Own (outgoing) messages use the right-hand row, all others the left-hand one. */
		@Override
		public int getViewTypeCount() {
			// Must agree with getItemViewType and newView, so the ListView recycles a right-hand
			// row only into another outgoing row.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Cursor cursor = (Cursor) getItem(position);
			// Column 4 is the message type. The result must stay below getViewTypeCount.
			return cursor.getInt(4) == Imps.Messages.TYPE_OUTGOING ? 1 : 0;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflating with a null parent means the root's layout params from XML are not
			// applied.
			return LayoutInflater.from(context).inflate(cursor.getInt(4) == Imps.Messages.TYPE_OUTGOING
					? R.layout.message_view_right : R.layout.message_view_left, null);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			MessageView messageView = (MessageView) view;
			// Column 3 holds milliseconds since the epoch.
			Date date = new Date(cursor.getLong(3));
			boolean showDate = true;
			// A date header shows on the first row and wherever the calendar day differs from the
			// previous row; rows at 23:50 and 00:10 the next day give the second row a header. The
			// cursor steps back one and returns, so the rest of the method reads the current row.
			// The Date getters use the default time zone.
			if (cursor.getPosition() > 0) {
				cursor.moveToPrevious();
				Date previous = new Date(cursor.getLong(3));
				showDate = previous.getDate() != date.getDate() || previous.getMonth() != date.getMonth()
						|| previous.getYear() != date.getYear();
				cursor.moveToNext();
			}
			// Any positive is_delivered counts as delivered.
			MessageView.DeliveryState delivery = cursor.getInt(6) > 0 ? MessageView.DeliveryState.DELIVERED
					: MessageView.DeliveryState.UNDELIVERED;
			// Looked up again for every bound row.
			String me = DatabaseUtils.getUserPhone(context.getContentResolver());
			// Rows that are neither incoming nor outgoing are bound as presence lines, with their
			// type passed on.
			if (cursor.getInt(4) == Imps.Messages.TYPE_INCOMING) {
				messageView.bindIncomingMessage(cursor.getInt(0), cursor.getString(1), cursor.getString(1), cursor.getString(7),
						cursor.getString(2), date, false, mGroupChat, cursor.getString(8), showDate, delivery, me,
						cursor.getInt(9), cursor.getInt(10), cursor.getString(11), cursor.getInt(5));
			} else if (cursor.getInt(4) == Imps.Messages.TYPE_OUTGOING) {
				messageView.bindOutgoingMessage(cursor.getInt(0), cursor.getString(1), cursor.getString(7), cursor.getString(2),
						date, false, delivery, cursor.getString(8), showDate, me, mGroupChat, cursor.getInt(9),
						cursor.getInt(10), cursor.getString(11), cursor.getInt(5));
			} else {
				messageView.bindPresenceMessage(cursor.getString(1), cursor.getInt(4), mGroupChat, showDate, date);
			}
		}
	}
}
