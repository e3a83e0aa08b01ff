/*
 * Lets the user pick contacts and invite them to a student event group, or invite someone by phone
 * number over SMS. onCreate reads the intent extras and stored provider/account ids, and makes
 * sure a connection exists. It then starts a cursor loader whose rows fill GridAdapter. Tapping a
 * grid cell adds or removes a FriendItem in HorizontalAdapter, which also shows or hides the
 * confirm button and counter. Confirm goes through showGroupChatDialog, which turns the selection
 * into a comma-joined username list for doInvite; doInvite sends the invite command in the
 * background and ends in a success dialog or doFinish. The phone path runs
 * startFindFriendsByPhone, then FindTask, then startSms plus doInvite without an alert; the search
 * view filters the grid by nickname.
 */
package com.norvaro.pica.ui.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;
import com.actionbarsherlock.widget.SearchView.OnSuggestionListener;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.IChatSessionManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.Contact;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.util.datamodel.FriendItem;
import com.norvaro.pica.util.datamodel.StudentEventGroupAdminItem;
import com.norvaro.pica.views.CircularImageView;
import com.norvaro.pica.views.HorizontalListView;
import com.norvaro.pica.views.MessageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Default-locale lint is suppressed because the nickname filter lowercases text with the device
 * locale.
 */
@SuppressLint("DefaultLocale")
public class StudentEventInviteActivity extends BaseActivity implements OnClickListener, OnQueryTextListener, OnSuggestionListener{
	/**
	 * Tab buttons for the friend grid and the invite-via panel, plus the phone-number field and
	 * its send button.
	 */
	TextView btnFriends, btnInviteVia, btnSendSMS;
	View mGridViewVia;
	EditText editUserName;
	/**
	 * Values compared against the "call_from" extra: CALL_FROM_FILE_SHARE changes the title, and
	 * file share or the "one_chat" literal switch the grid to single selection.
	 */
	public static String CALL_FROM_GROUP_CHAT = "group_chat";
	public static String CALL_FROM_GROUP_CHAT_INVITE = "group_chat_invite";
	public static String CALL_FROM_ONE_CHAT = "one_chat";
	public static String CALL_FROM_FILE_SHARE = "file_share";
	
	private Activity mActivity;
	/**
	 * Set to 4567 in onCreate; the same id must be used for initLoader, restartLoader and
	 * destroyLoader so they act on one loader.
	 */
	private int mLoaderId;
    private LoaderManager mLoaderManager;
	GridView mGridView; 
	GridAdapter mGridAdapter;
	SearchView searchView;
	TextView mTxtConfirm, mEmptyView;
	View mBtnConfirm;
	View mLayoutBottom;
	MenuItem mSearchMenuItem;
	private MyLoaderCallbacks mLoaderCallbacks;	
	
	ShowFriendListAsyncTask mAsyncTask;
	
	/** horizontal list view */
    private HorizontalListView mHorizontalListView;
    private HorizontalAdapter mHorizontalAdapter;
    
    /**
     * Written by showFriendList and read in onCreateLoader; a non-null value becomes a nickname
     * LIKE clause, null falls back to requiring a non-blank nickname.
     */
    String lastFilterString;
    
    /**
     * Column order here fixes the COLUMN_CONTACT_* indexes below; reordering one without the other
     * reads the wrong columns.
     */
    final String[] CONTACT_PROJECTION = {
            "_id",          // 0
            "provider",     // 1
            "username",     // 2
            "nickname",     // 3
            "mode",         // 4 
    		"statusMessage" //5
    };
    final int COLUMN_CONTACT_ID = 0;
    final int COLUMN_CONTACT_PROVIDER = 1;
    final int COLUMN_CONTACT_USERNAME = 2;
    final int COLUMN_CONTACT_NICKNAME = 3;
    final int COLUMN_CONTACT_PRESENCE_STATUS = 4;
    final int COLUMN_STATUS = 5;
    
    /** Dialog ID */
    final int CONFIRM_GROUP_CHAT_DELETE = 0;
    
    /** ErrorDialog ID */
    final int ERROR_SELECT_CONTACT = 0;
    /**
     * Codes passed to showErrorDialog to choose its text; SUCCESS_INVITE is the one whose OK
     * button also calls doFinish.
     */
    final int SUCCESS_INVITE = 1;
    final int ERROR_INVALID_PHONE_NUMBER = 2;
    
    /**
     * -1 until onCreate loads the stored ids; a connection is only created when both loaded values
     * are positive.
     */
    long mProviderId = -1L;
    long mAccountId = -1L;
    
    /**
     * Supplies myGroupID, sent as the groupid parameter of the invite command in doInvite.
     */
    StudentEventMyGroupInfo myGroupInfo;
    
    String mCallFrom = "";
    
    /**
     * Usernames already in the group, taken from the "member_list" extra; each one becomes an
     * exclusion in the contact query, and null means no exclusions.
     */
    String[] mMemberList = null;
    
    MainProgress mProgressDlg;
    
    private String share_file_path = null;
    private String share_file_type = null;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Created before the layout so doInvite can later read the group id from it.
    	myGroupInfo = new StudentEventMyGroupInfo(this);
        
    	mActivity = this;
    	// The theme is applied before setContentView so the inflated layout picks it up.
    	setTheme(R.style.SBT_App_Theme);
    	setContentView(R.layout.studentevent_invite);
    	
        // actionbar and r are inherited from BaseActivity.
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
    	setActionBarTitle(r.getString(R.string.invite_member));
    	
    	mGridView = (GridView) findViewById(R.id.gridView);
    	mGridViewVia = findViewById(R.id.gridViewVia);
    	mEmptyView = (TextView) findViewById(R.id.emptyView);
    	// The grid shows mEmptyView whenever the adapter count is zero, such as before the loader
    	// delivers or when every contact is filtered out.
    	mGridView.setEmptyView(mEmptyView);
        mEmptyView.setText(r.getString(R.string.friend_list_edit_no_friends));
    	btnFriends = (TextView) findViewById(R.id.btnFriends);
    	btnInviteVia = (TextView) findViewById(R.id.btnInviteVia);
    	btnSendSMS = (TextView) findViewById(R.id.btnSendSMS);
    	editUserName = (EditText) findViewById(R.id.editUserName);
    	// The two tab listeners mirror each other: each swaps the highlight colours and makes
    	// exactly one of the grid and the invite-via panel visible.
    	btnFriends.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnFriends.setBackgroundColor(mActivity.getResources().getColor(R.color.actionbar_color));
				btnInviteVia.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
				
				btnFriends.setTextColor(mActivity.getResources().getColor(R.color.white));
				btnInviteVia.setTextColor(mActivity.getResources().getColor(R.color.actionbar_color));
				
				mGridView.setVisibility(View.VISIBLE);
			    mGridViewVia.setVisibility(View.GONE);
			}
		});
    	
    	btnInviteVia.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnFriends.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
				btnInviteVia.setBackgroundColor(mActivity.getResources().getColor(R.color.actionbar_color));
				btnFriends.setTextColor(mActivity.getResources().getColor(R.color.actionbar_color));
				btnInviteVia.setTextColor(mActivity.getResources().getColor(R.color.white));
				
				mGridView.setVisibility(View.GONE);
			    mGridViewVia.setVisibility(View.VISIBLE);
			}
		});
    	
    	btnSendSMS.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String user_name = editUserName.getText().toString();
				
				// Fewer than 8 characters is rejected; exactly 8 gets "976" prepended, so
				// "99112233" becomes "97699112233" (11 characters); longer input is used as typed.
				if (user_name.length() < 8)
					showErrorDialog(ERROR_INVALID_PHONE_NUMBER);
				else {
					if (user_name.length() == 8)
						user_name = "976" + user_name;
					startFindFriendsByPhone(user_name);
				}
			}
		});
    	
    	/** horizontal list view for selected contacts */
        mHorizontalListView = (HorizontalListView) findViewById(R.id.horizontalListView);
        mHorizontalAdapter = new HorizontalAdapter(StudentEventInviteActivity.this, 0);
        mHorizontalListView.setAdapter(mHorizontalAdapter);
        // Tapping an avatar in the selection strip deselects it; removeItem returns true only when
        // a matching userName was found, and it has already updated the counter.
        mHorizontalListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendItem item = mHorizontalAdapter.getItem(position);
                if (item != null) {
                    if(mHorizontalAdapter.removeItem(item))
                        mHorizontalAdapter.notifyDataSetChanged();
                }
            }
        });
        
        Intent intent = getIntent();
        // A missing extra yields null, so mCallFrom can end up null; later checks guard against
        // that.
        if(intent !=null){
        	mCallFrom = intent.getStringExtra("call_from");
        	mMemberList = intent.getStringArrayExtra("member_list");
        	share_file_path = intent.getStringExtra("share_file_path");
        	share_file_type = intent.getStringExtra("share_file_type");
        }
        
        if (mCallFrom != null && mCallFrom.equals(CALL_FROM_FILE_SHARE))
        	setActionBarTitle(r.getString(R.string.share_with));
        
        // Stored ids default to -1 when never saved.
        mProviderId  = mPref.getLong("PicaProviderID", -1);
		mAccountId = mPref.getLong("PicaAccountID", -1);
        
        // Connection creation is attempted only when none exists and both ids are valid; failures
        // are just logged, and later methods check the connection again.
        final IImConnection conn = mApp.getConnection(mProviderId);
		if ((conn == null) && (mAccountId > 0) && (mProviderId > 0)) {
			try {
				mApp.createConnection(mProviderId, mAccountId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        // One progress dialog is shared by doInvite and the phone search.
        mProgressDlg = new MainProgress(this);
        
        mLoaderId = 4567;
	    mLoaderManager = getSupportLoaderManager();
	    // cr is not declared in this class.
	    cr = getContentResolver();
	    
	    // An empty filter gives "nickname LIKE '%%'", which matches every non-null nickname, so
	    // the first load shows all eligible contacts.
	    showFriendList("");
	    showFriendViaList("");
	    
        mLayoutBottom = findViewById(R.id.layoutBottom);
        mBtnConfirm = findViewById(R.id.btnConfirm);
        mBtnConfirm.setOnClickListener(this);
		mTxtConfirm = (TextView) findViewById(R.id.txtConfirm);
		mTxtConfirm.setText("");
		// The confirm button stays hidden until HorizontalAdapter.addItem reports at least one
		// selection.
		mBtnConfirm.setVisibility(View.GONE);
	}

	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {

		// The search view is built in the action bar's themed context so its widgets match the
		// bar's style.
		searchView = new SearchView(getSupportActionBar()
				.getThemedContext());
		searchView.setQueryHint(this.getString(R.string.search));
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);

		// The ActionBarSherlock search layout ids are used to reach the inner text field; the cast
		// assumes that field is an AutoCompleteTextView.
		AutoCompleteTextView searchText = (AutoCompleteTextView) searchView
				.findViewById(R.id.abs__search_src_text);
		searchText.setHintTextColor(getResources().getColor(R.color.white));

		// The app theme colour list is used for both text and hint when present; otherwise text is
		// white and the hint keeps the white set above.
		ColorStateList colorStateList1 = mApp.getThemeColorStateList(
				"thm_action_bar_title_font_color", true);
		if (colorStateList1 != null) {
			searchText.setTextColor(colorStateList1);
			searchText.setHintTextColor(colorStateList1);
		} else {
			searchText.setTextColor(getResources().getColor(R.color.white));
		}

		View searchPlate = searchView.findViewById(R.id.abs__search_plate);
		Drawable pDrawable = null;
		if (searchPlate != null) {
			pDrawable = mApp.getDrawable(
					"thm_action_bar_search_field_bg", true);
			if (pDrawable == null) {
				searchPlate.setBackgroundResource(R.drawable.actionbar_searchview_bg);
			} else {
				// setBackground exists from API 16; older devices use the deprecated
				// setBackgroundDrawable.
				int sdk = Build.VERSION.SDK_INT;
				if (sdk >= 16)
					searchPlate.setBackground(pDrawable);
				else
					searchPlate.setBackgroundDrawable(pDrawable);
			}
		}

		ImageView searchXIcon = (ImageView) searchView
				.findViewById(R.id.abs__search_close_btn);
		if (searchXIcon != null) {
			pDrawable = mApp.getDrawable(
					"thm_action_bar_search_field_x_icon", true);
			if (pDrawable != null) {
				searchXIcon.setImageDrawable(pDrawable);
			}

		}

		mSearchMenuItem = menu.add(R.string.action_search);
		pDrawable = mApp.getDrawable(
				"thm_action_bar_search_icon", false);
		if (pDrawable == null) {
			mSearchMenuItem.setIcon(R.drawable.action_bar_search_icon);
		} else {
			mSearchMenuItem.setIcon(pDrawable);
			// The hint is three spaces plus the search label, with an ImageSpan over the character
			// at index 1 showing the icon. The icon bounds are 1.25 times the text size, so 32px
			// text gives a 40x40 icon.
			try {
				Drawable pDrawableTmp = mApp.getDrawable(
						"thm_action_bar_search_icon", false);
				SpannableStringBuilder sbb = new SpannableStringBuilder("   ");
				sbb.append(this.getString(R.string.search));
				Float nSize = searchText.getTextSize();
				int nNewSize = (int) (nSize * 1.25);
				pDrawableTmp.setBounds(0, 0,
						(int) (nSize * 1.25), nNewSize);
				ImageSpan imgSpan = new ImageSpan(pDrawableTmp);
				sbb.setSpan(imgSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				searchText.setHint(sbb);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		mSearchMenuItem.setActionView(searchView);
		// COLLAPSE_ACTION_VIEW lets the item sit as an icon and expand into the search view when
		// tapped.
		mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		mSearchMenuItem
				.setOnActionExpandListener(new OnActionExpandListener() {

					@SuppressLint("DefaultLocale")
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {

						View view = findViewById(android.R.id.home);
						if (view != null) {
							final ViewGroup actionBarView = (ViewGroup) view
									.getParent();
							if (actionBarView != null) {
								actionBarView.post(new Runnable() {

									@Override
									public void run() {

										try {
											int upId = getResources()
													.getIdentifier(
															"android:id/up",
															null, null);
											View upView = actionBarView
													.findViewById(upId);
											ViewParent viewParent = upView
													.getParent();
											if (viewParent != null) {
												viewParent = viewParent.getParent();
												if (viewParent != null
														&& viewParent instanceof ViewGroup) {
													ViewGroup viewGroup = (ViewGroup) viewParent;
													int childCount = viewGroup
															.getChildCount();
													for (int z = 0; z < childCount; z++) {
														View childView = viewGroup
																.getChildAt(z);
														if (childView instanceof ViewGroup) {
															ViewGroup pHomeViewGroup = (ViewGroup) childView;
															View pHomeUpViewTmp = pHomeViewGroup
																	.findViewById(upId);
															if (pHomeUpViewTmp != null
																	&& pHomeUpViewTmp instanceof ImageView) {
																Drawable pDrawableHome = mApp
																		.getThemeDrawable(
																				"thm_actionbar_back_indicator",
																				true);
																if (pDrawableHome != null)
																	((ImageView) pHomeUpViewTmp)
																			.setImageDrawable(pDrawableHome);
																else
																	((ImageView) pHomeUpViewTmp)
																			.setImageResource(R.drawable.action_bar_back_icon);
															}
														}
													}
												}
											}
										} catch (Exception e) {
											DebugConfig
													.error("SearchMenuItem Expanded",
															"error="
																	+ e.toString());
										}
									}
								});
							}
						}
						// Returning true in both expand and collapse lets the action view open and
						// close normally.
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						return true;
					}
				});
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Submit is consumed with no extra work because filtering already happens on every text
	 * change.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	
	/**
	 * Each text change filters the grid by nickname; returning false leaves the search view's
	 * default handling in place.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		mGridAdapter.getFilter().filter(newText);  
		return false;	
	}
	

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		return true;
	}
    
    public void showFriendViaList(String filterString) {
    	
   	}
   	
   	/**
   	 * The first call creates the adapter and callbacks and initialises the loader. Later calls
   	 * restart it so onCreateLoader rebuilds the selection from the new lastFilterString; this
   	 * still works after onLoadFinished has destroyed the loader.
   	 */
   	public void showFriendList(String filterString) {

		lastFilterString = filterString;
        if (mGridAdapter == null) {
        	
        	mGridAdapter = new GridAdapter(this);
        	mGridView.setAdapter(mGridAdapter);
        	mLoaderCallbacks = new MyLoaderCallbacks();
        	mLoaderManager.initLoader(mLoaderId, null, mLoaderCallbacks);
        }
        else{
	        
	        mLoaderManager.restartLoader(mLoaderId, null, mLoaderCallbacks);
	        
        }
		
   	}
	
	public boolean showChat(long requestedChatId, String requestedUsername, long requestedProviderId,
			String nickName) {
		return false;
	}
	
	/**
	 * No dialog is shown here; it resolves the selection to a username list and sends the invite.
	 */
	private void showGroupChatDialog(List<FriendItem> invite_friends_array){
		
		MessageView.stopUpDownProgressThread();
		
		// do the query, return cursor
		ContentResolver cr = getContentResolver();
		Cursor pCursor = cr.query(Imps.ProviderSettings.CONTENT_URI, new String[] { "name",
				"value" }, "provider=?",
				new String[] { Long.toString(mProviderId) }, null);

		Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(pCursor, cr, mProviderId, true,
				null);

		settings.close();
		
		String inviteMembers = "";
		
		// Each selected userName is looked up in Contacts and cut at the first '@', so
		// "alice@host" becomes "alice". Names not found are skipped; a comma goes before every
		// found name except the one at index 0.
		for (int i = 0; i < invite_friends_array.size(); ++i) {
			FriendItem item = invite_friends_array.get(i);
			String username = null;
			
			Cursor cursor = cr.query(Imps.Contacts.CONTENT_URI, new String[] { "username" },
					"username=?", new String[] { String.valueOf(item.userName) }, null);
			
			if (null != cursor && cursor.moveToFirst()) {
				username = cursor.getString(0);
				username = username.substring(0, username.indexOf('@'));
			}
			if (null != cursor) {
				cursor.close();
			}

			if (username != null) {
				if (i != 0) {
					inviteMembers += ",";
				}
				inviteMembers += username;
			}
		}
		
		// For example, two found friends give "alice,bob"; true means the success dialog is shown
		// before finishing.
		doInvite(inviteMembers, true);
	}
	
	/**
	 * The connection is checked on the UI thread first, and a null connection only shows a toast.
	 * The request itself runs in an AsyncTask, and any exception while setting it up is logged.
	 */
	public void doInvite(final String members, final boolean hasAlert){
		
		try {
			
			ImApp mApp = (ImApp) getApplication();
			IImConnection conn = mApp.getConnection(mProviderId);
			if (conn == null) {
				GlobalFunc.showToast(this, R.string.service_error, false);
			} else {
				
				final Activity activity = this;
				AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>> mGroupAdminsLoader 
				= new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// The progress dialog is only touched while the activity is not finishing,
						// to avoid showing windows on a closing activity.
						if (!activity.isFinishing() && mProgressDlg != null) {
							mProgressDlg.setMessage("");
							mProgressDlg.show();
						}
					}
				
					@Override
					protected Map<String, String> doInBackground(Void... arg0) {
				
						Map<String, String> outParams = null;
						IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
						if (conn != null && ImApp.getInstance().isServerLogined()) {
				    		// The command is sent as a key/value map flattened by
				    		// GlobalFunc.mapToStringArray. The reply array is turned back into a
				    		// map; outParams stays null when disconnected, not logged in, or when
				    		// the request throws.
				    		Map<String, String> inParams = new HashMap<String, String>();
				    		inParams.put("class", "event");
				    		inParams.put("cmd", "s_event_invite");
				    		inParams.put("members", members);
				    		inParams.put("type", "add");
				    		inParams.put("groupid", myGroupInfo.myGroupID);
					   		DownloadData downdata =  DownloadData.getInstance(conn, activity);
				    		try {
								String[] outParam = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
								outParams = GlobalFunc.stringArrayToMap(outParam);
							} catch (Exception e) {
								e.printStackTrace();
							}
				    	} else {
				    		GlobalFunc.showToast(activity, R.string.network_error, false);
				    	}
				    	return outParams;
					}
				
					@Override
					protected void onPostExecute(Map<String, String> result) {
						super.onPostExecute(result);
						if (!activity.isFinishing() && mProgressDlg != null) {
							mProgressDlg.hide();
						}
						// Success means the reply has an "error" key with an empty value. Then the
						// dialog is shown when hasAlert is set, otherwise the activity finishes at
						// once; a null reply or non-empty error shows nothing.
						if (result != null) {
				    		String error = result.get("error");
							if (error != null && error.equals("")) {
								if (hasAlert)
									showErrorDialog(SUCCESS_INVITE);
								else
									doFinish();
							}
				    	}
					}
				};
	    		mGroupAdminsLoader.execute();
			}
		}
		catch (Exception e) {
			DebugConfig.error("StudentEventGroupView", "invite error", e);
		}
	}
	
	/**
	 * Invites users into the chat room of the group profile activity registered in ImApp, and does
	 * nothing when none is registered or the session is missing. The "invited" string is split on
	 * ":::" and each part gets "@"+domain, so "a:::b" with "host" invites "a@host" and "b@host";
	 * the room is then joined.
	 */
	public void inviteGroupChatRoom(String invited, String domain){
		IChatSession session;
		try {
			IImConnection connFinal = ImApp.getInstance().getConnection(mProviderId);
			Activity pActivity = ImApp.getInstance().getSEventGroupProfileActiviy();
			
			IChatSessionManager manager = connFinal.getChatSessionManager();
					if(pActivity!=null){
						session = manager.getChatSession(((StudentEventGroupProfileActivity) pActivity).mChatRoomAddress);
						if(session != null){
							String reason = r.getString(R.string.invite_reason_header_text) + "(StudentGroup)";
							
							if (invited != null && !invited.equals("")) {
				
								String[] inviteList = invited.split(":::");
									
									if(inviteList!=null){
										for(int i=0; i<inviteList.length; i++){
										String inviteUserName = inviteList[i]+"@"+domain;
										session.inviteContact(reason, inviteUserName);}
										manager.joinMultiUserChatSession (((StudentEventGroupProfileActivity) pActivity).mChatRoomName, ((StudentEventGroupProfileActivity) pActivity).mChatRoomAddress);
								}
							}
						}
					}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	}
	
	
	/**
	 * Converts the profile activity's room session to a group chat and invites each member by
	 * userName only if the session then reports group mode, then joins the room. RemoteException
	 * reaches the caller.
	 */
	public void doGroupChatInvite(List<FriendItem> mSGroupMembers) throws RemoteException {
		FriendItem item;
		ImApp mApp = (ImApp) getApplication();
		IImConnection connFinal = mApp.getConnection(mProviderId);
		
		Activity pActivity = ImApp.getInstance().getSEventGroupProfileActiviy();
		IChatSession session;
		IChatSessionManager manager = connFinal.getChatSessionManager();
		
		if(pActivity!=null){
			session = manager.getChatSession(((StudentEventGroupProfileActivity) pActivity).mChatRoomAddress);
			if(session != null){
				session.convertToGroupChat();
				if(session.isGroupChatSession()){
					String reason = r.getString(R.string.invite_reason_header_text) + "(StudentGroup)";
						for(int i=0;i<mSGroupMembers.size();i++)
						{
							item = mSGroupMembers.get(i);
							session.inviteContact(reason, item.userName);
						}
			
					manager.joinMultiUserChatSession (((StudentEventGroupProfileActivity) pActivity).mChatRoomName, ((StudentEventGroupProfileActivity) pActivity).mChatRoomAddress);
					
				}
			}
		}
	}
	
	/**
	 * The dialog has no title bar and a transparent window background (colour 0), so only the
	 * msgdialog layout is drawn. The code picks the message; an invalid phone number also replaces
	 * the title.
	 */
	private void showErrorDialog(final int res){
		if (this != null && !isFinishing()) {
			final Dialog dlg = new Dialog(this);
		    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    dlg.setContentView(R.layout.msgdialog);
		    
		    dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		    
		    TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
		    title.setText(R.string.alert);
		    
			TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
			if(res == ERROR_SELECT_CONTACT)
				content.setText(R.string.select_contact);
			else if (res == SUCCESS_INVITE)
				content.setText(R.string.msg_success_invite);
			else if(res == ERROR_INVALID_PHONE_NUMBER){
				title.setText(R.string.msg_invalidnumber);
				content.setText(R.string.msg_invalidcontent);
			}
			
			Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
			dlg_btn_ok.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						dlg.dismiss();
					} catch (Exception e) { 
						e.printStackTrace();
					}
					// Only the success dialog finishes the activity when OK is pressed; error
					// dialogs just close.
					if(res == SUCCESS_INVITE)
						doFinish();
				}
			});
			
			// Touching outside does not close it, so the user must acknowledge through OK.
			dlg.setCanceledOnTouchOutside(false);
			dlg.show();
		}
	}
	
	/**
	 * If the group profile activity is registered, its UI is reset so it reflects the new members
	 * before this activity closes.
	 */
	public void doFinish(){
		Activity pActivity = ImApp.getInstance().getSEventGroupProfileActiviy();
		if(pActivity!=null)
			((StudentEventGroupProfileActivity)pActivity).resetUI();
		
		mActivity.finish();
	}
	
	/**
	 * State shared between startFindFriendsByPhone on the UI thread and FindTask: the search
	 * results and the comma-joined names found.
	 */
	List<Contact> resultFriendList;
	FindTask mFindTask;
	String phoneList ;
	/**
	 * Does nothing while finishing, and only shows a toast when not logged in. Otherwise it shows
	 * a cancelable progress dialog whose cancel also cancels the search, stops any earlier search,
	 * and starts a new FindTask.
	 */
	public void startFindFriendsByPhone(String username){
		
		if (this != null && !isFinishing()) {
			
			if (resultFriendList == null)
				resultFriendList = new ArrayList<Contact>();
					
			// Each search starts from an empty result list and empty phoneList.
			resultFriendList = new ArrayList<Contact>();
			phoneList = "";
			if (!mApp.isServerLogined())
				GlobalFunc.showToast(this, R.string.network_error, false);
			else {
				try {				
					mProgressDlg.show();
					mProgressDlg.setCancelable(true);
					mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mFindTask != null && !mFindTask.isCancelled()) {
							 mFindTask.cancel(true);
							}	
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
					
				if(mFindTask != null && !mFindTask.isCancelled())
					mFindTask.cancel(true);
				mFindTask = new FindTask();
				mFindTask.execute(username);
			}
		}
	}
	
	/**
	 * Runs the phone search off the UI thread and reports through phoneList rather than through
	 * AsyncTask results.
	 */
	private class FindTask extends AsyncTask<String, Contact, Void> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... params) {

			IImConnection conn = mApp.getConnection(mProviderId);
			if (conn != null) {
				try {
					// A failed search is only logged; resultFriendList then keeps whatever it held
					// before, which startFindFriendsByPhone reset to empty.
					resultFriendList = conn.getFindFriendManager().getFindedFriends("SearchByPhone", params[0], null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				List<Contact> foundList = resultFriendList;
				if (foundList != null && !foundList.isEmpty()) {
					
					for(int i=0; i< foundList.size(); i++) {
						
						Contact contact = foundList.get(i);
						if (contact != null) {
							String username = contact.getAddress().getAddress();
							if (username != null) {
								if (phoneList.length() != 0)
									phoneList += ",";
								// StringUtils.parseName keeps the part of the address before '@',
								// so a hit "97699112233@host" adds "97699112233".
								phoneList += StringUtils.parseName(username);
							}
						}
					}
				}
			}
			
			return null;
		}

		/**
		 * A cancelled task gets onCancelled instead, so none of this runs after the user cancels
		 * the progress dialog.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (mProgressDlg.isShowing())
				mProgressDlg.dismiss();
			
			// The field is read again, not the task parameter, and the same 8-digit rule is
			// applied. If the text is now shorter than 8 characters, nothing is sent.
			String user_name = editUserName.getText().toString();
			
			if (user_name.length() >= 8) {
				if (user_name.length() == 8)
					user_name = "976" + user_name;
				// When nothing was found a toast explains it; an SMS invite is opened in both
				// cases.
				if (phoneList.length() == 0) {
					GlobalFunc.showToast(StudentEventInviteActivity.this, R.string.msg_for_find_friends_failure, false);
					startSms(user_name, "");
				}
				else
					startSms(user_name, "chat.messenger.example");
					
				// false makes a successful server reply finish the activity without the success
				// dialog.
				doInvite(user_name, false);
				super.onPostExecute(result);			
			}
		}

		@Override
		protected void onProgressUpdate(Contact... contact) {
			if (mProgressDlg.isShowing())
				mProgressDlg.dismiss();
			super.onProgressUpdate(contact);
		}
	}
	
	/**
	 * Normalises the number: 11 characters drop the first three ("97699112233" becomes
	 * "99112233"), 8 are kept, and anything else gets a "+" prefix. The SMS app is opened with the
	 * msg_sms_invite body, and a missing handler is only logged.
	 */
	public void startSms(String phoneNumber, String serverName) {
		// Replace format
		if (phoneNumber != null) {
			String tmpPhoneNum = null;
			if (phoneNumber.length() == 11)
				tmpPhoneNum = phoneNumber.substring(3);
			else if (phoneNumber.length() == 8)
				tmpPhoneNum = phoneNumber;
			else
				tmpPhoneNum = "+"+phoneNumber;
			
			if (tmpPhoneNum != null) {
				
				Uri smsUri = Uri.parse("smsto:" + tmpPhoneNum);
				Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);
				intent.putExtra("address", tmpPhoneNum);
				
				if(serverName.equals(""))
					intent.putExtra("sms_body", getResources().getString(R.string.msg_sms_invite));
				else
					intent.putExtra("sms_body", getResources().getString(R.string.msg_sms_invite));
				
				intent.setType("vnd.android-dir/mms-sms");
				
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} 
	}
	
	/**
	 * Walks a contacts cursor off the UI thread and publishes one FriendItem per row.
	 * onProgressUpdate then adds it to the grid on the UI thread, since adapters must change
	 * there.
	 */
	private class ShowFriendListAsyncTask extends AsyncTask<Cursor, FriendItem, Void> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Cursor... params) {
			
			IImConnection conn = mApp.getConnection(mProviderId);
			// Without a connection the progress dialog is dismissed and no rows are read.
			if (conn == null)
				mProgressDlg.dismiss();
			else {
				Cursor cursor = params[0];
				while (cursor.moveToNext()) {
					FriendItem item = new FriendItem();
					item.userName = cursor.getString(COLUMN_CONTACT_USERNAME);
					item.nickName = cursor.getString(COLUMN_CONTACT_NICKNAME);
					publishProgress(item);
				} 
			}
			return null;
		}

	    protected void onPostExecute(Void result) {
	    	super.onPostExecute(result);
	    }

		@Override
		protected void onProgressUpdate(FriendItem... item) {
			mGridAdapter.addItem(item[0]);
			super.onProgressUpdate(item);
		}
	}
    
    /**
     * Builds and consumes the contact query for the grid.
     */
    class MyLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        CursorLoader loader = null;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        	// The selection is built as text. The filter goes through
        	// DatabaseUtils.appendValueToSql and member names through sqlEscapeString, so quotes
        	// inside them stay literal. Filter "an" with member "x@h" gives "nickname LIKE '%an%'
        	// And type=0 And subscriptionType=4 And username LIKE '...' And username!='x@h'".
        	StringBuilder buf = new StringBuilder();
 		    final Uri uri = Imps.Contacts.CONTENT_URI;
 
            if(lastFilterString != null)
            {
            	buf.append("nickname");
            	buf.append(" LIKE ");
            	DatabaseUtils.appendValueToSql(buf, "%"+lastFilterString+"%");
            }
            else
            	buf.append(" trim(nickname) != '' ");
            
            
            
            buf.append(" And type=0 And subscriptionType=4");
            buf.append(" And username LIKE '%chat.messenger.example%'");
            
            String exclusionArgs = "";
	        
	        if (mMemberList != null) {
	        	for (int i = 0; i < mMemberList.length; i++) {
		        	exclusionArgs += " And username!=" + DatabaseUtils.sqlEscapeString(String.valueOf(mMemberList[i]));
		        }
	        }
			
	        buf.append(exclusionArgs);
	
            loader = new CursorLoader(StudentEventInviteActivity.this, uri, CONTACT_PROJECTION,
            				buf == null?null:buf.toString(), //selectCondition,
                            null, /*selectionArgs*/
                            "nickname COLLATE NOCASE");
            // Rows are sorted by nickname regardless of case; content changes redeliver at most
            // once every 2000 ms while the loader lives.
            loader.setUpdateThrottle(2000);
            return loader;
  
        }

        /**
         * Clears the grid and refills it from the new cursor, with each addItem notifying the
         * view. It then destroys the loader so it stops watching the table; a later showFriendList
         * restarts it.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
        	if (mAsyncTask != null && !mAsyncTask.isCancelled())
        		mAsyncTask.cancel(true);
        	mGridAdapter.removeAll();
        	while (newCursor.moveToNext()) {
					FriendItem item = new FriendItem();
					item.userName = newCursor.getString(COLUMN_CONTACT_USERNAME);
					item.nickName = newCursor.getString(COLUMN_CONTACT_NICKNAME);
					mGridAdapter.addItem(item);
            }
        	mLoaderManager.destroyLoader(mLoaderId);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            
        }
        
    }
	
    /**
     * Keeps its own item list instead of ArrayAdapter's storage, so count, item and id are
     * overridden. isEnabled is false, so clicks come only from each cell's own layout listener.
     */
    public class GridAdapter extends ArrayAdapter<FriendItem> {
    	
    	/**
    	 * m_items is what is shown. mData is the unfiltered base that the filter searches,
    	 * captured on the first filter call.
    	 */
    	private List<FriendItem> mData = new ArrayList<FriendItem>();
    	private List<FriendItem> m_items = new ArrayList<FriendItem>();

		class ViewHolder {
			CircularImageView mImgProfile;
			TextView mTxtNickName;
			ImageView mImgCheck;
			View mItemLayout;
		}
		
		public GridAdapter(Activity context) {
			super(context, 0);
		}

		public void addItem(FriendItem item) {
			m_items.add(item);
			notifyDataSetChanged();
		}
		
		/**
		 * Clears without notifying; the addItem calls that follow in onLoadFinished do the notify.
		 */
		public void removeAll(){
			m_items.clear();
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public int getCount() {
			
			if (m_items != null)
				return m_items.size();
			else
				return 0;
		}

		@Override
		public FriendItem getItem(int position) {
			if (m_items != null)
				return m_items.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			
			if (m_items != null)
				return m_items.get(position).hashCode();
			else
				return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;

			if (convertView == null) {
				
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.friend_list_grid_item, null, true);
				viewHolder = new ViewHolder();
				viewHolder.mImgProfile = (CircularImageView) convertView.findViewById(R.id.imgProfile);
				viewHolder.mTxtNickName = (TextView) convertView.findViewById(R.id.txtNickName);
				viewHolder.mImgCheck = (ImageView) convertView.findViewById(R.id.imgCheck);
				viewHolder.mItemLayout = convertView.findViewById(R.id.itemLayout);
				mApp.setMyTypeFace(viewHolder.mTxtNickName);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			final FriendItem item = m_items.get(position);
			
			String name = item.nickName;
			String avatar_filename = item.userName;
			// A null or empty nickname shows a fixed placeholder label.
			if (name != null) {
				if (name.equals(""))
					viewHolder.mTxtNickName.setText("U Chat User");
				else
					viewHolder.mTxtNickName.setText(name);
			} else
				viewHolder.mTxtNickName.setText("U Chat User");
			
			// userName is passed to the image loader as the avatar URI, using the app's shared
			// avatar options.
			ImageLoader.getInstance().displayImage(avatar_filename, viewHolder.mImgProfile, mApp.avatar_imageloader_options);
			
			viewHolder.mItemLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// In one-chat or file-share mode a tap replaces the whole selection with this
					// item. Otherwise it toggles the item, matched by userName; the grid refresh
					// then redraws check marks.
					if (mCallFrom != null 
							&& (mCallFrom.equals("one_chat") || mCallFrom.equals(CALL_FROM_FILE_SHARE)) ) {
						mHorizontalAdapter.removeAll();
						mHorizontalAdapter.addItem(item);
						GridAdapter.this.notifyDataSetChanged();
					}
					else {
						if (mHorizontalAdapter.containsItem(item) == true)
							mHorizontalAdapter.removeItem(item);
						else
							mHorizontalAdapter.addItem(item);	
						GridAdapter.this.notifyDataSetChanged();
					}
				}
			});
			
			viewHolder.mImgProfile.setBorderWidth(1);
        	viewHolder.mImgProfile.setBorderColor(r.getColor(R.color.profile_border_color));
        	
			// The check icon follows selection by userName, so it stays right after filtering or
			// reloading creates new FriendItem objects.
			if (mHorizontalAdapter.containsItem(item) == true) {
				viewHolder.mImgCheck.setBackgroundResource(R.drawable.general_check_icon);
			} else {
				viewHolder.mImgCheck.setBackgroundResource(R.drawable.general_uncheck_icon);
			}
        	return convertView;
		}
		
		 @Override
	        public Filter getFilter() {
	            return new Filter() {
	                @Override
	                protected FilterResults performFiltering(CharSequence constraint) {
	                    FilterResults oReturn = new FilterResults();
	                    // When mData is empty, it takes the current m_items list as the base. With
	                    // base [Anna, Bob], "an" yields [Anna], and an empty constraint restores
	                    // the base.
	                    if(mData.size() == 0)
	                    {
	                        mData = m_items;
	                    }
	                    if ((constraint != null)&&(constraint.length()!=0)) {
	                        ArrayList<FriendItem> results = new ArrayList<FriendItem>();
	                        if((mData != null)&&(mData.size()>0))
	                        {
	                            for (FriendItem item : mData) {
	                                // Case-insensitive substring match on nickName, using the
	                                // default locale.
	                                if(item.nickName.toLowerCase().contains(constraint.toString().toLowerCase()))
	                                {
	                                    results.add(item);
	                                }
	                            }
	                        }
	                        oReturn.values = results;
	                    } else {
	                        oReturn.count = mData.size();
	                        oReturn.values = mData;
	                    }
	                    return oReturn;
	                }
	                @SuppressWarnings("unchecked")
	                @Override
	                protected void publishResults(CharSequence constraint, FilterResults results) {
	                	// Runs on the UI thread and swaps the shown list for the filter result.
	                	ArrayList<FriendItem> values = (ArrayList<FriendItem>)results.values;
	                    m_items = values;
	                    notifyDataSetChanged();
	                }
	            };
	        }
    }
       
    /**
     * Holds the current selection, newest first, and keeps the confirm counter and bottom bar in
     * step with it. Items are matched by userName, not by object identity.
     */
    public class HorizontalAdapter extends ArrayAdapter<FriendItem> {
        
        private List<FriendItem> m_items = new ArrayList<FriendItem>();
        
        class ViewHolder {
        	CircularImageView mImgProfile;
        }
        
        public HorizontalAdapter(Context _context, int itemHorMargin) {

            super(_context, 0);
        }

        /**
         * No duplicate check is made here; callers check containsItem first or clear the list.
         * Adding a third item shows "(3)" and reveals the confirm button and bottom bar.
         */
        public void addItem(FriendItem item) {

            m_items.add(0, item);
            notifyDataSetChanged();
            
            // mHorizontalAdapter is this same instance, so the count is of the list just changed.
            int count = mHorizontalAdapter.getCount();
	    	if (count > 0) {
	    		mTxtConfirm.setText("(" + String.valueOf(count) + ")");
	    		mBtnConfirm.setVisibility(View.VISIBLE);
	    		if (mLayoutBottom.getVisibility() == View.GONE)
				mLayoutBottom.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		mTxtConfirm.setText("");
	    	}
        }
        
		public boolean containsItem(FriendItem _item) {
			
			boolean retValue = false;
            for (int i = 0; i < m_items.size(); i++) {
                FriendItem item = m_items.get(i);
                if (item.userName.equals(_item.userName) == true) {
                	retValue = true;
                	break;
                }
            }
            return retValue;
        }
        
        /**
         * Removes only the first item with the same userName, updates the counter, and at zero
         * hides the confirm button and bottom bar. Returns false when no match exists.
         */
        public boolean removeItem(FriendItem _item) {

            for (int i = 0; i < m_items.size(); i++) {
                FriendItem item = m_items.get(i);
                if (item.userName.equals(_item.userName) == true) {
                	
                    m_items.remove(i);
                    notifyDataSetChanged();
                    
                    int count = mHorizontalAdapter.getCount();
        	    	if (count > 0) {
        	    		mTxtConfirm.setText("(" + String.valueOf(count) + ")");
        	    		mBtnConfirm.setVisibility(View.VISIBLE);
        	    	}
        	    	else {
        	    		mTxtConfirm.setText("");
        	    		mBtnConfirm.setVisibility(View.GONE);
        	    	}
        	    	
                	if (m_items.size() == 0 && mLayoutBottom.getVisibility() == View.VISIBLE)
                		mLayoutBottom.setVisibility(View.GONE);

                    return true;
                }
            }
            return false;
        }
        
        /**
         * Clears without notifying or touching the counter; in the grid click path, addItem runs
         * right after and refreshes both.
         */
        public void removeAll(){
            m_items.clear();
        }
        
        /**
         * Returns the internal list itself, so callers see later changes to the selection.
         */
        public List<FriendItem> getAllItem(){
            return m_items;
        }
        
        @Override
        public int getCount() {

            if (m_items != null) {
                return m_items.size();
            }
            else {
                return 0;
            }
        }
        
        @Override
        public boolean isEnabled(int position) {

            return false;
        }

        @Override
        public FriendItem getItem(int position) {

            if (m_items != null) {
                return m_items.get(position);
            }
            else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {

            if (m_items != null) {
                return m_items.get(position).hashCode();
            }
            else {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            ViewHolder viewHolder;

            if (convertView == null) {
            	
                // Each strip cell shows only the avatar, loaded from userName like in the grid.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.friend_list_edit_horizontal_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.mImgProfile = (CircularImageView) convertView.findViewById(R.id.imgProfile);
                convertView.setTag(viewHolder);
            } else {
            	viewHolder = (ViewHolder) convertView.getTag();
            }
            
            FriendItem item = m_items.get(position);
            
            String avatar_filename = item.userName;
            ImageLoader.getInstance().displayImage(avatar_filename, viewHolder.mImgProfile, mApp.avatar_imageloader_options);
            viewHolder.mImgProfile.setBorderWidth(1);
        	viewHolder.mImgProfile.setBorderColor(r.getColor(R.color.profile_border_color));
            return convertView;
        }
    }
    
    /**
     * Confirm sends the current selection to showGroupChatDialog; an empty selection shows the
     * select-contact error instead.
     */
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnConfirm:
			List<FriendItem> mSGroupMembers = mHorizontalAdapter.getAllItem();
			if (mSGroupMembers != null && !mSGroupMembers.isEmpty()) {
				showGroupChatDialog(mSGroupMembers);				
			}
			else {
				showErrorDialog(ERROR_SELECT_CONTACT);
			}	
			break;
		}
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        
        int id = item.getItemId();
        switch(id) {
        	// Home closes the screen; the item is still passed to the base class afterwards.
        	case android.R.id.home: {
        		finish();
        		break;
        	}
        }
        return super.onOptionsItemSelected(item);
    }
    
    
    
    /**
     * Recursively detaches background drawable callbacks and removes child views so the view tree
     * can be released. AdapterView is skipped for removal because its removeAllViews throws
     * UnsupportedOperationException.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
        	view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            if (view instanceof AdapterView<?> == false)
                ((ViewGroup) view).removeAllViews();
        }
    }
    
    @Override
    protected void onDestroy() {
    	// The progress dialog is dismissed before the window goes away so it is not left attached
    	// to a destroyed activity.
    	if (mProgressDlg != null) {
    		mProgressDlg.dismiss();
    	}
    	super.onDestroy();
    	// Runs after super.onDestroy; any failure while unbinding, such as a missing rootView, is
    	// only logged.
    	try {
    		unbindDrawables(this.findViewById(R.id.rootView));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
