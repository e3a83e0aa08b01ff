/*
 * Shows a contact that the caller puts in the static field rather than in the intent, so
 * FriendProfileActivity.contact must be set before the screen starts; without it the screen closes
 * at once. onCreate fills the views and shows at most one of two buttons. A click either hands the
 * contact to the request-message screen through that screen's static fields, or opens a chat
 * session on the provider's connection and moves to the chat room.
 */
package com.norvaro.pica.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.Contact;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.views.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The profile of a found or known person, handed over in the static contact: a friend request
 * when there is no relation (sub_type 0), a chat when a friend (sub_type 4, answering RESULT_OK).
 */
public class FriendProfileActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set by the caller before start and read by every method here; nothing here clears it, so it
	 * keeps the last contact shown.
	 */
	public static Contact contact;

	/**
	 * Provider id read from preferences, -1 when none is stored; it is used to look up the
	 * connection and is passed on to the next screen.
	 */
	long mProviderId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no contact nothing can be shown, so the screen closes before any view is touched.
		if (contact == null) {
			finish();
			return;
		}
		setContentView(R.layout.friend_profile);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(contact.getName());
		mProviderId = mPref.getLong("PicaProviderID", -1);

		ImageLoader.getInstance().displayImage(contact.getAddress().getAddress(),
				(CircularImageView) findViewById(R.id.imgProfile), mApp.avatar_imageloader_options);
		((TextView) findViewById(R.id.txtName)).setText(contact.getName());
		((TextView) findViewById(R.id.txtStatus)).setText(contact.getStatus());
		((TextView) findViewById(R.id.txtRegion)).setText(contact.getRegion());
		ImageView gender = (ImageView) findViewById(R.id.imgGender);
		if ("Male".equals(contact.getGender()))
			gender.setImageResource(R.drawable.male_icon);
		else if ("Female".equals(contact.getGender()))
			gender.setImageResource(R.drawable.female_icon);
		// A zero or negative distance leaves the distance text as the layout has it.
		if (contact.getDistance() > 0)
			((TextView) findViewById(R.id.txtDistance)).setText(distanceLabel(contact.getDistance()));

		View request = findViewById(R.id.btnRequestFriend);
		View chat = findViewById(R.id.btnChat);
		request.setOnClickListener(this);
		chat.setOnClickListener(this);
		// Any other sub_type hides both buttons.
		request.setVisibility(contact.sub_type == 0 ? View.VISIBLE : View.GONE);
		chat.setVisibility(contact.sub_type == 4 ? View.VISIBLE : View.GONE);
	}

	/** Rounded up to the next 100 m below 1 km, else to the next km, as the find screens show it. */
	private String distanceLabel(double metres) {
		// 250 m gives (2 + 1) * 100 = 300m, and an exact 300 m still rounds up to 400m; 1500 m
		// gives 1 + 1 = 2km.
		String res = metres < 1000 ? ((int) (metres / 100) + 1) * 100 + "m" : ((int) (metres / 1000) + 1) + "km";
		String within = getString(R.string.within);
		// The English word goes before the figure ("Within 300m"); any other translation goes
		// after it.
		return within.equals("Within") ? within + " " + res : res + " " + within;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnRequestFriend) {
			// The request screen also takes its input through static fields, so they are set
			// before it starts; this screen then closes.
			SubscriptionInputMessageActivity.contact = contact;
			SubscriptionInputMessageActivity.mProviderId = mProviderId;
			startActivity(new Intent(this, SubscriptionInputMessageActivity.class));
			finish();
		} else if (v.getId() == R.id.btnChat) {
			startChat();
		}
	}

	private void startChat() {
		IImConnection conn = mApp.getConnection(mProviderId);
		// Without a connection for the provider id no chat can be opened, and the screen stays.
		if (conn == null) {
			GlobalFunc.showToast(this, R.string.network_error, false);
			return;
		}
		try {
			// Any exception while creating the session or building the intent ends in the
			// service-error toast, and the screen stays open.
			IChatSession session = conn.getChatSessionManager().createChatSession(contact.getAddress().getAddress());
			Intent i = new Intent(this, ChatRoomActivity.class);
			i.putExtra("chatContactId", session.getId());
			i.putExtra("contactName", session.getName());
			i.putExtra("nickname", contact.getName());
			i.putExtra("providerId", mProviderId);
			startActivity(i);
			// Only this path sets a result; RESULT_OK tells the caller that a chat was opened.
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
			GlobalFunc.showToast(this, R.string.service_error, false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up in the action bar closes the screen; the item is still passed on to the base class.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
