/*
 * A menu of two buttons that both open the same list screen. The clicked button only decides which
 * friend_state extra that screen gets.
 */
package com.norvaro.pica.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.R;

/**
 * Friend management: opens the hidden (friend_state 4) or blocked (friend_state 3) friends.
 */
public class ManageFriendsActivity extends BaseActivity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_friends);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.manage_friends));
		findViewById(R.id.btnHiddenFriends).setOnClickListener(this);
		findViewById(R.id.btnBlockedFriends).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(this, FriendListHiddenOrBlockedActivity.class);
		// Any click other than the hidden-friends button, which here means only the blocked
		// button, gives 3.
		i.putExtra("friend_state", v.getId() == R.id.btnHiddenFriends ? 4 : 3);
		startActivity(i);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up in the action bar closes the screen; the item still goes on to the base class.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
