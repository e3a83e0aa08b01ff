/*
 * Searches the server for users matching a typed query and lists the matches. The options menu
 * builds a themed SearchView that starts out expanded. Submitting a query, by keyboard or by the
 * confirm item, runs startFindFriendsByNameOrId, which shows a cancellable progress dialog,
 * cancels any earlier FindTask, clears the list and starts a new FindTask. FindTask asks the
 * connection's find-friend manager in the background, fills in each hit from the local contacts
 * provider and publishes the hits one by one to FindFriendAdapter. Tapping a row hands its Contact
 * to FriendProfileActivity through a static field.
 */
package com.norvaro.pica.ui;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.Contact;
import com.norvaro.pica.app.im.plugin.xmpp.XmppAddress;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.views.FindFriendView;
import com.norvaro.pica.global.GlobalConstrants;

import java.util.ArrayList;
import java.util.List;

public class FriendFindByIdOrNameActivity extends BaseActivity implements
		View.OnClickListener, SearchView.OnQueryTextListener,
		SearchView.OnSuggestionListener {

	ListView mListView;
	MenuItem mSearchMenuItem;
	MenuItem searchConfirmItem;
	SearchView searchView;
	FindFriendAdapter mFindFriendAdapter;
	MainProgress mProgressDlg;
	FindTask mFindTask;
	TextView mEmptyView;
	/**
	 * Read from preferences in onCreate; -1 means unset, and onCreate only opens a connection when
	 * both ids are positive.
	 */
	long mProviderId = -1L;
	long mAccountId = -1;
	/**
	 * Latest raw search hits; replaced by a fresh list for each search and then reassigned by
	 * FindTask on its background thread, separate from the adapter's own list.
	 */
	List<Contact> resultFriendList = new ArrayList<Contact>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_find_by_id_or_name);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.friend_find_by_id_or_name_title));
		mListView = (ListView) findViewById(R.id.listView);
		mEmptyView = (TextView) findViewById(R.id.emptyView);
		mListView.setEmptyView(mEmptyView);
		mEmptyView.setText(getResources().getString(
				R.string.str_input_user_id_search));
		mProviderId = mPref.getLong("PicaProviderID", -1L);
		mAccountId = mPref.getLong("PicaAccountID", -1);
		IImConnection conn = mApp.getConnection(mProviderId);
		// A failed createConnection is only printed, so FindTask later finds no connection,
		// publishes nothing and onPostExecute shows the failure toast.
		if (conn == null && mAccountId > 0 && mProviderId > 0)
		{
			try {
				mApp.createConnection(mProviderId, mAccountId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		mFindFriendAdapter = new FindFriendAdapter(this);
		mListView.setAdapter(mFindFriendAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {

				Contact contact = (Contact) mFindFriendAdapter
						.getItem(position);
				if (contact != null) {
					showMiniProfile(contact);
				}

			}
		});
		mProgressDlg = new MainProgress(this);
		mProgressDlg.setMessage(getString(R.string.frined_find_by_id_or_name_finding_friends));
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.search));
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);
		
		// The abs__ ids are ActionBarSherlock's SearchView children; searchText is also read later
		// by the confirm item's click listener.
		AutoCompleteTextView searchText = (AutoCompleteTextView) searchView
				.findViewById(R.id.abs__search_src_text);
		searchText.setHintTextColor(getResources().getColor(R.color.white));
		// A theme colour list, when present, sets both text and hint colour; otherwise the text
		// turns white and the hint keeps the white set just above.
		ColorStateList colorStateList = mApp.getThemeColorStateList(
				"thm_action_bar_title_font_color", true);
		if (colorStateList != null) {
			searchText.setTextColor(colorStateList);
			searchText.setHintTextColor(colorStateList);
		} else {
			searchText.setTextColor(getResources().getColor(R.color.white));
		}
		View searchPlate = searchView
				.findViewById(R.id.abs__search_plate);
		Drawable drawable;
		if (searchPlate != null) {
			drawable = mApp.getDrawable("thm_action_bar_search_field_bg", true);
			// Themed background first, else the default resource; setBackground is only available
			// from API 16, so older devices use setBackgroundDrawable.
			if (drawable == null)
				searchPlate.setBackgroundResource(R.drawable.actionbar_searchview_bg);
			else if (Build.VERSION.SDK_INT >= 16)
				searchPlate.setBackground(drawable);
			else
				searchPlate.setBackgroundDrawable(drawable);
		}
		ImageView searchXIcon = (ImageView) searchView
				.findViewById(R.id.abs__search_close_btn);
		if (searchXIcon != null) {
			drawable = mApp.getDrawable(
					"thm_action_bar_search_field_x_icon", true);
			if (drawable != null)
				searchXIcon.setImageDrawable(drawable);
		}
		
		mSearchMenuItem = menu.add(R.string.action_search);
		drawable = mApp.getDrawable("thm_action_bar_search_icon", false);
		if (drawable == null)
			mSearchMenuItem.setIcon(R.drawable.action_bar_search_icon);
		else {
			mSearchMenuItem.setIcon(drawable);
			// Builds a hint of three spaces plus the search string and puts the icon over the
			// middle space (span 1 to 2), so the icon sits inside the hint text.
			try {
				Drawable searchIcon = mApp.getDrawable(
						"thm_action_bar_search_icon", false);
				SpannableStringBuilder stopHint = new SpannableStringBuilder(
						"   ");
				stopHint.append(getString(R.string.search));
				Float rawTextSize = Float.valueOf(searchText.getTextSize());
				// Icon is 1.25 times the text size on both sides, e.g. a 32 px text size gives a
				// 40 by 40 icon.
				int textSize = (int) (rawTextSize * 1.25);
				searchIcon
						.setBounds(0, 0, (int) (rawTextSize * 1.25), textSize);
				stopHint.setSpan(new ImageSpan(searchIcon), 1, 2,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				searchText.setHint(stopHint);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// COLLAPSE_ACTION_VIEW lets the item expand into the SearchView and collapse back to an
		// icon.
		mSearchMenuItem
				.setActionView(searchView)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		mSearchMenuItem
				.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					public boolean onMenuItemActionExpand(MenuItem item) {
						
						// The action bar is found as the parent of android.R.id.home; the work is
						// posted so it runs after the bar has laid out its views.
						final View view = findViewById(android.R.id.home);
						if (view != null) {
							final ViewGroup actionBarView = (ViewGroup) view.getParent();
							if (actionBarView != null) {
								// Re-theme the action bar's up indicator once the layout has settled
								actionBarView.post( new Runnable() {
									public void run() {
									try {
										// Looks up the up indicator id by name, goes two parents
										// up from it and sets the themed back drawable (or the
										// default icon) on each matching ImageView among that
										// group's child groups; any exception here, such as from a
										// null up view, is only logged.
										int id = getResources().getIdentifier("android:id/up", null, null);
										View upView = actionBarView.findViewById(id);
										ViewParent viewParent = upView.getParent();
										if (viewParent != null)
										{
											viewParent = viewParent.getParent();
											if (viewParent != null && viewParent instanceof ViewGroup)
											{
												ViewGroup viewGroup = (ViewGroup) viewParent;
												final int count = viewGroup.getChildCount();
												for (int i = 0; i < count; i++)
												{
													View childView = viewGroup.getChildAt(i);
													if (childView instanceof ViewGroup)
													{
														ViewGroup homeView = (ViewGroup) childView;
														View upView1 = homeView.findViewById(id);
														if (upView1 != null && upView1 instanceof ImageView)
														{
															Drawable drawable = mApp.getThemeDrawable("thm_actionbar_back_indicator", true);
															if (drawable != null)
																((ImageView)upView1).setImageDrawable(drawable);
															else
																((ImageView)upView1).setImageResource(R.drawable.action_bar_back_icon);
														}
													}
													
												}
											}
									
										}
									} catch (Exception e) {
										DebugConfig.error(
												"SearchMenuItem Expanded",
												"error=" + e.toString());
									}

									}
								});
							}
						}
						
						
						// Returning true lets the expansion go ahead.
						return true;
					}

					public boolean onMenuItemActionCollapse(MenuItem item) {
						
						// searchConfirmItem is created further down in this method but before
						// expandActionView, so it already exists whenever this listener runs.
						searchConfirmItem.setVisible(false);
						
						return true;
					}
				});
		
		// Visible only while the query text is non-empty (see onQueryTextChange); clicking it
		// submits the field's current text as if typed and entered.
		searchConfirmItem = menu.add(getResources().getString(R.string.confirm));
		searchConfirmItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onQueryTextSubmit(searchText.getText().toString());
				return false;
			}
		});
		searchConfirmItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		drawable = mApp.getDrawable("thm_action_bar_search_icon", false);
		if (drawable != null)
			searchConfirmItem.setIcon(drawable);
		else
			searchConfirmItem.setIcon(R.drawable.action_bar_search_icon);
		
		searchConfirmItem.setVisible(false);
		
		// Opens the search field as soon as the screen appears; this must follow the creation of
		// searchConfirmItem, which the collapse listener uses.
		mSearchMenuItem.expandActionView();
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onQueryTextSubmit(String query) {
		startFindFriendsByNameOrId(query);
		// Collapsing after starting the search also hides the confirm item through the collapse
		// listener.
		mSearchMenuItem.collapseActionView();
		return true;
	}

	public boolean onQueryTextChange(String newText) {
		if (newText != null && newText.length() > 0)
			searchConfirmItem.setVisible(true);
		else
			searchConfirmItem.setVisible(false);
		// Returning false leaves the default text-change handling in place.
		return false;
	}

	public boolean onSuggestionSelect(int position) {
		return false;
	}

	public boolean onSuggestionClick(int position) {
		// Returning true consumes suggestion clicks, so choosing a suggestion does nothing here.
		return true;
	}

	public void startFindFriendsByNameOrId(String name) {
		if (this != null && !this.isFinishing()) {
			if (resultFriendList == null) {
				resultFriendList = new ArrayList<Contact>();
			}
			// Without a server login only a network error toast is shown and no task starts.
			if (!mApp.isServerLogined())
				GlobalFunc.showToast(this, R.string.network_error, false);
			else {
				try {
					mProgressDlg.show();
					mProgressDlg.setCancelable(true);
					mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// cancel(true) also interrupts the background thread, and a cancelled
							// AsyncTask skips onPostExecute, so no failure toast follows.
							if (mFindTask != null && !mFindTask.isCancelled())
								mFindTask.cancel(true);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The earlier task is cancelled before the list is cleared so it stops adding rows
				// to the new search's results.
				if (mFindTask != null && !mFindTask.isCancelled())
					mFindTask.cancel(true);
				resultFriendList = new ArrayList<Contact>();
				mFindFriendAdapter.removeAll();
				mFindTask = new FindTask();
				mFindTask.execute(name);
		
			}
		}
	}

	/**
	 * Keeps its own list of the rows shown, filled one contact at a time from FindTask's progress
	 * updates; row ids are just positions.
	 */
	private class FindFriendAdapter extends BaseAdapter {
		List<Contact> mData;

		public FindFriendAdapter(Context context) {
			mData = new ArrayList<Contact>();
		}

		public void addItem(Contact contact) {
			mData.add(contact);
			// Each add refreshes the list, so rows appear while the search is still running.
			notifyDataSetChanged();
		}

		public void removeAll() {
			mData.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData == null ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FindFriendView view;
			// Reuses the recycled row when one is given, otherwise inflates find_friend_view.
			if (convertView != null) {
				view = (FindFriendView) convertView;
			} else {
				view = (FindFriendView) getLayoutInflater().inflate(
						R.layout.find_friend_view, parent, false);
			}
			// Rows are always bound with sub type 0, whatever sub_type FindTask set on the
			// contact.
			int subType = 0;
			Contact contact = null;
			try {
				if (mData != null && mData.size() > 0)
					contact = mData.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}

			view.bind(contact, subType, showDistance(contact.getDistance()));
			return view;
		}
	}

	/**
	 * Rounds a distance in metres up to the next 100 m below 1000 m and to the next km from there:
	 * 250 gives 300m, 999 gives 1000m, 1000 gives 2km and 1500 gives 2km.
	 */
	private String showDistance(double dis) {
		String res = null;
		int iDis = (int) (dis / 100);
		if (iDis < 10) {
			res = Integer.toString((iDis + 1) * 100) + "m";
		} else {
			iDis = (int) (dis / 1000);
			res = Integer.toString(iDis + 1) + "km";
		}
		String within = getResources().getString(R.string.within);
		// The "within" word goes before the distance only when the resource is exactly "Within",
		// otherwise after it, e.g. "Within 300m" or "300m" followed by the localized word.
		if (within.equals("Within"))
			res = within + " " + res;
		else
			res = res + " " + within;
		return res;
	}

	private class FindTask extends AsyncTask<String, Contact, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			ContentResolver resolver = getContentResolver();
			IImConnection conn = mApp.getConnection(mProviderId);
			if (conn != null) {
				try {
					// Plain search first; an exception leaves resultFriendList as it was, so the
					// phone search below also runs when that list is empty.
					resultFriendList = conn.getFindFriendManager().getFindedFriends("Search", params[0], null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (resultFriendList == null || resultFriendList.isEmpty())
				{
					// Fall back to a phone number search; 8-digit numbers get the country code prefixed
					try {
						// For example "12345678" is sent as "976" followed by those digits;
						// queries of any other length go unchanged.
						if (params[0].length() == 8)
							resultFriendList = conn.getFindFriendManager().getFindedFriends("SearchByPhone", "976"+params[0], null, null);
						else
							resultFriendList = conn.getFindFriendManager().getFindedFriends("SearchByPhone", params[0], null, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				List<Contact> foundList = resultFriendList;
				if (foundList != null && !foundList.isEmpty())
				{
					for (int i = 0; i < foundList.size(); i++) {

						Contact contact = foundList.get(i);
						if (contact != null) {
							// Contacts without an address are skipped and never published.
							String address = contact.getAddress().getAddress();
							if (address != null) {
								String new_address = address.replace(
										GlobalConstrants.server_domain, GlobalConstrants.server_domain);
								// Looks up a local contacts row with this username to copy its
								// subscription type, nickname and greeting onto the found contact.
								Cursor cursor = resolver.query(
										Imps.Contacts.CONTENT_URI,
										new String[] { "subscriptionType", "nickname", "type", "subscriptionMessage" },
										"username=?", new String[] { new_address },
										null);
								if (cursor != null && cursor.moveToFirst()) {
									int sub_type = cursor.getInt(0);
									String nickName = cursor.getString(1);
									String greeting = cursor.getString(3);
									contact.sub_type = sub_type;
									if (sub_type == 3)
										contact.setGreeting(greeting);
									contact.setAddress(new XmppAddress(
											new_address));
									if (nickName != null)
										contact.setName(nickName);
									if (greeting != null)
										contact.setGreeting(greeting);
								} else {
									// No local row means the user is not yet a known contact, so
									// sub_type is 0.
									contact.sub_type = 0;
								}
								if (cursor != null) {
									cursor.close();
								}
								// Each contact is published on its own, so onProgressUpdate adds
								// rows one at a time.
								publishProgress(contact);
							}
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mProgressDlg.isShowing())
				mProgressDlg.dismiss();
			// An empty adapter after the task ends means nothing was found or the search failed,
			// so the failure toast is shown.
			if (mFindFriendAdapter.getCount() == 0)
				GlobalFunc.showToast(FriendFindByIdOrNameActivity.this,
						R.string.msg_for_find_friends_failure, false);
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Contact... contact) {
			mFindFriendAdapter.addItem(contact[0]);
			// The first published row closes the progress dialog, so results show while the rest
			// still load.
			if (mProgressDlg.isShowing())
				mProgressDlg.dismiss();
			super.onProgressUpdate(contact);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	private void showMiniProfile(Contact contact) {
		Intent intent = new Intent(this, FriendProfileActivity.class);
		// The contact is handed over through a static field, which must be set before the activity
		// starts.
		FriendProfileActivity.contact = contact;
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// The home (up) button just closes this screen.
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Walks the view tree depth-first, detaching each background drawable's callback and then
	 * removing the children of every group.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Starts from rootView; an exception, such as from a missing rootView, is only
			// printed.
			unbindDrawables(findViewById(R.id.rootView));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
