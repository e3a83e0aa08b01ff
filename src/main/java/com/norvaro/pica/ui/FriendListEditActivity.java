/*
 * Lets the user pick several contacts from a searchable grid and then either hide them or leave
 * their chats, depending on the "call_from" intent extra. A CursorLoader queries the contacts
 * provider, an AsyncTask walks the returned cursor and hands each row to GridAdapter on the UI
 * thread, and the loader is then destroyed. Tapping a grid cell toggles that contact in
 * HorizontalAdapter, whose list is the current selection, and its size drives the labels and
 * visibility of the bottom buttons. A button opens a confirmation dialog, and confirming hides
 * each selected contact or leaves or deletes each selected chat. Search text filters the already
 * loaded grid items by nickname.
 */
package com.norvaro.pica.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.IChatSessionManager;
import com.norvaro.pica.app.im.IContactListManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.event.StudentEventMyGroupInfo;
import com.norvaro.pica.util.LogCleaner;
import com.norvaro.pica.util.datamodel.FriendItem;
import com.norvaro.pica.views.CircularImageView;
import com.norvaro.pica.views.HorizontalListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class FriendListEditActivity extends BaseActivity implements View.OnClickListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener
{
	/**
	 * Fixed id of the one loader this screen uses; initLoader, restartLoader and destroyLoader all
	 * refer to it.
	 */
	private int mLoaderId;
	private LoaderManager mLoaderManager;
	private MyLoaderCallbacks mLoaderCallbacks;
	
	/**
	 * Expected values of the "call_from" extra; they choose the query URI, the sort order, which
	 * bottom button is used and which action confirming runs.
	 */
	public static String CALL_FROM_FRIEND_EDIT = "friend_edit";
	public static String CALL_FROM_CHAT_EDIT = "chat_edit";
	
	GridView mGridView;
	MainProgress mProgressDlg;
	GridAdapter mGridAdapter;
	ShowFriendListAsyncTask mAsyncTask;
	/**
	 * Search text of the last showFriendList call; onCreateLoader builds its nickname LIKE clause
	 * from it, and the grid is reloaded with it after leaving chats.
	 */
	String lastFilterString;
	
	TextView mEmptyView;
	TextView mBtnHideOrBlock;
	View mBtnRemove;
	View mLayoutBottom;
	String mCallFrom;
	
	/**
	 * The order here must match the COLUMN_* indexes below, because the background task reads
	 * username and nickname by index 2 and 3.
	 */
	final String[] CONTACT_PROJECTION = new String[] {
	        "_id", // 0
	        "provider", // 1
	        "username", // 2
	        "nickname", // 3
	        "mode", // 4
	        "statusMessage"
	};
	final int COLUMN_CONTACT_ID 			  	= 0;
	final int COLUMN_CONTACT_PROVIDER 		  	= 1;
	final int COLUMN_CONTACT_USERNAME 		  	= 2;
	final int COLUMN_CONTACT_NICKNAME 		  	= 3;
	final int COLUMN_CONTACT_PRESENCE_STATUS  	= 4;
	final int COLUMN_STATUS               	  	= 5;
	
	/**
	 * ERROR_SELECT_CONTACT and CONFIRM_OUT_ROOM both equal 0 but are compared in different
	 * methods, so they never meet.
	 */
	final int ERROR_SELECT_CONTACT = 0;
	final int CONFIRM_OUT_ROOM = 0;
	final int CONFIRM_HIDE_FRIENDS = 1;
	
	private HorizontalListView mHorizontalListView;
	private HorizontalAdapter mHorizontalAdapter;
	
	TextView mTxtDel;
	
	SearchView searchView;
	MenuItem mSearchMenuItem;
	
	/**
	 * Both stay -1 until read from preferences in onCreate; a connection is created there only
	 * when both are positive.
	 */
	long mProviderId = -1;
	long mAccountId = -1;
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list_edit);
		
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		
		this.setActionBarTitle(r.getString(R.string.edit));
		
		Intent intent = getIntent();
		if(intent != null) {
			// The extra sets the screen's mode; later code compares it against the two CALL_FROM
			// constants.
			mCallFrom = intent.getStringExtra("call_from");
		}
		
		mLayoutBottom = findViewById(R.id.layoutBottom);
		
		mGridView = (GridView) findViewById(R.id.gridView);
		mEmptyView = (TextView)findViewById(R.id.emptyView);
		mGridView.setEmptyView(mEmptyView);
		mEmptyView.setText(r.getString(R.string.friend_list_edit_no_friends));
		
		mHorizontalListView = (HorizontalListView) findViewById(R.id.horizontalListView); 
        mHorizontalAdapter = new HorizontalAdapter(this, 0);
		mHorizontalListView.setAdapter(mHorizontalAdapter);
        // Tapping an avatar in the selection strip deselects it; removeItem matches by userName
        // and refreshes the button counts.
        mHorizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	FriendItem item = mHorizontalAdapter.getItem(position);
            	if(item != null)
            	{
	            	if(mHorizontalAdapter.removeItem(item))
	            	{
	            		mHorizontalAdapter.notifyDataSetChanged();
	            	}
            	}
            }
        });
        // Pauses image loading while the grid scrolls or flings, so avatars load once scrolling
        // stops.
        mGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        
		mProviderId = mPref.getLong("PicaProviderID", -1);
		mAccountId = mPref.getLong("PicaAccountID", -1);
		
		// With no connection for the stored provider yet, one is created from the stored ids; a
		// failure is only printed and the screen still loads from the provider.
		IImConnection conn = mApp.getConnection(mProviderId);
		if (conn == null)
		{
			if(mAccountId > 0 && mProviderId > 0)
			{
				try {
					mApp.createConnection(mProviderId, mAccountId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		mLoaderId = 4567;
		mLoaderManager = this.getSupportLoaderManager();
		
		// mGridAdapter is still null here, so this call creates the adapter and calls initLoader.
		// The empty filter gives nickname LIKE '%%', which matches every non-null nickname.
		showFriendList("");
		
		mBtnHideOrBlock = (TextView) findViewById(R.id.btnHide);
		mBtnHideOrBlock.setOnClickListener(this);
		
		mBtnRemove = findViewById(R.id.btnRemove);
		mBtnRemove.setOnClickListener(this);
		
		mTxtDel = (TextView)findViewById(R.id.txtDel);
		
		// Each mode uses only one bottom button: friend edit hides contacts, chat edit leaves
		// rooms.
		if(mCallFrom.equals(CALL_FROM_FRIEND_EDIT)) {
			mBtnRemove.setVisibility(View.GONE);
		}
		else if(mCallFrom.equals(CALL_FROM_CHAT_EDIT)) {
			mBtnHideOrBlock.setVisibility(View.GONE);
		}
		
		
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		
		// The SearchView is built in code with the action bar's themed context, and its inner
		// views are then found by their abs__ ids so theme colors and drawables can be applied.
		searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        
        AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.abs__search_src_text);
        searchText.setHintTextColor(getResources().getColor(R.color.white));
        
        // A theme color list colors both the text and the hint; without one the text falls back to
        // white and the hint keeps the white set just above.
        ColorStateList colorStateList = mApp.getThemeColorStateList("thm_action_bar_title_font_color", true);
        if(colorStateList != null) {
        	searchText.setTextColor(colorStateList);
        	searchText.setHintTextColor(colorStateList);
		}
		else {
			searchText.setTextColor(getResources().getColor(R.color.white));
		}
        
        View searchPlate = searchView.findViewById(R.id.abs__search_plate);
        if(searchPlate != null) {
			Drawable drawable = mApp.getDrawable("thm_action_bar_search_field_bg", true);
			if(drawable == null) {
				searchPlate.setBackgroundResource(R.drawable.actionbar_searchview_bg);
			}
			else {
			  	// setBackground exists only from API 16; older versions use setBackgroundDrawable.
			  	int currentapiVersion = Build.VERSION.SDK_INT;
			  	if(currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
					searchPlate.setBackground(drawable);
			  	} else {
					searchPlate.setBackgroundDrawable(drawable);
			  	}
			}
		}
        
        ImageView searchXIcon = (ImageView) searchView.findViewById(R.id.abs__search_close_btn);
        if(searchXIcon != null) {
        	Drawable drawable = mApp.getDrawable("thm_action_bar_search_field_x_icon", true);
        	if(drawable != null) {
        		searchXIcon.setImageDrawable(drawable);
        	}
        }
        
        mSearchMenuItem = menu.add(R.string.action_search);
		Drawable drawable = mApp.getDrawable("thm_action_bar_search_icon", false);
		
		if(drawable == null) {
			mSearchMenuItem.setIcon(R.drawable.action_bar_search_icon);
		}
		else {
			mSearchMenuItem.setIcon(drawable);
			
			try {
				Drawable searchIcon = mApp.getDrawable("thm_action_bar_search_icon", false);
				// The hint begins with three spaces, and the span from index 1 to 2 replaces the
				// middle one with the search icon, leaving one space on each side of the icon
				// before the word.
				SpannableStringBuilder stopHint = new SpannableStringBuilder("   ");
				stopHint.append(getString(R.string.search));
				
				// The icon is drawn as a square 1.25 times the text size; for 16px text its bounds
				// become 20 by 20.
				Float rawTextSize = Float.valueOf(searchText.getTextSize());
				int textSize = (int) (rawTextSize * 1.25);
				searchIcon.setBounds(0, 0, (int) (rawTextSize * 1.25), textSize);
				stopHint.setSpan(new ImageSpan(searchIcon), 1, 2,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				searchText.setHint(stopHint);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		// The search view is the item's collapsible action view and is shown in the bar when there
		// is room.
		mSearchMenuItem.setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		// On expand, the themed up arrow is set in a posted Runnable, so it runs after the action
		// bar has been laid out. Returning true lets the expand go ahead.
		mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				final View v = findViewById(android.R.id.home);

				if (v == null) {
					return true;
				}

				final ViewGroup actionBarView = (ViewGroup) v.getParent();

				if (actionBarView == null) {
					return true;
				}

				actionBarView.post(new Runnable() {
					

					@Override
					public void run() {
						try {
							// Finds the platform's up view by resource name at runtime, climbs two
							// parents from it, and searches each child group for an up ImageView
							// to give it the themed back indicator or the default icon. Any
							// exception, including one from a missing up view, is only logged.
							int upId = getResources().getIdentifier("android:id/up", null, null);
							View up = actionBarView.findViewById(upId);
														
							ViewParent home = up.getParent();
							
							if(home == null) {
								return;
							}
							
							home = home.getParent();
							
							if(home == null) {
								return;
							}
							
							
							if(home instanceof ViewGroup) {								
								ViewGroup vgHome = (ViewGroup) home;
								
								int count = vgHome.getChildCount();
								
								for(int i=0; i< count; i++) {
									
									View child = vgHome.getChildAt(i);
									
									if(child instanceof ViewGroup) {
										ViewGroup vgChild = (ViewGroup) child;
										
										View upChild = vgChild.findViewById(upId);
										
										if(upChild == null) {
											
										}
										else if(upChild instanceof ImageView) {
											ImageView viewUpChild = (ImageView) upChild;
											Drawable drawable = mApp.getThemeDrawable("thm_actionbar_back_indicator", true);
											if(drawable != null) {
												viewUpChild.setImageDrawable(drawable);
											}
											else {
												viewUpChild.setImageResource(R.drawable.action_bar_back_icon);  
											}
										}
									}
								}
							}														
						} catch (Exception e) {
							DebugConfig.error("SearchMenuItem Expanded", "error=" + e.toString());
						}
					}
				});

				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				// Returning true lets the collapse go ahead.
				return true;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onQueryTextSubmit(final String query) {
		// Submitting does nothing more, because filtering already happens on every text change.
		return true;
	}
	
	@Override
	public boolean onQueryTextChange(final String newText)
	{
		// Filters the loaded grid items in memory by nickname without rerunning the loader query.
		// Returning false leaves any default handling to the SearchView.
		mGridAdapter.getFilter().filter(newText);
		return false;
	}
	
	@Override
	public boolean onSuggestionSelect(final int position) {
		return false;
	}

	@Override
	public boolean onSuggestionClick(final int position) {
		return true;
	}
	
	/**
	 * On the first call this creates the grid adapter and callbacks and starts the loader. Later
	 * calls restart the same loader id so that onCreateLoader builds a new query. Because
	 * onPostExecute destroys the loader, each restart creates a fresh one.
	 */
	public void showFriendList(String filterString)
	{
		lastFilterString = filterString;
		
		if(mGridAdapter == null) {
			mGridAdapter = new GridAdapter(this);
			mGridView.setAdapter(mGridAdapter);
			mLoaderCallbacks = new MyLoaderCallbacks();
			mLoaderManager.initLoader(mLoaderId, null, mLoaderCallbacks);
		}
		else {
			mLoaderManager.restartLoader(mLoaderId, null, mLoaderCallbacks);
		}
	}
	
	/**
	 * Runs on the UI thread after confirmation. For each selected item it finds the contact's
	 * provider by username, gets that connection and asks its contact list manager to hide the
	 * contact; a result of 0 removes the item from the grid. Empty usernames, usernames without
	 * "@", and contacts with no provider row are skipped. A missing connection shows a service
	 * error and stops the loop, and any exception also ends it.
	 */
	public void hideFriends() {
		try{
			
			List<FriendItem> mSelectedList = mHorizontalAdapter.getAllItem();
			for(int i=0;i<mSelectedList.size();i++)
			{
				FriendItem item = mSelectedList.get(i);
				String address = item.userName;
				
				if(address == null)
					continue;
				
				if(address.equals(""))
					continue;
				
				if(!address.contains("@"))
				{
					continue;
				}
				
				long providerId = -1;
				// Only the first matching row's provider is used. When no row matches, providerId
				// stays -1 and the check below skips the item.
				Cursor cursor = cr.query(
						Imps.Contacts.CONTENT_URI
						, new String[]{"provider"}
						, "username=?"
						, new String[]{address}
						, null);
				
				if(cursor != null)
				{
					if(cursor.moveToFirst())
					{
						providerId = cursor.getLong(0);
					}
				}
				
				if(cursor != null)
				{
					cursor.close();
					cursor = null;
				}
				
				if(providerId < 1)
					continue;
				
				IImConnection conn = mApp.getConnection(providerId);
				if (conn == null) {
					GlobalFunc.showToast(this, R.string.service_error, false);
					break;
				}
				IContactListManager manager = conn.getContactListManager();
				
				// Starting at -1 makes a null manager count as a failure, so the error toast is
				// shown.
				int res = -1;
				
				if(manager != null)
					res = manager.hideContact(address);
				
				if(res != 0)
				{
					GlobalFunc.showToast(this, R.string.error, false);
				}
				else
				{
					// Removes the item from both the visible list and the unfiltered list of the
					// grid.
					mGridAdapter.removeItem(item);
				}
			}
			
			
		}catch(Exception e){
			LogCleaner.error("GB.ImApp", "remote error",e);
		}
		
		// Runs even after an exception, so the selection and both buttons are always reset before
		// the reload broadcast goes out.
		mHorizontalAdapter.removeAll();
		// Receivers registered for this action can reload their own friend lists.
		Intent intent = new Intent("com.norvaro.pica.FRIEND_LIST_RELOAD");
		sendBroadcast(intent);
	}
	
	/**
	 * Shows a two-button confirmation for the given action, or the select-contact error when
	 * nothing is selected. The captured list is HorizontalAdapter's live selection list, so OK
	 * acts on whatever is selected when it is tapped.
	 */
	void showConfirmDialog(final int Res) {
		if(this == null) return;
		if(isFinishing()) return;
		
		final List<FriendItem> list = mHorizontalAdapter.getAllItem();
		if(list == null || list.isEmpty()) {
			showErrorDialog(ERROR_SELECT_CONTACT);
			return;
		}
		
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.confirm_dialog);
		// A fully transparent window background lets the layout's own shape show.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		CircularImageView profileImg = (CircularImageView)dlg.findViewById(R.id.profileImg);
		profileImg.setBorderWidth(5);
		profileImg.setBorderColor(getResources().getColor(R.color.white));
		
		TextView title = (TextView)dlg.findViewById(R.id.msgtitle);
		title.setText(R.string.alert);
		
		TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
		
		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
		Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
		dlg_btn_cancel.setVisibility(View.VISIBLE);
		
		dlg_btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// For any other Res value the text stays empty and OK only closes the dialog.
		String contentStr = "";
		title.setText(R.string.confirm);
		
		if(Res == CONFIRM_OUT_ROOM) {
			contentStr = r.getString(R.string.confirm_out_rooms);
		}
		else if(Res == CONFIRM_HIDE_FRIENDS) {
			contentStr = r.getString(R.string.confirm_hide_contacts_selected);
		}
		
		dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(Res == CONFIRM_OUT_ROOM) {
					// Leaves or deletes each selected chat, then reloads the grid with the last
					// filter and clears the selection.
					for(int i=0; i<list.size(); i++) {
						FriendItem item = list.get(i);
						outRoom(item);
					}
					//show friend list again
					showFriendList(lastFilterString);
					mHorizontalAdapter.removeAll();
				}
				else if(Res == CONFIRM_HIDE_FRIENDS) {
					hideFriends();
				}
				
				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		content.setText(contentStr);
		// Touches outside the dialog do not close it; only the buttons dismiss it, or back.
		dlg.setCanceledOnTouchOutside(false);
		try {
			dlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the chat contact by username. If its connection has a chat session manager and
	 * there is no open session for that address, the stored chat and its messages are deleted by
	 * contact id. If a session exists, it is left unless its name starts with the user's student
	 * group room prefix, in which case a toast is shown instead. With no connection or manager
	 * nothing happens, and exceptions from the remote calls are swallowed.
	 */
	private void outRoom(FriendItem item) {
		Cursor cursor = cr.query(Imps.Contacts.CONTENT_URI_CHAT_CONTACTS, CONTACT_PROJECTION, 
				"username=?"
                , new String[]{item.userName}
                , null);
		
		if (cursor != null) {
    		// Only the first matching row is read, and the cursor is closed on both branches
    		// before any remote call.
    		if(cursor.moveToNext()) {
	    		long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
	    		
	    		String address = cursor.getString(cursor.getColumnIndexOrThrow("username"));
	            long providerId = cursor.getLong(cursor.getColumnIndexOrThrow("provider"));
	            cursor.close();
	            cursor = null;
	            
	            IImConnection conn = mApp.getConnection(providerId);
    	    	if(conn != null) {
    	    		IChatSessionManager sessionMgr = null;
    	    		try {
    	    			sessionMgr = conn.getChatSessionManager();
    	    		}
    	    		catch(Exception ce){
    	    			
    	    		}
    	    		
    	    		if(sessionMgr != null) {
	    	    		IChatSession session = null;
	    	    		
	    	    		try {
	    	    			session = sessionMgr.getChatSession(address);
	    	    		}
	    	    		catch(Exception se){}
	    	    		
	    	            if(session == null) {
	    	            	// 채팅 히스토리 삭제
	    	            	deleteChat(contactId);
	    	            }
	    	            else {
		    	            try {
			    	            StudentEventMyGroupInfo myGroupInfo = new StudentEventMyGroupInfo(this);
			    		        // Built as "student_group(" + group name + "-" + group id + ")";
			    		        // for name A and id 7 this gives "student_group(A-7)", and any
			    		        // session whose name starts with it is kept.
			    		        String roomAddress = "student_group("+myGroupInfo.myGroupName+"-"+myGroupInfo.myGroupID+")";
			    		        
			    		        if(!session.getName().startsWith(roomAddress)) {
			    		    		session.leave();
			    		        }
			    		        else {
			    		        	GlobalFunc.showToast(getApplicationContext(), R.string.msg_leave_se_groupchatroom, false);
			    		        }
		    	            }
	    	            	catch(Exception se){}
	    	    		}
    	    		}
    	    	}
    		}
    		else {
	    		cursor.close();
	    		cursor = null;
    		}
    	}
	}
	
	/**
	 * Appends the same contact id to both the Chats and the Messages URIs, then deletes the chat
	 * row and its message rows.
	 */
	private void deleteChat(long contactId) {
		DebugConfig.info("deleteChat", "contactId:"+contactId);
		
		Uri contactUri = ContentUris.withAppendedId(Imps.Chats.CONTENT_URI,contactId);
		Uri messageUri = ContentUris.withAppendedId(Imps.Messages.CONTENT_URI,contactId);
		cr.delete(contactUri, null, null);
		cr.delete(messageUri, null, null);
	}
	
	/**
	 * One-button alert; only ERROR_SELECT_CONTACT sets a message, and any other code leaves the
	 * content as laid out.
	 */
	private void showErrorDialog(final int res) {
		if(this == null) return;
		if(isFinishing()) return;
		
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.msgdialog);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		TextView title = (TextView)dlg.findViewById(R.id.msgtitle);
		title.setText(R.string.alert);
		
		TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
		if(res == ERROR_SELECT_CONTACT) {
			content.setText(R.string.select_contact);
		}
		
		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
		dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		dlg.setCanceledOnTouchOutside(false);
		try {
			dlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Each button acts only in its own mode, although onCreate already hides the other one.
		switch (v.getId()) {
		case R.id.btnHide:{
			if(mCallFrom.equals(CALL_FROM_FRIEND_EDIT)) { 
				showConfirmDialog(CONFIRM_HIDE_FRIENDS);
			}
			break;
		}
		case R.id.btnRemove: {
			if(mCallFrom.equals(CALL_FROM_CHAT_EDIT)) {
				showConfirmDialog(CONFIRM_OUT_ROOM);
			}
			break;
		}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		final int id = item.getItemId();
		switch (id) {
		// The home/up button closes the screen, and the item is still passed on to super
		// afterwards.
		case android.R.id.home : {
			finish();
			break;
		}
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Walks the view tree depth first, detaching each background drawable's callback and emptying
	 * each ViewGroup after its children are done. AdapterViews are not emptied because AdapterView
	 * throws UnsupportedOperationException from removeAllViews.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        if(!(view instanceof AdapterView)) {
	        	((ViewGroup) view).removeAllViews();
	        }
	    }
	}

	 
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    // After super.onDestroy, the tree under rootView is unbound, and a running list task is
	    // cancelled so it stops adding rows.
	    try {
		    View v = findViewById(R.id.rootView);
		    unbindDrawables(v);
	    }
	    catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
	    if(mAsyncTask != null && !mAsyncTask.isCancelled()) {
	    	mAsyncTask.cancel(true);
	    }
	}
		
	/**
	 * Holds the current selection in its own list, newest first, and keeps the bottom controls in
	 * step with its size. getCount, getItem and getItemId are overridden to read m_items, so the
	 * items live only there.
	 */
	public class HorizontalAdapter extends ArrayAdapter<FriendItem>
    {
        private List<FriendItem> m_items = new ArrayList<FriendItem>();
        
        public HorizontalAdapter(Context _context, int itemHorMargin)
        {
            super(_context,0);
        }
        
        public void addItem(FriendItem item)
        {
        	// Inserting at index 0 puts the newest selection at the front of the strip.
        	m_items.add(0,item);
            this.notifyDataSetChanged();
            
            // mHorizontalAdapter is this same instance, so count is the new selection size; a
            // third pick, for example, sets the hide label to the hide string followed by "(3)".
            int count = mHorizontalAdapter.getCount();
            if(count>0)
            {
            	if(mCallFrom.equals(CALL_FROM_FRIEND_EDIT)) {
		            mBtnHideOrBlock.setVisibility(View.VISIBLE);
		            mBtnHideOrBlock.setText(r.getString(R.string.hide) + "(" +String.valueOf(count)+")");
            	}
            	else if(mCallFrom.equals(CALL_FROM_CHAT_EDIT)) {
		            mBtnRemove.setVisibility(View.VISIBLE);
		            mTxtDel.setText("(" +String.valueOf(count)+")");
            	}
            	
            	// The bottom bar appears with the first selection and is hidden again in
            	// removeItem once the list empties.
            	if(mLayoutBottom.getVisibility() == View.GONE)
            	{
            		mLayoutBottom.setVisibility(View.VISIBLE);
            	}
            }
            else
            {
            	if(mCallFrom.equals(CALL_FROM_FRIEND_EDIT)) {
            		mBtnHideOrBlock.setVisibility(View.GONE);
            	}
            	else if(mCallFrom.equals(CALL_FROM_CHAT_EDIT)) {
            		mBtnRemove.setVisibility(View.GONE);
            	}
            }
        }
        
        /**
         * Selection is matched on userName text rather than object identity, so the same contact
         * loaded again as a new FriendItem still counts as selected.
         */
        public boolean containsItem(FriendItem _item)
        {
        	boolean res = false;
        	for(int i=0;i<m_items.size();i++)
        	{
        		FriendItem item = m_items.get(i);
        		if(item.userName.equals(_item.userName))
        		{
        			res = true;
        			break;
        		}
        	}
        	
          	return res;
        }
        
        /**
         * Removes only the first item whose userName matches, then refreshes the counts; two
         * selected with one removed shows "(1)". Returns false when nothing matches.
         */
        public boolean removeItem(FriendItem _item)
        {
        	boolean res = false;
        	for(int i=0;i<m_items.size();i++)
        	{
        		FriendItem item = m_items.get(i);
        		if(item.userName.equals(_item.userName))
        		{
                    m_items.remove(i);
                    this.notifyDataSetChanged();
                    
                    int count = mHorizontalAdapter.getCount();
                    if(count>0)
                    {
                    	if(mCallFrom.equals(CALL_FROM_FRIEND_EDIT)) {
    		            	mBtnHideOrBlock.setVisibility(View.VISIBLE);
    		            	mBtnHideOrBlock.setText(r.getString(R.string.hide) + "(" +String.valueOf(count)+")");
                    	}
                    	else if(mCallFrom.equals(CALL_FROM_CHAT_EDIT)) {
    		            	mBtnRemove.setVisibility(View.VISIBLE);
    		            	mTxtDel.setText("(" +String.valueOf(count)+")");
                    	}
                    }
                    else
                    {
                    	if(mCallFrom.equals(CALL_FROM_FRIEND_EDIT)) {
	                    	mBtnHideOrBlock.setVisibility(View.GONE);
                    	}
                    	else if(mCallFrom.equals(CALL_FROM_CHAT_EDIT)) {
	                    	mBtnRemove.setVisibility(View.GONE);
                    	}
                    }
                    
                    if(m_items.size() == 0 && mLayoutBottom.getVisibility() == View.VISIBLE)
                    {
                    	mLayoutBottom.setVisibility(View.GONE);
                    }
                    
                    res = true;
                    break;
        		}
        	}
        	
        	return res;
        }
            
        /**
         * Clears the selection and hides both buttons; the bottom layout's visibility is left
         * unchanged.
         */
        public void removeAll()
        {
        	m_items.clear();

        	mBtnHideOrBlock.setVisibility(View.GONE);
        	mBtnRemove.setVisibility(View.GONE);
            
            this.notifyDataSetChanged();
        }
        
        public List<FriendItem> getAllItem()
        {
        	return m_items;
        }
        
        @Override
        public int getCount()
        {
            return m_items!=null ? m_items.size() : 0;
        }
        
        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }
        
        @Override
        public FriendItem getItem(int position)
        {
            return m_items!=null? m_items.get(position):null;
        }
        
        @Override
        public long getItemId(int position)
        {
            return  m_items!=null? m_items.get(position).hashCode():0;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            
            if(convertView == null)
            {
            	convertView = LayoutInflater.from(getContext()).inflate(R.layout.friend_list_edit_horizontal_list_item, null);
            	viewHolder = new ViewHolder();
            	
            	viewHolder.mImgProfile = (CircularImageView) convertView.findViewById(R.id.imgProfile);
            	
            	convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            FriendItem item = m_items.get(position);
            
            String address = item.userName;
            
            // The username is passed to the image loader as the image URI, along with the app's
            // avatar display options.
            ImageLoader.getInstance().displayImage(address, viewHolder.mImgProfile, mApp.avatar_imageloader_options);
            viewHolder.mImgProfile.setBorderWidth(1);
            viewHolder.mImgProfile.setBorderColor(r.getColor(R.color.profile_border_color));
            
            return convertView;
        }
        
        class ViewHolder {
        	CircularImageView mImgProfile;
        }
    }
	
	class MyLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
		CursorLoader loader = null;
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// uri stays null when mCallFrom matches neither constant.
			Uri uri = null;
			StringBuilder buf = new StringBuilder();
			if(mCallFrom.equals(CALL_FROM_FRIEND_EDIT)) {
				uri = Imps.Contacts.CONTENT_URI;
			}
			else if(mCallFrom.equals(CALL_FROM_CHAT_EDIT)) {
				uri = Imps.Contacts.CONTENT_URI_CHAT_CONTACTS;
			}
			
			// appendValueToSql quotes and escapes the value, so filter ki becomes nickname LIKE
			// '%ki%'. The trim clause is used only when the filter is null.
			if (lastFilterString != null) {
				buf.append("nickname");
		        buf.append(" LIKE ");
		        DatabaseUtils.appendValueToSql(buf, "%" + lastFilterString + "%");
		    } else {
		    	buf.append(" trim(nickname) != '' ");
		    }
			
			// Friend edit also limits rows to fixed type and subscriptionType values; the clause
			// starts with a space, so it joins either branch above.
			if(mCallFrom.equals(CALL_FROM_FRIEND_EDIT)) { 
				buf.append(" And type=0 And subscriptionType=4");
			}
			
			// Friend edit sorts by nickname ignoring case; chat edit puts the newest last message
			// first, then sorts by nickname.
			loader = new CursorLoader(FriendListEditActivity.this, 
					uri, 
					CONTACT_PROJECTION,
					buf == null ? null : buf.toString(), null,
					mCallFrom.equals(CALL_FROM_FRIEND_EDIT) ? "nickname COLLATE NOCASE" : "last_message_date DESC,nickname COLLATE UNICODE ASC");
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
			// A new cursor replaces any running task: that task is cancelled, the grid is cleared,
			// and a new task walks the new cursor.
			if(mAsyncTask != null && !mAsyncTask.isCancelled())
	    	{
				mAsyncTask.cancel(true);
	    	}
			mGridAdapter.removeAll();
			mAsyncTask = new ShowFriendListAsyncTask();
			mAsyncTask.execute(newCursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	}
	
	/**
	 * On a worker thread, reads username and nickname from each row and passes each item through
	 * publishProgress, so the grid grows row by row on the UI thread.
	 */
	private class ShowFriendListAsyncTask extends AsyncTask<Cursor, FriendItem, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Cursor... params) {
			Cursor cursor = params[0];
			try
			{
				if (null != cursor) {
					// isClosed is checked at every step because the cursor belongs to the loader
					// and can be closed while the task is still running.
					while (!cursor.isClosed() && cursor.moveToNext())
					{
						FriendItem item = new FriendItem();
				        item.userName = cursor.getString(COLUMN_CONTACT_USERNAME);
				        item.nickName = cursor.getString(COLUMN_CONTACT_NICKNAME);
				        
			        	publishProgress(item);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The loader is destroyed once all rows are read, so later data changes do not refresh
			// the grid; showFriendList's restartLoader then starts a new one.
			if(mLoaderManager != null) {
				mLoaderManager.destroyLoader(mLoaderId);
			}
		}
		
		@Override
		protected void onProgressUpdate(FriendItem... item) {
			// Items published before a cancel can still arrive; dropping them keeps rows from an
			// old cursor out of the cleared grid.
			if (isCancelled()) return;
			
			mGridAdapter.addItem(item[0]);
			
			super.onProgressUpdate(item);
		}
	}
	
	/**
	 * m_items is the list the grid shows; mData is the unfiltered set of loaded rows. The add and
	 * remove methods are synchronized with the filter's copy step, which runs on the Filter's
	 * worker thread.
	 */
	public class GridAdapter extends ArrayAdapter<FriendItem> implements Filterable {
		private List<FriendItem> mData = new ArrayList<FriendItem>(); 
		private List<FriendItem> m_items = new ArrayList<FriendItem>();
		
		public GridAdapter(Activity context)
        {
            super(context, 0);
        }
		
		public synchronized void addItem(FriendItem item) {
			m_items.add(item);
			// When both fields point to the same list, adding only once avoids a duplicate entry.
			if (mData != m_items) mData.add(item);
		    this.notifyDataSetChanged();
		}
		
		public synchronized void removeItem(FriendItem item) {
			// List.remove matches using FriendItem's equals, in both lists.
			m_items.remove(item);
			if (mData != m_items) mData.remove(item);
	        this.notifyDataSetChanged();
		}
		
		public synchronized void removeAll() {
			m_items.clear();
			mData.clear();
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return m_items!=null ? m_items.size() : 0;
		}
		
		
		
		@Override
		public boolean isEnabled(int position)
		{
		    return false;
		}
		
		@Override
		public FriendItem getItem(int position)
		{
			return m_items!=null? m_items.get(position):null;
		}
		
		@Override
		public long getItemId(int position)
		{
			return  m_items!=null? m_items.get(position).hashCode():0;
		}
		
		
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
		                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.friend_list_grid_item, null, true);
				viewHolder = new ViewHolder();
				
				viewHolder.mImgProfile = (CircularImageView) convertView.findViewById(R.id.imgProfile);
				viewHolder.mTxtNickName = (TextView) convertView.findViewById(R.id.txtNickName);
				viewHolder.mImgCheck = (ImageView) convertView.findViewById(R.id.imgCheck);
				viewHolder.mItemLayout = convertView.findViewById(R.id.itemLayout);
				
				mApp.setMyTypeFace(viewHolder.mTxtNickName);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
		    }
			
			final FriendItem item = m_items.get(position);
			String name = item.nickName;
			String address = item.userName;
			
			// A null or empty nickname is shown as a fixed placeholder name.
			if(name != null) {
				if(name.equals("")) {
					viewHolder.mTxtNickName.setText("U Chat User");
				}
				else {
					viewHolder.mTxtNickName.setText(name);
				}
			}
			else {
				viewHolder.mTxtNickName.setText("U Chat User");
			}
			
			ImageLoader.getInstance().displayImage(address, viewHolder.mImgProfile, mApp.avatar_imageloader_options);
			
			// The listener is set on every bind because a recycled view now shows a different
			// item. A tap toggles the item in the selection, then redraws so the check icon
			// follows.
			viewHolder.mItemLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(mHorizontalAdapter.containsItem(item))
					{
						mHorizontalAdapter.removeItem(item);
					}
					else
					{
						mHorizontalAdapter.addItem(item);
					}
					
					notifyDataSetChanged();
				}				
			});
			
			viewHolder.mImgProfile.setBorderWidth(1);
			viewHolder.mImgProfile.setBorderColor(r.getColor(R.color.profile_border_color));
			
			// The check icon is set from the selection, matched by userName, each time a cell is
			// bound.
			if(mHorizontalAdapter.containsItem(item))
			{
				viewHolder.mImgCheck.setBackgroundResource(R.drawable.general_check_icon);
			}
			else
			{
				viewHolder.mImgCheck.setBackgroundResource(R.drawable.general_uncheck_icon);
			}
			
			return convertView;
		}
		
		class ViewHolder {
			CircularImageView mImgProfile;
			TextView mTxtNickName;
			ImageView mImgCheck;
			View mItemLayout;
		}
		
		@Override
		public Filter getFilter() {
			// A new Filter is built on each call; performFiltering runs on a worker thread and
			// publishResults on the UI thread.
			Filter filter = new Filter() {
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults oReturn = new FilterResults();
					// mData holds every loaded row and serves as the unfiltered source. While it
					// is empty it is pointed at m_items, and adds then go into that shared list
					// once. The loop below reads a copy taken under the adapter lock.
					List<FriendItem> source;
					synchronized (GridAdapter.this) {
						if ((mData.size()==0)) 
							mData = m_items;
						source = new ArrayList<FriendItem>(mData);
					}
					
					if (constraint != null && constraint.length() != 0) {
						ArrayList<FriendItem> results = new ArrayList<FriendItem>();
						if (mData != null && mData.size() > 0)
						{
							for (FriendItem item : source){
								// Case-insensitive substring match on nickname; for example, "Ki"
								// matches "Nikita".
								if (item.nickName.toLowerCase().contains(constraint.toString().toLowerCase())) {
									results.add(item);
								}
							}
						}
						
						oReturn.values = results;
					} else {
						// An empty constraint returns the mData list itself, not a copy.
						oReturn.count = mData.size();
						oReturn.values = mData;
					}
					return oReturn;
				}
 
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// After a non-empty filter, m_items is the fresh results list and no longer
					// mData. A later removeAll, removeItem or addItem changes both lists. An
					// empty constraint restores mData itself.
					m_items =  (ArrayList<FriendItem>) results.values;
					notifyDataSetChanged();
				}
			};
			return filter;
		}
	}
}
