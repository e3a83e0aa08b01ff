/*
 * Hosts a message list: onCreateView inflates the layout and keeps its ListView, and an inner
 * CursorAdapter binds message rows from a cursor into MessageView rows. The same adapter is also
 * the list's scroll listener. nChatHistoryCount holds how many history rows to show; scrolling to
 * the top while moving raises it by nChatHistoryMoreCount and sets isLoadingMore to 1. The scroll
 * state also drives StickerGifBackgroundLoader's static isScrolling flag.
 */
package com.norvaro.pica.ui.plusfriend;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.util.StickerGifBackgroundLoader;
import com.norvaro.pica.views.MessageView;

import java.util.Date;

public class PlusFriendMessagesFragment extends SherlockFragment {

	View fragmentView;
	ListView mListView;
	LayoutInflater mInflater;
	long mProviderId = -1;
	long mAccountId = -1;

	/**
	 * Starts at 20 rows; each top-of-list extension adds 10, e.g. 20 becomes 30.
	 */
	int nChatHistoryCount = 20;
	int nChatHistoryMoreCount = 10;

	MessageAdapter mMessageAdapter;
	/**
	 * A value of 1 marks an extension in progress, and onScroll adds nothing more while it stays
	 * 1.
	 */
	int isLoadingMore = 0;
	String userXmppAddress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.plus_friend_messages_fragment,
				container, false);

		mInflater = inflater;
		mListView = (ListView) fragmentView.findViewById(R.id.listView);

		return fragmentView;
	}

	private void getProviderId() {
		mProviderId = mPref.getLong("PicaProviderID", -1);
		mAccountId = mPref.getLong("PicaAccountID", -1);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public int getChatCount() {
		return nChatHistoryCount;
	}

	public void setChatCount(int nCount) {
		this.nChatHistoryCount = nCount;
	}

	/**
	 * Takes its resolver from the fragment's activity, not from the context argument, so the
	 * fragment must be attached when this is built.
	 */
	private final class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(Context context) {
			super(getActivity().getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor c) {
		}
	}

	private class MessageAdapter extends CursorAdapter implements
			OnScrollListener {

		private LayoutInflater mInflater;

		private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
		private boolean mNeedRequeryCursor;

		public MessageAdapter(Activity context, Cursor c) {
			// The false passes no auto-requery flag to CursorAdapter.
			super(context, c, false);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// Closes the previous cursor if it is still open before handing over the new one.
			if (getCursor() != null && !getCursor().isClosed())
				getCursor().close();
			super.changeCursor(cursor);
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View result;
			// Every row uses the left-hand message layout, which matches the single view type
			// above.
			result = mInflater.inflate(R.layout.message_view_left, null);

			return result;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			MessageView messageView = (MessageView) view;

			// Columns are read by index: 0 id, 1 nickname, 2 body, 3 timestamp, 4 type, 6
			// delivered, 7 mime type, 8 packet id, 9 and 10 thumbnail size, 11 quote.
			int messageType = cursor.getInt(4);
			String nickname = cursor.getString(1);
			String address = null;

			String mimeType = cursor.getString(7);

			int id = cursor.getInt(0);
			String body = cursor.getString(2);
			long timestamp = cursor.getLong(3);
			String packetID = cursor.getString(8);
			Date date = new Date(timestamp);
			int thumbnailWidth = cursor.getInt(9);
			int thumbnailHeight = cursor.getInt(10);

			boolean isDelivered = (cursor.getLong(6) > 0);
			String quoteBody = cursor.getString(11);

			boolean showDate = false;
			// The first row always shows a date. For later rows, moveToNext puts the cursor back
			// after reading the previous row, because CursorAdapter expects it on the row being
			// bound.
			if (!cursor.isFirst()) {

				// show the date when the previous message is from another day
				if (cursor.moveToPrevious()) {
					long prevTime = cursor.getLong(3);
					Date prevDate = new Date(prevTime);
					showDate = prevDate.getDay() != date.getDay();
					cursor.moveToNext();
				}
			} else {
				showDate = true;
			}

			MessageView.DeliveryState deliveryState = MessageView.DeliveryState.NEUTRAL;

			// Type 8 rows stay NEUTRAL; every other type is DELIVERED when column 6 is above 0,
			// else UNDELIVERED.
			if (messageType == 8) {
				deliveryState = MessageView.DeliveryState.NEUTRAL;
			} else {
				deliveryState = isDelivered ? MessageView.DeliveryState.DELIVERED
						: MessageView.DeliveryState.UNDELIVERED;
			}

			// Type 1 messages (stored with their body) are bound as messages; any other row as a
			// presence line, so a recycled view never keeps another message's content.
			switch (messageType) {
			case 1:
				// A type 1 row with a null body is left unbound.
				if (body != null) {
					messageView.bindIncomingMessage(id, address, nickname,
							mimeType, body, date, isScrolling(), false,
							packetID, showDate, deliveryState,
							userXmppAddress, thumbnailWidth, thumbnailHeight,
							quoteBody, 0);
				}
				break;
			default:
				messageView.bindPresenceMessage(nickname, messageType, false, showDate, date);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// Fires only when the first visible row is 0 and the list is moving, and only if
			// isLoadingMore isn't already 1.
			boolean needload = firstVisibleItem <= 0;
			if (isLoadingMore != 1) {
				if (needload && mScrollState != SCROLL_STATE_IDLE) {
					isLoadingMore = 1;
					nChatHistoryCount += nChatHistoryMoreCount;
				}
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mScrollState = scrollState;
			// On becoming idle, a pending requery flag is cleared and no refresh is done;
			// otherwise the rows are redrawn so views bound during a fling rebind.
			if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				if (mNeedRequeryCursor) {
					mNeedRequeryCursor = false;
				} else {
					notifyDataSetChanged();
				}
				StickerGifBackgroundLoader.isScrolling = false;
			} else {
				StickerGifBackgroundLoader.isScrolling = true;
			}
		}

		boolean isScrolling() {
			// Only a fling counts; touch scrolling returns false.
			return mScrollState == OnScrollListener.SCROLL_STATE_FLING;
		}

		void setNeedRequeryCursor(boolean need) {
			mNeedRequeryCursor = need;
		}

	}

}
