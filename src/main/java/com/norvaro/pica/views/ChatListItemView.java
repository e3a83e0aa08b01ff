package com.norvaro.pica.views;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

/**
 * One row of the chat list: avatar, chat name, last message, its time and a mark for unread chats.
 */
public class ChatListItemView extends LinearLayout {
	/** Rows of Imps.Contacts.CONTENT_URI_CHAT_CONTACTS; unread_message is the chat's own unread text. */
	public static final String[] CONTACT_PROJECTION = { "_id", "provider", "username", "nickname", "type",
			"subscriptionType", "last_message_date", "last_unread_message", "unread_message" };

	private CircularImageView mAvatar;
	private TextView mName, mMessage, mDate, mNew;

	public ChatListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mAvatar = (CircularImageView) findViewById(R.id.imgProfile);
		mName = (TextView) findViewById(R.id.txtName);
		mMessage = (TextView) findViewById(R.id.txtMessage);
		mDate = (TextView) findViewById(R.id.txtDate);
		mNew = (TextView) findViewById(R.id.txtNew);
	}

	/** The search text and the flag are not read; the row looks the same while filtering. */
	public void bind(Cursor cursor, String searchString, boolean flag) {
		String address = cursor.getString(cursor.getColumnIndexOrThrow("username"));
		int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		long date = cursor.getLong(cursor.getColumnIndexOrThrow("last_message_date"));

		if (type == 2) {
			ImageLoader.getInstance().cancelDisplayTask(mAvatar);
			mAvatar.setImageResource(R.drawable.pica_group_chat);
		} else {
			ImageLoader.getInstance().displayImage(type == 6 ? address.split("@")[0] : address, mAvatar,
					ImApp.getInstance().avatar_imageloader_options);
		}
		mName.setText(cursor.getString(cursor.getColumnIndexOrThrow("nickname")));
		mMessage.setText(cursor.getString(cursor.getColumnIndexOrThrow("last_unread_message")));
		if (date <= 0) {
			mDate.setText("");
		} else if (DateUtils.isToday(date)) {
			mDate.setText(DateFormat.getTimeFormat(getContext()).format(new Date(date)));
		} else {
			mDate.setText(DateFormat.getDateFormat(getContext()).format(new Date(date)));
		}
		mNew.setVisibility(cursor.isNull(cursor.getColumnIndexOrThrow("unread_message")) ? View.GONE : View.VISIBLE);
	}
}
