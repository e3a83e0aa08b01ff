/*
 * Hosts the four-page main screen and coordinates everything around it. The pages are friends,
 * chats, find and more. A ViewPager backed by the inner TabsAdapter holds them, a tab strip
 * repaints its icons and badges on every page change, and the action bar switches its list
 * navigation and menu items per page. A broadcast receiver and NotificationCenter observers push
 * events in from the rest of the app. onCreate builds the pager, registers the receiver and
 * observers and resolves the launch intent; onResume rechecks app policy, pending contact restores
 * and account errors; onDestroy undoes the registrations. Badge counts flow from the notifications
 * table through updateTabWidget into the tab views and a launcher badge broadcast, while
 * student-group invites go out as key/value commands over the IM connection, mostly from
 * AsyncTasks.
 */
package com.norvaro.pica.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.facebook.Session;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.actionbar.adapter.TitleNavigationAdapter;
import com.norvaro.pica.actionbar.model.SpinnerNavItem;
import com.norvaro.pica.app.AndroidUtility;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.SignInHelper;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.IChatSessionListener;
import com.norvaro.pica.app.im.IChatSessionManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.ImErrorInfo;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.global.GlobalVariable;
import com.norvaro.pica.ui.event.StudentEventMainActivity;
import com.norvaro.pica.ui.event.StudentEventMyGroupInfo;
import com.norvaro.pica.ui.event.StudentEventStudentInfo;
import com.norvaro.pica.util.SynchronizeContactsListener;
import com.norvaro.pica.util.UnzipUtil;
import com.norvaro.pica.util.datamodel.StudentEventGroupAdminItem;
import com.norvaro.pica.views.CircularImageView;
import com.norvaro.pica.views.MessageView;
import com.norvaro.pica.views.PagerSlidingTabStrip;
import com.norvaro.pica.views.QuickActionItem;
import com.norvaro.pica.views.QuickActionPopup;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the search, list-navigation, page-change and notification-center callbacks itself, so
 * every listener registered in onCreate and onCreateOptionsMenu is this activity, and most of
 * those callbacks end up acting on the friend-list fragment.
 */
public class MainTabNavigationActivity extends BaseActivity implements
		SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
		ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener,
		NotificationCenter.NotificationCenterDelegate {
	/**
	 * Number of tabs; it drives the selection loop in onPageSelected and the offscreen page limit,
	 * so it has to match the four addTab calls and the four layouts in getPageView.
	 */
	Integer intNumOfPages = 4;
	final String FRIEND_TAB = "friend_tab";
	final String CHAT_TAB = "chat_tab";
	final String FIND_TAB = "find_tab";
	final String MORE_TAB = "more_tab";
	/**
	 * Action strings for UpdaterBroadcastReceiver; an action handled there reaches the receiver
	 * only if it is also added to the IntentFilter built in onCreate.
	 */
	public static final String BROADCAST_FRIEND_LIST_RELOAD = "com.norvaro.pica.FRIEND_LIST_RELOAD";
	public static final String BROADCAST_DELETE_ACCOUNT = "DELETE_ACCOUNT";
	public static final String BROADCAST_CHANGE_ACCOUNT = "CHANGE_ACCOUNT";
	public static final String BROADCAST_FILE_UP_DOWN_LOAD = "file_up_down_load";
	public static final String BROADCAST_UPDATE_WIDGET = "broadcast_update_widget";
	public static final String BROADCAST_HAS_EVENT_QUESTION = "EVENT_QUESTION";
	public static final String BROADCAST_HAS_STUDENTEVENT_INVITE = "STUDENTEVENT_INVITE";
	public static final String BROADCAST_HAS_STUDENTEVENT_INSERT = "STUDENTEVENT_INSERT";
	public ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	UpdaterBroadcastReceiver updateBroadcaseReceiver = null;
	SignInHelper mSignInHelper;
	CheckBox updateCheckBox = null;
	/**
	 * Set by deleteAppData; onDestroy then wipes local data and restarts the app through resetApp.
	 */
	boolean b_delaccount = false;
	private final int ERROR_WRONG_RESIDENT = 1;
	/**
	 * Dialog codes for showErrorMessage; starting at 101 keeps them apart from the 0 and 1 that
	 * deleteAppData passes as errorType - 1.
	 */
	private final int ERROR_IS_NOT_STUDENT = 101;
	private final int ERROR_REGISTER_ANOTHER_GROUP = 102;
	private final int ACCEPT_INVITATOIN = 103;
	private final int FAILED_INVITATOIN_FULLED = 104;
	/**
	 * Provider id read once when the activity object is constructed; the AsyncTasks below use this
	 * field, while several other methods reread the preference at call time.
	 */
	private long mProviderId = mPref.getLong("PicaProviderID", -1);

	/**
	 * Cached fragment references, filled lazily by the get...Fragment helpers from the adapter's
	 * fragment list.
	 */
	ChatListFragment chatListFragment;
	FindFriendsFragment findFriendsFragment;
	FriendListFragment friendListFragment;
	MoreViewFragment moreViewFragment;

	StudentEventMyGroupInfo myGroupInfo;
	StudentEventStudentInfo myStudentInfo;

	SearchView searchView;
	MenuItem mSearchMenuItem;
	MenuItem mFriendEditMenuItem;
	MenuItem mChatListEditMenuItem;
	MenuItem mChatOptionMenuItem;
	MenuItem mFriendSettingMenuItem;

	private PagerSlidingTabStrip tabs;
	MainProgress progressDlg = null;
	/**
	 * Guards showStudentEventInvite so a second invite broadcast cannot stack another dialog while
	 * one is open; either dialog button resets it.
	 */
	boolean tmpFlag = false;
	QuickActionPopup chatOptionQuickActionPopup = null;

	// ----- ActionBar -----//
	private TitleNavigationAdapter mTitleAdapter;

	private ArrayList<SpinnerNavItem> navSpinner;

	/**
	 * Badge views inside each tab, looked up lazily from each tab view's noti_img child.
	 */
	TextView tvNotifyFriendListTab;
	TextView tvNotifyChatListTab;
	TextView tvNotifyFindFriendsTab;
	TextView tvNotifyMoreViewTab;

	public static final int REQUEST_SELECT_CHAT_LIST = 1000;
	private static final int ID_ONE_CHAT = 1;
	private static final int ID_GROUP_CHAT = 2;

	static final int CONFIRM_GROUP_CHAT_INVITE = 0;

	/**
	 * Columns requested when a chat URI is resolved in doResolveIntent; the values are read by
	 * column name there, not by these positions.
	 */
	static final String[] CHAT_PROJECTION = {
			"_id", // 0
			"account", // 1
			"provider", // 2
			"username", // 3
			"nickname", // 4
			"type", // 5
			"mode", // 6
			"last_unread_message", // 7
			"_id" // 8
	};
	static final int ACTIVE_ACCOUNT_PW_COLUMN = 6;
	/**
	 * Coalescing flags for updateTabWidget: while one refresh is in flight, further calls only set
	 * needCallUpdateTabWdiget, and the finishing refresh then starts exactly one more.
	 */
	boolean needCallUpdateTabWdiget = false;
	boolean isUpdateTabWidgetRunning = false;

	private IChatSessionListener mChatSessionListener = new IChatSessionListener.Stub() {
		@Override
		public void onChatSessionCreated(IChatSession session)
				throws RemoteException {
		}

		@Override
		public void onChatSessionCreateError(String name, ImErrorInfo error)
				throws RemoteException {
		}
	};

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_tab_navigation);

		// Both info objects start from whatever their constructors load; they are rebuilt later
		// when an invite is accepted or a member insert arrives.
		myStudentInfo = new StudentEventStudentInfo(this, "", "");
		myGroupInfo = new StudentEventMyGroupInfo(this);

		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mViewPager = (ViewPager) findViewById(R.id.pager);

		// List navigation shows the friend-type spinner on the friends page; onPageSelected
		// switches to standard mode on the other pages.
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionbar.setDisplayShowTitleEnabled(false);

		// Entry order matters: onNavigationItemSelected maps positions 0, 1 and 2 directly onto
		// friend types 0, 1 and 2.
		navSpinner = new ArrayList<SpinnerNavItem>();
		navSpinner.add(new SpinnerNavItem(getString(R.string.pica),
				R.drawable.friends_drop_pica_icon,
				R.drawable.friends_drop_pica_sel_icon));
		navSpinner.add(new SpinnerNavItem(getString(R.string.available),
				R.drawable.friends_drop_online_icon,
				R.drawable.friends_drop_online_sel_icon));
		navSpinner.add(new SpinnerNavItem(getString(R.string.phone),
				R.drawable.friends_drop_phone_icon,
				R.drawable.friends_drop_phone_sel_icon));

		mTitleAdapter = new TitleNavigationAdapter(this, navSpinner);
		actionbar.setListNavigationCallbacks(mTitleAdapter, this);

		// set background - preset background
		Drawable drawable = mApp.getDrawable("thm_tab_bg", true);
		// Tab theming is applied only when the theme supplies a tab background; without one, the
		// underline and indicator colours also keep their defaults.
		if (drawable != null) {
			// setBackground exists from API 16; older releases need the deprecated
			// setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				tabs.setBackground(drawable);
			} else {
				tabs.setBackgroundDrawable(drawable);
			}

			// set underline color
			ColorStateList colorStateList = mApp.getThemeColorStateList(
					"thm_tab_underline_color", true);
			if (colorStateList != null) {
				tabs.setUnderlineColor(colorStateList.getDefaultColor());
			}

			// set indicator color
			colorStateList = mApp.getThemeColorStateList(
					"thm_tab_indicator_color", true);
			if (colorStateList != null) {
				tabs.setIndicatorColor(colorStateList.getDefaultColor());
			}
		}

		// ViewPager

		mTabsAdapter = new TabsAdapter(this, mViewPager);
		// Tabs are added before setViewPager so the strip can build one tab view per page from
		// getPageView.
		addTabs();
		tabs.setViewPager(mViewPager);
		tabs.setOnPageChangeListener(this);

		// switch to the second page and back to the first one
		mViewPager.setCurrentItem(1);
		// Moving away and back makes the page-change listener report page 0, which paints its
		// selected icons and spinner state; a lone setCurrentItem(0) on a pager already at 0
		// reports no selection.
		mViewPager.setCurrentItem(0);
		// A limit of 4 keeps all four fragments alive, so TabsAdapter.getFragment can find any of
		// them by index and the cached fragment references stay attached.
		mViewPager.setOffscreenPageLimit(intNumOfPages);

		progressDlg = new MainProgress(this);
		progressDlg.setMessage(getString(R.string.updating_contact_list));

		mSignInHelper = new SignInHelper(this);

		ImApp.initScreenSize(this);

		// Sticker extraction runs on an AsyncTask, so onCreate does not wait for it.
		unzipDefaultStickers();

		try {
			// The hardware acceleration window flag exists from API 11; any failure here is only
			// logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				this.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The receiver stays registered for the whole activity lifetime and is unregistered in
		// onDestroy.
		IntentFilter filter = new IntentFilter(BROADCAST_FRIEND_LIST_RELOAD);
		filter.addAction(BROADCAST_DELETE_ACCOUNT);
		filter.addAction(BROADCAST_CHANGE_ACCOUNT);
		filter.addAction(BROADCAST_UPDATE_WIDGET);
		filter.addAction(BROADCAST_HAS_EVENT_QUESTION);

		filter.addAction(BROADCAST_HAS_STUDENTEVENT_INVITE);
		filter.addAction(BROADCAST_HAS_STUDENTEVENT_INSERT);

		updateBroadcaseReceiver = new UpdaterBroadcastReceiver();
		registerReceiver(updateBroadcaseReceiver, filter);

		actionbar.setSelectedNavigationItem(0);

		// Launch intents are handled here and in onNewIntent; resolveIntent clears the stored
		// intent once it has been handled.
		Intent intent = getIntent();
		if (intent != null) {
			resolveIntent(intent);
		}

		// The update prompt stays enabled unless the user ticked the checkbox in an earlier update
		// dialog, which clickUpdateDialog stores as DONT_SHOW_UPDATE_MSG = 1.
		ImApp.getInstance().showUpdateDialog = (mPref.getInt(
				"DONT_SHOW_UPDATE_MSG", 0) == 1) ? false : true;

		// If the server login finished before this activity existed, the post-login checks run
		// now; later logins arrive through notification 7000.
		if (mApp.isServerLogined()) {
			onConnectionLogined();
		}

		// registering notifications in this class
		NotificationCenter.getInstance().addObserver(this, 1000);
		// These ids mirror the removeObserver calls in onDestroy, and each one is handled in
		// didReceivedNotification.
		NotificationCenter.getInstance().addObserver(this, 6000);
		NotificationCenter.getInstance().addObserver(this, 7000);
		NotificationCenter.getInstance().addObserver(this, 70000);
		NotificationCenter.getInstance().addObserver(this, 7001);

		NotificationCenter.getInstance().addObserver(this, 80001);
		NotificationCenter.getInstance().addObserver(this, 80002);

		// The platform's status_bar_height dimension is looked up by name; getIdentifier returns 0
		// when it is absent, which leaves the shared value unchanged.
		int statusBarHeightId = getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (statusBarHeightId > 0) {
			AndroidUtility.statusBarHeight = getResources()
					.getDimensionPixelSize(statusBarHeightId);
		}

		// Contact and Facebook syncs run only when their preference is positive, and the default
		// of -1 skips them; both listeners ignore the outcome.
		if (mPref.getInt("sync_contact_friends", -1) > 0) {
			ImApp.getInstance().sync_phone(
					this,
					new SynchronizeContactsListener() {
						@Override
						public void onFailed() {
						}

						@Override
						public void onComplete() {
						}
					});
		}

		if (mPref.getInt("sync_facebook_friends", -1) > 0) {
			// Facebook sync also needs a session that is already open; no login is started here.
			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				ImApp.getInstance().sync_facebook(this, session,
						new SynchronizeContactsListener() {
							@Override
							public void onFailed() {
							}

							@Override
							public void onComplete() {
							}
						});
			}
		}

		// Registers this activity with the application object.
		ImApp.getInstance().setMainTabActiviy(this);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs off the main thread. It marks the main tab as loaded, which doResolveIntent checks
		// before acting on notification intents, then prunes chat notifications; failures are only
		// logged.
		Thread cleanDBTask = new Thread(new Runnable() {
			public void run() {
				mPref.putInt("loaded_maintabactivity", 1);
				try {
					Imps.Notifications.removeChatNotificationIfNeed(getContentResolver());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		cleanDBTask.start();
	}

	/**
	 * Posts the post-login work to the calling thread's looper, so it runs after the caller
	 * returns. The api_key check comes first, then each check* method raises or clears one badge
	 * row in the notifications table, and updateTabWidget finally reads those rows to repaint the
	 * tabs.
	 */
	private void onConnectionLogined() {
		Handler mHandler = new Handler();

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (ImApp.getInstance().api_key == null
						|| ImApp.getInstance().api_key.length() == 0) {
					ImApp.getInstance().checkFirstSetting();
				}

				checkAppVersion();
				checkNoticesId();
				checkHelpId();
				checkItemStore();
				checkAppPolicy();

				updateTabWidget();
			}
		});
	}

	/**
	 * Order defines the page indices: 0 friends, 1 chat, 2 find, 3 more. getPageView, the fragment
	 * getters, the badge getters and onPageSelected all assume this order.
	 */
	private void addTabs() {
		mTabsAdapter.addTab(FriendListFragment.class, null);
		mTabsAdapter.addTab(ChatListFragment.class, null);
		mTabsAdapter.addTab(FindFriendsFragment.class, null);
		mTabsAdapter.addTab(MoreViewFragment.class, null);
	}

	/**
	 * Returns null until the pager has created page 0; the first non-null result is kept for the
	 * rest of the activity's life.
	 */
	private FriendListFragment getFriendListFragment() {
		if (friendListFragment == null) {
			friendListFragment = (FriendListFragment) mTabsAdapter
					.getFragment(0);
		}
		return friendListFragment;
	}

	private ChatListFragment getChatListFragment() {
		if (chatListFragment == null) {
			chatListFragment = (ChatListFragment) mTabsAdapter.getFragment(1);
		}
		return chatListFragment;
	}

	private FindFriendsFragment getFindFriendsFragment() {
		if (findFriendsFragment == null) {
			findFriendsFragment = (FindFriendsFragment) mTabsAdapter
					.getFragment(2);
		}
		return findFriendsFragment;
	}

	private MoreViewFragment getMoreViewFragment() {
		if (moreViewFragment == null) {
			moreViewFragment = (MoreViewFragment) mTabsAdapter.getFragment(3);
		}
		return moreViewFragment;
	}

	/**
	 * Finds the badge TextView inside tab 1 on first use and caches it; it returns null while the
	 * strip has not built that tab yet.
	 */
	private TextView getTVNotifyChatListTab() {

		if (tvNotifyChatListTab == null && tabs != null) {
			View chatTabView = tabs.getTab(1);
			if (chatTabView != null) {
				tvNotifyChatListTab = (TextView) chatTabView
						.findViewById(R.id.noti_img);
			}
		}
		return tvNotifyChatListTab;
	}

	private TextView getTVNotifyFindFriendsTab() {

		if (tvNotifyFindFriendsTab == null && tabs != null) {
			View findFriendsTabView = tabs.getTab(2);
			if (findFriendsTabView != null) {
				tvNotifyFindFriendsTab = (TextView) findFriendsTabView
						.findViewById(R.id.noti_img);
			}
		}
		return tvNotifyFindFriendsTab;
	}

	private TextView getTVNotifyMoreViewTab() {

		if (tvNotifyMoreViewTab == null && tabs != null) {
			View moreViewTabView = tabs.getTab(3);
			if (moreViewTabView != null) {
				tvNotifyMoreViewTab = (TextView) moreViewTabView
						.findViewById(R.id.noti_img);
			}
		}
		return tvNotifyMoreViewTab;
	}

	/**
	 * Compares the last notice id the user has seen, stored in preferences, with the newest one
	 * known to the app. For example, stored 5 and latest 7 give a single more/notices row with
	 * count 1, while stored 7 removes the row. The count is added only when it is currently 0, so
	 * repeated logins never raise it above 1.
	 */
	public void checkNoticesId() {
		long currNoticesId = mPref.getLong("notices_id_key", 0);
		if (currNoticesId < mApp.last_notices_id) {
			if (Imps.Notifications.getNotificationCount(getContentResolver(),
					"more", "notices", 0) == 0) {
				Imps.Notifications.addNotificationCount(getContentResolver(),
						"more", "notices", 0, 1);
			}

		} else {
			Imps.Notifications.removeNotificationCount(getContentResolver(),
					"more", "notices", 0);
		}
	}

	public void checkItemStore() {
		// A server time of 0 leaves the badge row untouched rather than removing it.
		if (mApp.last_sticker_time > 0) {
			long currLastStickerTime = mPref.getLong(
					"item_store_sticker_last_time", 0);
			// Sticker updates use index 3 and theme updates use index 2 under more/itemstore, so
			// the two badges are raised and cleared independently.
			if (currLastStickerTime < mApp.last_sticker_time) {
				if (Imps.Notifications.getNotificationCount(
						getContentResolver(), "more", "itemstore", 3) == 0) {
					Imps.Notifications.addNotificationCount(
							getContentResolver(), "more", "itemstore", 3, 1);
				}
			} else {
				Imps.Notifications.removeNotificationCount(
						getContentResolver(), "more", "itemstore", 3);
			}
		}

		if (mApp.last_theme_time > 0) {
			long currLastThemeTime = mPref.getLong(
					"item_store_theme_last_time", 0);
			if (currLastThemeTime < mApp.last_theme_time) {
				if (Imps.Notifications.getNotificationCount(
						getContentResolver(), "more", "itemstore", 2) == 0) {
					Imps.Notifications.addNotificationCount(
							getContentResolver(), "more", "itemstore", 2, 1);
				}
			} else {
				Imps.Notifications.removeNotificationCount(
						getContentResolver(), "more", "itemstore", 2);
			}
		}
	}

	/**
	 * Same pattern as checkNoticesId but for help content, kept under more/setting index 3; index
	 * 1 of that row belongs to checkAppVersion.
	 */
	public void checkHelpId() {
		long currHelpId = mPref.getLong("help_id_key", 0);
		if (currHelpId < mApp.last_help_id) {
			if (Imps.Notifications.getNotificationCount(getContentResolver(),
					"more", "setting", 3) == 0) {
				Imps.Notifications.addNotificationCount(getContentResolver(),
						"more", "setting", 3, 1);
			}

		} else {
			Imps.Notifications.removeNotificationCount(getContentResolver(),
					"more", "setting", 3);
		}
	}

	/**
	 * Raises more/setting index 1 when the server's versionCode string is numerically above the
	 * installed one, for example server "120" against an installed 118. A non-numeric string
	 * throws inside Integer.valueOf and is caught, so in that case the badge is neither added nor
	 * removed.
	 */
	public void checkAppVersion() {
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// Stays 0 if no package info comes back, so any positive server code then counts as
			// newer.
			int current_versionCode = 0;
			if (pInfo != null) {
				current_versionCode = pInfo.versionCode;
			}

			if (mApp.versionCode != null
					&& Integer.valueOf(mApp.versionCode) > current_versionCode) {

				if (Imps.Notifications.getNotificationCount(
						getContentResolver(), "more", "setting", 1) == 0) {
					Imps.Notifications.addNotificationCount(
							getContentResolver(), "more", "setting", 1, 1);
				}

			} else {
				Imps.Notifications.removeNotificationCount(
						getContentResolver(), "more", "setting", 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts on the policy string from the server. "update" offers an optional update through
	 * verifyVersionCode, "mandatory" shows a blocking dialog, and null or any other value does
	 * nothing. The method runs from onConnectionLogined and again on every onResume, so a
	 * mandatory dialog returns each time the activity resumes.
	 */
	public void checkAppPolicy() {

		if (mApp.appPolicy != null) {
			if (mApp.appPolicy.equals("update")) {
				verifyVersionCode(mApp.versionName, mApp.versionCode,
						mApp.apkUrl, false, mApp.showUpdateDialog);
			} else if (mApp.appPolicy.equals("mandatory")) {
				// The dialog is not cancelable, so back presses cannot dismiss it; its only exit
				// is the OK button, which closes the activity.
				final Dialog dlg = new Dialog(this);
				dlg.setCancelable(false);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(R.layout.msgdialog);
				dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				TextView summary = (TextView) dlg.findViewById(R.id.summary);
				TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
				TextView desc = (TextView) dlg.findViewById(R.id.msgcontent);

				title.setText(getString(R.string.picatalk));
				summary.setText(getString(R.string.update_title));
				summary.setVisibility(View.VISIBLE);

				String current_version = null;
				int current_versionCode = 0;
				try {
					PackageInfo pInfo = this.getPackageManager()
							.getPackageInfo(getPackageName(), 0);
					if (pInfo != null) {
						current_version = pInfo.versionName;
						current_versionCode = pInfo.versionCode;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Without the installed version name, no dialog is shown at all.
				if (current_version != null) {
					desc.setText(getString(R.string.have_to_update_desc,
							mApp.versionName, mApp.versionCode,
							current_version, current_versionCode));

					Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
					dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if (MainTabNavigationActivity.this != null
										&& !MainTabNavigationActivity.this
												.isFinishing())
									dlg.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}

							// finish runs even if dismissing failed, so the activity always closes
							// on OK.
							finish();
						}
					});

					// Showing a dialog on a finishing activity can fail, hence the check and the
					// catch around show.
					if (this != null && !this.isFinishing()) {
						try {
							dlg.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}

		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Marks only the chosen tab view as selected so its state drawables switch; tab views the
		// strip has not built yet are skipped.
		for (int i = 0; i < intNumOfPages; i++) {
			View tabView = tabs.getTab(i);

			if (tabView != null) {
				if (i == position) {
					tabView.setSelected(true);
				} else
					tabView.setSelected(false);
			}

		}

		// Friends page: the search, edit and settings items appear and the chat items hide. The
		// menu items stay null until onCreateOptionsMenu runs, hence every null check, and
		// onCreateOptionsMenu repeats the hiding for the other pages for the same reason.
		if (position == 0) {
			if (mSearchMenuItem != null) {
				// An expanded search is collapsed on every page change, and collapsing also clears
				// the friend filter through onMenuItemActionCollapse.
				if (mSearchMenuItem.isActionViewExpanded())
					mSearchMenuItem.collapseActionView();
				mSearchMenuItem.setVisible(true);
			}

			if (mFriendEditMenuItem != null) {
				mFriendEditMenuItem.setVisible(true);
			}
			if (mFriendSettingMenuItem != null) {
				mFriendSettingMenuItem.setVisible(true);
			}
			if (mChatListEditMenuItem != null) {
				mChatListEditMenuItem.setVisible(false);
			}
			if (mChatOptionMenuItem != null) {
				mChatOptionMenuItem.setVisible(false);
			}

			// Each tab icon comes from the theme by key first, "_p" for the selected tab and "_n"
			// for the others, and falls back to the bundled drawable when the theme has none. The
			// same four blocks repeat in every branch, and only the selected tab changes.
			View view = tabs.getTab(0);
			if (view != null) {

				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_friend_icon_p", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_friends_sel));
				}
			}

			view = tabs.getTab(1);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_chatting_icon_n", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_chat));
				}
			}
			view = tabs.getTab(2);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_find_icon_n", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_find));
				}
			}
			view = tabs.getTab(3);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_more_icon_n", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_more));
				}
			}

			// List navigation comes back only on the friends page; selectSpinner then realigns the
			// spinner with the fragment's current friend type.
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			selectSpinner();
		} else if (position == 1) {
			// Chat page: only the chat edit and new-chat items show, and a plain title replaces
			// the spinner.
			if (mSearchMenuItem != null) {
				if (mSearchMenuItem.isActionViewExpanded())
					mSearchMenuItem.collapseActionView();
				mSearchMenuItem.setVisible(false);
			}
			if (mFriendEditMenuItem != null) {
				mFriendEditMenuItem.setVisible(false);
			}
			if (mFriendSettingMenuItem != null) {
				mFriendSettingMenuItem.setVisible(false);
			}
			if (mChatListEditMenuItem != null)
				mChatListEditMenuItem.setVisible(true);
			if (mChatOptionMenuItem != null)
				mChatOptionMenuItem.setVisible(true);

			View view = tabs.getTab(0);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_friend_icon_n", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_friends));
				}

			}

			view = tabs.getTab(1);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_chatting_icon_p", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_chat_sel));
				}
			}

			view = tabs.getTab(2);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_find_icon_n", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_find));
				}

			}
			view = tabs.getTab(3);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_more_icon_n", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_more));
				}

			}

			// Standard mode hides the spinner, so the title set next takes its place.
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			setActionBarTitle(getString(R.string.title_chat));
		} else if (position == 2) {
			// Find page: every custom menu item is hidden.
			if (mSearchMenuItem != null) {
				if (mSearchMenuItem.isActionViewExpanded())
					mSearchMenuItem.collapseActionView();
				mSearchMenuItem.setVisible(false);
			}
			if (mFriendEditMenuItem != null) {
				mFriendEditMenuItem.setVisible(false);
			}
			if (mFriendSettingMenuItem != null) {
				mFriendSettingMenuItem.setVisible(false);
			}

			if (mChatListEditMenuItem != null) {
				mChatListEditMenuItem.setVisible(false);
			}
			if (mChatOptionMenuItem != null) {
				mChatOptionMenuItem.setVisible(false);
			}

			View view = tabs.getTab(0);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_friend_icon_n", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_friends));
				}

			}
			view = tabs.getTab(1);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_chatting_icon_n", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_chat));
				}

			}
			view = tabs.getTab(2);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_find_icon_p", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_find_sel));
				}

			}

			view = tabs.getTab(3);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_more_icon_n", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_more));
				}

			}

			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

			setActionBarTitle(getString(R.string.title_find));
		} else if (position == 3) {
			// More page: every custom menu item is hidden, as on the find page.
			if (mSearchMenuItem != null) {
				if (mSearchMenuItem.isActionViewExpanded())
					mSearchMenuItem.collapseActionView();
				mSearchMenuItem.setVisible(false);

			}
			if (mFriendEditMenuItem != null) {
				mFriendEditMenuItem.setVisible(false);
			}
			if (mFriendSettingMenuItem != null) {
				mFriendSettingMenuItem.setVisible(false);
			}

			if (mChatListEditMenuItem != null) {
				mChatListEditMenuItem.setVisible(false);
			}
			if (mChatOptionMenuItem != null) {
				mChatOptionMenuItem.setVisible(false);
			}

			View view = tabs.getTab(0);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_friend_icon_n", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_friends));
				}
			}
			view = tabs.getTab(1);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_chatting_icon_n", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_chat));
				}
			}
			view = tabs.getTab(2);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_find_icon_n", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_find));
				}
			}
			view = tabs.getTab(3);
			if (view != null) {
				ImageView img = (ImageView) view.findViewById(R.id.image);
				if (img != null) {
					Drawable drawable = mApp.getDrawable(
							"thm_tab_more_icon_p", true);
					if (drawable != null)
						img.setImageDrawable(drawable);
					else
						img.setImageDrawable(getResources().getDrawable(
								R.drawable.tab_more_sel));
				}
			}

			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionbar.setDisplayShowTitleEnabled(true);

			setActionBarTitle(getString(R.string.title_more));
		}
	}

	@TargetApi(16)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The search view is built in code from the action bar's themed context so its widgets
		// match the bar.
		searchView = new SearchView(actionbar.getThemedContext());
		searchView.setQueryHint(getString(R.string.search));
		searchView.setOnQueryTextListener(this);
		searchView.setOnSuggestionListener(this);

		// The inner text field is found by the library's own view id so its hint and text colours
		// can be themed.
		AutoCompleteTextView searchText = (AutoCompleteTextView) searchView
				.findViewById(R.id.abs__search_src_text);
		searchText.setHintTextColor(this.getResources()
				.getColor(R.color.white));

		ColorStateList colorStateList = mApp.getThemeColorStateList(
				"thm_action_bar_title_font_color", true);
		// A theme colour, when present, overrides the white hint set just above, for both the text
		// and the hint.
		if (colorStateList != null) {
			searchText.setTextColor(colorStateList);
			searchText.setHintTextColor(colorStateList);

		} else
			searchText.setTextColor(this.getResources()
					.getColor(R.color.white));

		// The search plate background uses the theme drawable if there is one, else the bundled
		// one.
		View searchPlate = searchView
				.findViewById(R.id.abs__search_plate);
		if (searchPlate != null) {
			Drawable drawable = mApp.getDrawable(
					"thm_action_bar_search_field_bg", true);

			if (drawable == null) {
				searchPlate.setBackgroundResource(R.drawable.actionbar_searchview_bg);
			} else {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					searchPlate.setBackground(drawable);
				else
					searchPlate.setBackgroundDrawable(drawable);
			}
		}

		ImageView searchXIcon = (ImageView) searchView
				.findViewById(R.id.abs__search_close_btn);
		if (searchXIcon != null) {
			Drawable drawable = mApp.getDrawable(
					"thm_action_bar_search_field_x_icon", true);
			if (drawable != null)
				searchXIcon.setImageDrawable(drawable);
		}

		// Added in code before the XML menu is inflated, so this item comes first in the menu.
		mSearchMenuItem = menu.add(R.string.action_search);
		Drawable drawable = mApp.getDrawable("thm_action_bar_search_icon",
				false);
		// Without a theme icon only the bundled icon is set; with one, the same image is also
		// embedded in the hint.
		if (drawable == null)
			mSearchMenuItem.setIcon(R.drawable.action_bar_search_icon);
		else {
			mSearchMenuItem.setIcon(drawable);
			try {
				Drawable searchIcon = mApp.getDrawable(
						"thm_action_bar_search_icon", false);
				// Builds a hint of three spaces plus the search text and replaces the middle space
				// (characters 1 to 2) with the icon. Both bounds are 1.25 times the text size, so
				// a 32-pixel text size gives a 40 by 40 icon. Any failure leaves the plain hint.
				SpannableStringBuilder stopHint = new SpannableStringBuilder(
						"   ");
				stopHint.append(getString(R.string.search));
				Float rawTextSize = searchText.getTextSize();
				int textSize = (int) (rawTextSize * 1.25);
				searchIcon.setBounds(0, 0, (int) (rawTextSize * 1.25), textSize);
				stopHint.setSpan(new ImageSpan(searchIcon), 1, 2,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				searchText.setHint(stopHint);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// COLLAPSE_ACTION_VIEW shows the icon first and expands into the search view on tap, which
		// drives the expand and collapse listener below.
		mSearchMenuItem.setActionView(searchView);
		mSearchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		mSearchMenuItem
				.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {

						// The home view's parent is the action bar container searched below;
						// without a home view nothing is re-themed.
						final View view = findViewById(android.R.id.home);
						if (view == null)
							return true;

						final ViewGroup actionBarView = (ViewGroup) view
								.getParent();
						if (actionBarView != null) {
							// Posted to the action bar view's queue, so it runs after the current
							// expand handling finishes.
							actionBarView.post(new Runnable() {
								@Override
								public void run() {
									try {
										// Resolves the platform up id by name, climbs two parents
										// from that view and scans their child groups for the one
										// holding the up view. It then gives that view the theme's
										// back indicator, or the bundled back icon. Any failure,
										// including an up view that cannot be found, lands in the
										// catch and is only logged.
										final int upId = getResources()
												.getIdentifier("android:id/up",
														null, null);
										final View upView = actionBarView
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
												for (int i = 0; i < childCount; i++) {
													View childView = viewGroup
															.getChildAt(i);
													if (childView instanceof ViewGroup) {
														ViewGroup homeView = (ViewGroup) childView;
														View homeUpView = homeView
																.findViewById(upId);
														if (homeUpView != null) {
															if (homeUpView instanceof ImageView) {
																Drawable drawable = mApp
																		.getThemeDrawable(
																				"thm_actionbar_back_indicator",
																				true);

																if (drawable != null) {
																	((ImageView) homeUpView)
																			.setImageDrawable(drawable);
																} else {
																	((ImageView) homeUpView)
																			.setImageResource(R.drawable.action_bar_back_icon);
																}
															}
														}
													}
												}
											}
										}
									} catch (Exception e) {
										DebugConfig
												.error("SearchMenuItem Expanded",
														"error=" + e.toString());
									}
								}
							});
						}
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Collapsing clears the friend filter so the full list returns.
						FriendListFragment fragment = getFriendListFragment();
						if (fragment != null)
							fragment.doFilter("");
						return true;
					}
				});

		// XML items are inflated after the search item; the lookups below assume these ids exist
		// in that menu.
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.activity_main_actions, menu);
		mFriendEditMenuItem = menu.findItem(R.id.action_friend_edit);
		mFriendSettingMenuItem = menu.findItem(R.id.action_friend_settings);

		drawable = mApp.getThemeDrawable("thm_action_bar_setting_icon", true);
		if (drawable != null)
			mFriendSettingMenuItem.setIcon(drawable);
		drawable = mApp.getThemeDrawable("thm_action_bar_edit_icon", true);
		if (drawable != null)
			mFriendEditMenuItem.setIcon(drawable);

		mChatListEditMenuItem = menu.findItem(R.id.action_chat_edit);

		// Attaching an intent lets the menu framework start the chat-list editor itself when the
		// item is chosen, since onOptionsItemSelected has no branch for this id and passes it to
		// super.
		Intent intentChatListEdit = new Intent(this, FriendListEditActivity.class);
		intentChatListEdit.putExtra("call_from",
				FriendListEditActivity.CALL_FROM_CHAT_EDIT);

		drawable = mApp.getThemeDrawable("thm_action_bar_edit_icon", true);
		if (drawable != null)
			mChatListEditMenuItem.setIcon(drawable);

		mChatListEditMenuItem.setIntent(intentChatListEdit);

		mChatOptionMenuItem = menu.findItem(R.id.action_chat_option);
		drawable = mApp.getThemeDrawable("thm_action_bar_new_chat_icon", true);
		if (drawable != null)
			mChatOptionMenuItem.setIcon(drawable);

		// The popup is rebuilt on each menu creation; its entries start activities directly.
		initChatOptionPopWindow();

		// Chat items start hidden; onPageSelected reveals them on the chat page.
		mChatOptionMenuItem.setVisible(false);
		mChatListEditMenuItem.setVisible(false);

		// onPageSelected may have run before these items existed, so on any page other than
		// friends the friend items are hidden here, posted to run after menu setup.
		if (mViewPager.getCurrentItem() != 0) {
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					// hide the friend list actions on other tabs
					mSearchMenuItem.setVisible(false);
					mFriendEditMenuItem.setVisible(false);
					mFriendSettingMenuItem.setVisible(false);
				}
			});
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds the two-entry new-chat popup shown from the chat option menu item. Text defaults to
	 * white and takes the theme's default colour when one is provided; each icon likewise prefers
	 * the theme drawable. Both entries open ChooseFriendsActivity and differ only in the call_from
	 * extra, and clicks are matched by action id, not by position.
	 */
	private void initChatOptionPopWindow() {
		int textColor = this.getResources().getColor(R.color.white);
		ColorStateList colorStateList = mApp.getThemeColorStateList("thm_action_bar_drop_down_item_text_color", true);
		if (colorStateList != null) {
			textColor = colorStateList.getDefaultColor();
		}

		Drawable drawable;

		QuickActionItem groupChatItem;
		drawable = mApp.getDrawable("thm_action_bar_drop_down_group_chat_icon", true);
		if (drawable != null) {
			groupChatItem = new QuickActionItem(ID_GROUP_CHAT, getString(R.string.group_chat), drawable, textColor);
		} else {
			groupChatItem = new QuickActionItem(ID_GROUP_CHAT, getString(R.string.group_chat), getResources().getDrawable(R.drawable.groupchat_icon), textColor);
		}
		QuickActionItem oneChatItem;
		drawable = mApp.getDrawable("thm_action_bar_drop_down_one_chat_icon", true);
		if (drawable != null) {
			oneChatItem = new QuickActionItem(ID_ONE_CHAT, getString(R.string.action_one_chat), drawable, textColor);
		} else {
			oneChatItem = new QuickActionItem(ID_ONE_CHAT, getString(R.string.action_one_chat), getResources().getDrawable(R.drawable.onechat_icon), textColor);
		}

		chatOptionQuickActionPopup = new QuickActionPopup(this, 1);
		chatOptionQuickActionPopup.addActionItem(groupChatItem);
		chatOptionQuickActionPopup.addActionItem(oneChatItem);

		chatOptionQuickActionPopup
				.setOnActionItemClickListener(new QuickActionPopup.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickActionPopup source, int pos,
							int actionId) {
						if (actionId == ID_GROUP_CHAT) {
							Intent i = new Intent(MainTabNavigationActivity.this,
									ChooseFriendsActivity.class);
							i.putExtra("call_from",
									ChooseFriendsActivity.CALL_FROM_GROUP_CHAT);
							startActivity(i);
						} else if (actionId == ID_ONE_CHAT) {
							Intent i = new Intent(MainTabNavigationActivity.this,
									ChooseFriendsActivity.class);
							i.putExtra("call_from",
									ChooseFriendsActivity.CALL_FROM_ONE_CHAT);
							startActivity(i);
						}
					}
				});

		chatOptionQuickActionPopup
				.setOnDismissListener(new QuickActionPopup.OnDismissListener() {
					@Override
					public void onDismiss() {
					}
				});

		drawable = mApp.getThemeDrawable("thm_action_bar_drop_down_item_bg", false);
		if (drawable != null)
			chatOptionQuickActionPopup.setBackgroundDrawables(drawable, null, null);
	}

	/**
	 * Friend settings and friend edit are consumed here and return true; home and chat option fall
	 * through to super, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_friend_settings) {
			Intent i = new Intent(this, ManageFriendsActivity.class);
			startActivity(i);
			return true;
		} else if (id == R.id.action_friend_edit) {
			// friend_type stays -1 when the fragment is missing, and the fragment itself may
			// report -1; in either case the editor is not opened.
			int friend_type = -1;
			FriendListFragment fragment = getFriendListFragment();
			if (fragment != null)
				friend_type = fragment.getFriendType();
			if (friend_type != -1) {
				Intent i = new Intent(this, FriendListEditActivity.class);
				i.putExtra("call_from",
						FriendListEditActivity.CALL_FROM_FRIEND_EDIT);
				startActivity(i);
			}
			return true;
		} else if (id == android.R.id.home) {
		} else if (id == R.id.action_chat_option) {
			// The popup is anchored to the menu item's on-screen view; if that view cannot be
			// found, nothing is shown.
			if (chatOptionQuickActionPopup != null) {
				View chatOptionMenuView = findViewById(R.id.action_chat_option);
				if (chatOptionMenuView != null) {
					chatOptionQuickActionPopup.show(chatOptionMenuView);
				}
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Submitting is consumed and does nothing, since filtering already happens on each keystroke.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	/**
	 * Filters the friend list on every text change; returning false leaves the search view's own
	 * handling in place.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		FriendListFragment fragment = getFriendListFragment();
		if (fragment != null) {
			fragment.doFilter(newText);
		}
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

	/**
	 * Spinner positions map one to one onto friend types (0 to 0, 1 to 1, 2 to 2); any other
	 * position keeps the current type but still reloads the list. The adapter is told the
	 * selection even when the fragment is not available yet, so the spinner's highlighted entry
	 * stays in step.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		FriendListFragment fragment = getFriendListFragment();

		if (fragment != null) {
			switch (itemPosition) {
			case 0:
				fragment.setFriendType(0);
				break;
			case 1:
				fragment.setFriendType(1);
				break;
			case 2:
				fragment.setFriendType(2);
				break;
			default:
				break;
			}
			fragment.showFriendList();
		}

		mTitleAdapter.setSelIndex(itemPosition);
		return true;
	}

	/**
	 * Posts notification 7000, which this activity observes and answers with onConnectionLogined,
	 * so every resume reruns the badge checks. When the global flag asks for it, a friend-list
	 * reload broadcast is sent and the flag is cleared, so that reload fires once.
	 */
	private void doSyncIfNeed() {
		NotificationCenter.getInstance().postNotificationName(7000, 0);

		if (GlobalVariable.needSynchronization) {
			Intent updateFriendListIntent = new Intent(
					BROADCAST_FRIEND_LIST_RELOAD);
			this.sendBroadcast(updateFriendListIntent);

			GlobalVariable.needSynchronization = false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only a successful return from the chat-list picker switches to the chat tab; other
		// results change nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_SELECT_CHAT_LIST) {
				if (mViewPager != null)
					mViewPager.setCurrentItem(1);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing, so this activity, its
		// receiver and its observers stay alive.
		moveTaskToBack(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered only if it was created in onCreate.
		super.onDestroy();
		if (updateBroadcaseReceiver != null)
			unregisterReceiver(updateBroadcaseReceiver);

		if (mSignInHelper != null) {
			mSignInHelper.stop();
		}
		// The sticker and sample image loaders are static on MessageView, so their caches are
		// released here when the main screen goes away.
		try {
			if (MessageView.mStickerBitmapBackgroundLoader != null) {
				MessageView.mStickerBitmapBackgroundLoader.recycleCache();
				MessageView.mStickerBitmapBackgroundLoader.Reset();
			}

			if (MessageView.mSampleImageBackgroundLoader != null) {
				MessageView.mSampleImageBackgroundLoader.recycleCache();
				MessageView.mSampleImageBackgroundLoader.Reset();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Set by deleteAppData. The wipe and restart happen only once the activity is being
		// destroyed, for example after the change-account dialog's OK calls finish.
		if (b_delaccount) {
			resetApp();
		}

		// unregistering notifications in this class
		NotificationCenter.getInstance().removeObserver(this, 1000);
		// This list mirrors the addObserver calls in onCreate; keep the two in sync.
		NotificationCenter.getInstance().removeObserver(this, 6000);
		NotificationCenter.getInstance().removeObserver(this, 7000);
		NotificationCenter.getInstance().removeObserver(this, 70000);
		NotificationCenter.getInstance().removeObserver(this, 7001);
		NotificationCenter.getInstance().removeObserver(this, 80001);
		NotificationCenter.getInstance().removeObserver(this, 80002);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so a mandatory update dialog reappears whenever the user comes
		// back.
		checkAppPolicy();

		// onResume runs on the main thread, so runOnUiThread executes doSyncIfNeed immediately
		// rather than deferring it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				doSyncIfNeed();
			}
		});

		// A pending contact restore is retried on each resume until the server answers without an
		// "error" key.
		boolean restore_contact = ((mPref.getInt("restore_contact", 0) == 0) ? false
				: true);

		if (restore_contact) {
			// Local provider id read fresh from preferences; it shadows the field of the same
			// name.
			long mProviderId = mPref.getLong("PicaProviderID", -1);
			IImConnection conn = mApp.getConnection(mProviderId);
			if (conn != null) {
				// The request is a flat key/value map turned into a string array for the
				// connection call, and the reply is turned back into a map the same way.
				Map<String, String> inParams = new HashMap<String, String>();
				inParams.put("class", "picaaccount");

				inParams.put("cmd", "restore_contact");
				inParams.put("resource", "yes");

				Map<String, String> outParams = null;
				try {
					outParams = GlobalFunc.stringArrayToMap(conn
							.getFindFriendManager().setQueryForResult(
									GlobalFunc.mapToStringArray(inParams)));

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (outParams != null) {
					if (!outParams.containsKey("error")) {
						mPref.putInt("restore_contact", 0);
					}
				}
			}
		}

		// AccountError 1 or 2 starts the delete or change-account flow; any other value continues
		// with the normal resume work.
		int accountError = mPref.getInt("AccountError", 0);

		if (accountError > 0 && accountError < 3)
			deleteAppData(accountError);
		else {
			// One-shot flag: it is cleared before acting, then the more tab is shown and settings
			// is opened on top of it.
			if (mPref.getInt("need_show_setting_activity", 0) == 1) {
				mPref.putInt("need_show_setting_activity", 0);
				mViewPager.setCurrentItem(3);

				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
			}

			try {
				// The local variable shadows the cached field but comes from the same getter.
				ChatListFragment chatListFragment = getChatListFragment();
				if (chatListFragment != null)
					chatListFragment.refreshChatRoomList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Full local reset: stop the service, terminate the app object, clear data and the database,
	 * zero the launcher badge, then schedule a restart. Errors while stopping are logged and the
	 * wipe continues regardless.
	 */
	private void resetApp() {
		try {
			mApp.stopService();
			mApp.onTerminate();
		} catch (Exception e) {
			DebugConfig.debug(getClass().getName(),
					"DeleteActivity.java / resetApp() / Exception : "
							+ e.toString());
		}

		mApp.clearApplicationData();
		mApp.truncateDatabase();

		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", 0);
		intent.putExtra("badge_count_package_name", getPackageName());

		String launcherClassName = GlobalFunc
				.getLauncherClassName(MainTabNavigationActivity.this);
		// The badge reset is broadcast only when the launcher class name is known.
		if (launcherClassName != null) {
			intent.putExtra("badge_count_class_name", launcherClassName);
			sendBroadcast(intent);
		}

		mApp.restartAppSoon(this);
	}

	/**
	 * BroadcastReceiver to receive UPDATE notifications.
	 */
	public class UpdaterBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Runs on the main thread for each matching broadcast; null actions are ignored, and
		 * unknown actions fall through every branch.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action != null) {

				// The reload also collapses any open search, which clears the friend filter
				// through the collapse listener, so the refreshed list is not left filtered by old
				// text.
				if (action.equals(BROADCAST_FRIEND_LIST_RELOAD)) {
					FriendListFragment fragment = getFriendListFragment();
					if (fragment != null)
						fragment.showFriendList();

					if (mSearchMenuItem != null)
						mSearchMenuItem.collapseActionView();

				} else if (action.equals(BROADCAST_DELETE_ACCOUNT)) {
					// Delete account and change account map to error types 1 and 2 of
					// deleteAppData.
					deleteAppData(1);
				} else if (action.equals(BROADCAST_CHANGE_ACCOUNT)) {
					deleteAppData(2);
				} else if (action.equals(BROADCAST_UPDATE_WIDGET)) {
					updateTabWidget();
				} else if (action.equals(BROADCAST_HAS_EVENT_QUESTION)) {
					// The flag is set before the more page refreshes, so showNotifyCount can take
					// it into account.
					ImApp.getInstance().existQuestion = true;

					AndroidUtility.RunOnUIThread(new Runnable() {

						@Override
						public void run() {
							MoreViewFragment moreViewFragment = getMoreViewFragment();

							if (moreViewFragment != null) {
								moreViewFragment.showNotifyCount();
							}
						}
					});
				} else if (action.equals(BROADCAST_HAS_STUDENTEVENT_INVITE)) {
					// The extras are passed through as they are; showStudentEventInvite shows at
					// most one such dialog at a time.
					String groupID = intent.getStringExtra("se_invite_groupid");
					String groupName = intent
							.getStringExtra("se_invite_groupname");
					String adminName = intent
							.getStringExtra("se_invite_adminname");
					showStudentEventInvite(groupID, groupName, adminName);
				} else if (action.equals(BROADCAST_HAS_STUDENTEVENT_INSERT)) {
					intent.getStringExtra("se_insert_username");

					DebugConfig
							.error("do_log/hcb",
									"-------------------MainTab BROADCAST_HAS_STUDENTEVENT_INSERT---");

					// Member inserts are handled only with a live connection; otherwise a service
					// error toast ends the handling.
					long mProviderId = mPref.getLong("PicaProviderID", -1);
					IImConnection conn = mApp.getConnection(mProviderId);
					if (conn == null) {
						GlobalFunc.showToast(getBaseContext(),
								R.string.service_error, false);
						return;
					} else {
						// Group info is rebuilt so the room address uses the current group name
						// and id.
						myGroupInfo = new StudentEventMyGroupInfo(
								getCurrentActivity());

						// The room address is "Student Group(name-id)@conference." plus the server
						// domain, lowercased, with spaces and apostrophes turned into underscores.
						// For example, group "Ann's Team" with id 42 gives
						// "student_group(ann_s_team-42)@conference." followed by the lowercased
						// domain.
						String mChatRoomAddress = "Student Group("
								+ myGroupInfo.myGroupName + "-"
								+ myGroupInfo.myGroupID
								+ ")@conference." + GlobalConstrants.server_domain;
						mChatRoomAddress = mChatRoomAddress.toLowerCase()
								.replace(' ', '_').replace('\'', '_');

						DebugConfig
								.error("do_log/hcb",
										"-------------------MainTab BROADCAST_HAS_STUDENTEVENT_INSERT--2-"
												+ mChatRoomAddress);
						try {
							IChatSessionManager manager = conn
									.getChatSessionManager();
							IChatSession session = manager
									.getChatSession(mChatRoomAddress);
							// Members are invited only into a session the manager already has; no
							// room is created here.
							if (session != null) {
								inviteNoChatMembers(session);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Adapter class to provide Fragments to ViewPager and to keep track of tab
	 * information.
	 * 
	 */

	public class TabsAdapter extends FragmentStatePagerAdapter implements
			PagerSlidingTabStrip.ViewTabProvider {

		/**
		 * Class and arguments for one page; getItem instantiates a new fragment from them whenever
		 * the base adapter needs one.
		 */
		private final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(Class<?> _class, Bundle _args) {
				clss = _class;
				args = _args;
			}
		}

		private Context mContext;
		private ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		private LayoutInflater mInflater;
		private ViewPager mViewPager;

		/**
		 * Attaches itself to the pager at construction, so each later addTab's
		 * notifyDataSetChanged updates the pager directly.
		 */
		public TabsAdapter(SherlockFragmentActivity fa, ViewPager pager) {

			super(fa.getSupportFragmentManager());
			mContext = fa;
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		/**
		 * Supplies the tab strip's view for each page; positions beyond 3 get null.
		 */
		@Override
		public View getPageView(int position) {
			View view = null;

			if (position == 0) {
				view = mInflater.inflate(R.layout.tab_friends, null);
			} else if (position == 1) {
				view = mInflater.inflate(R.layout.tab_chat, null);
			} else if (position == 2) {
				view = mInflater.inflate(R.layout.tab_find, null);
			} else if (position == 3) {
				view = mInflater.inflate(R.layout.tab_more, null);
			}

			return view;
		}

		/**
		 * Appends a page; its index equals the number of tabs added before it.
		 */
		public void addTab(Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(clss, args);
			mTabs.add(info);
			notifyDataSetChanged();
		}

		/**
		 * Called by the base adapter when it needs a fragment for a position; instantiate uses the
		 * stored class name and arguments, which are null for every tab added here.
		 */
		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			Fragment fragment = Fragment.instantiate(mContext,
					info.clss.getName(), info.args);
			return fragment;
		}

		/**
		 * Reads the base adapter's private list by reflection, whose index equals the page
		 * position. It returns null when the list is shorter than the position, and an entry can
		 * itself be null for a page that has not been created or has been destroyed. Any
		 * reflection failure reaches callers as a RuntimeException.
		 */
		public Fragment getFragment(int fragmentPos) {
			try {
				// reads the adapter's private fragment list
				Field f = FragmentStatePagerAdapter.class
						.getDeclaredField("mFragments");
				f.setAccessible(true);
				ArrayList<Fragment> fragments = (ArrayList<Fragment>) f
						.get(this);

				return (fragments.size() > fragmentPos) ? fragments
						.get(fragmentPos) : null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

	}

	/**
	 * Asks the connection's chat session manager to refresh its notification count; a missing
	 * connection or any failure, remote or not, is silently ignored.
	 */
	public void showAppNotifyIcon(long providerId) {
		IImConnection conn = mApp.getConnection(providerId);

		if (conn != null) {
			try {

				IChatSessionManager chatSessionMgr = conn
						.getChatSessionManager();
				if (chatSessionMgr != null) {
					chatSessionMgr.showNotifyCount();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Does nothing while finishing. Otherwise, after the delay passed to RunOnUIThread, it reads
	 * the invitation row by id and shows the accept/decline dialog with that row's group and
	 * sender. The cursor is closed on both paths, before the dialog is shown when a row is found.
	 */
	public void showInvitationDialog(final long id) {
		if (MainTabNavigationActivity.this.isFinishing())
			return;

		ImApp.getInstance().RunOnUIThread(new Runnable() {
			@Override
			public void run() {
				ContentResolver resolver = getContentResolver();
				Uri uri = ContentUris.withAppendedId(
						Imps.Invitation.CONTENT_URI, id);
				Cursor cursor = resolver.query(uri, new String[] {
						"groupName", "sender", "note" }, null, null, null);

				if (cursor.moveToFirst()) {
					String groupName = cursor.getString(cursor
							.getColumnIndex("groupName"));
					String senderName = cursor.getString(cursor
							.getColumnIndex("sender"));
					cursor.close();
					showConfirmDialog(CONFIRM_GROUP_CHAT_INVITE, id, senderName,
							groupName);
				} else {
					cursor.close();
				}
			}
		}, 500);
	}

	/**
	 * Opens the chat room with the contact id, address, nickname and provider extras, then
	 * switches to the chat tab so that returning lands there. The result is always false.
	 */
	private boolean startChat(long contactId, String address, String nickName,
			long providerId) {
		Intent i = new Intent(this, ChatRoomActivity.class);
		i.putExtra("chatContactId", contactId);
		i.putExtra("contactName", address);
		i.putExtra("nickname", nickName);
		i.putExtra("providerId", providerId);

		startActivity(i);
		if (mViewPager != null)
			mViewPager.setCurrentItem(1);
		return false;
	}

	public AbsListView getFriendList() {
		FriendListFragment fragment = getFriendListFragment();

		if (fragment != null)
			return fragment.getFriendList();

		return null;
	}

	/**
	 * Clearing the stored intent makes getIntent return null afterwards, so later reads of it do
	 * not handle the same intent again.
	 */
	private void resolveIntent(Intent intent) {
		doResolveIntent(intent);
		setIntent(null);
	}

	/**
	 * Dispatches on the intent action. Each action-driven branch first checks
	 * loaded_maintabactivity, which onPostCreate sets to 1; while it is still 0, the activity
	 * finishes instead of acting. After the action branches, a share_file_path extra opens the
	 * friend chooser for file sharing whatever the action was, unless a branch returned early.
	 */
	private void doResolveIntent(Intent intent) {
		int isLoadedMainTab = mPref.getInt("loaded_maintabactivity", 0);

		if ("android.intent.action.IM_MANAGE_SUBSCRIPTION".equals(intent
				.getAction())) {

			if (isLoadedMainTab == 0) {
				finish();
				return;
			}

			long providerId = intent.getLongExtra("providerId", -1);
			String fromAddress = intent.getStringExtra("from");
			int sub_type = intent.getIntExtra("subscriptionType", -1);

			// Both provider and sender are required, or the activity finishes. Subscription type 3
			// opens the find tab; other types leave the current tab.
			if (providerId != -1 && fromAddress != null) {

				if (sub_type == 3) {
					mViewPager.setCurrentItem(2);
				}
			} else
				finish();
		} else if ("android.intent.action.PICA_VERSION_UPDATE".equals(intent
				.getAction())) {
			if (isLoadedMainTab == 0) {
				finish();
				return;
			}
			String url = intent.getStringExtra("app_url");

			Intent i = new Intent(this, VersionUpdateActivity.class);
			i.putExtra("app_url", url);
			startActivity(i);
		} else if ("android.intent.action.EVENT_QUESTION".equals(intent
				.getAction())) {
			if (isLoadedMainTab == 0) {
				finish();
				return;
			}

			// When not yet logged in, the event screen is retried once after a delay and opened
			// only if login has completed by then; otherwise the request is dropped.
			if (!ImApp.getInstance().isServerLogined()) {
				AndroidUtility.RunOnUIThread(new Runnable() {
					public void run() {
						if (ImApp.getInstance().isServerLogined()) {
							Intent i = new Intent(MainTabNavigationActivity.this,
									StudentEventMainActivity.class);
							startActivity(i);
						}
					}
				}, 2000);
				return;
			}

			Intent i = new Intent(this, StudentEventMainActivity.class);
			startActivity(i);

		} else if ("android.intent.action.STUDENTEVENT_INVITE"
				.equals(intent.getAction())) {
			DebugConfig
					.error("do_log/setCipherSuites",
							"------------------- MainTab - ImServiceConstants.ACTION_STUDENTEVENT_INVITE.equals---");

		} else {
			// No known action: a content URI opens a chat, and without one an accountId extra
			// opens the friends tab.
			Uri data = intent.getData();

			if (data != null) {
				if (isLoadedMainTab == 0) {
					finish();
					return;
				}

				// URIs with the immu scheme are skipped; others are resolved by MIME type, and
				// only chat items are handled.
				if (data.getScheme() == null
						|| !data.getScheme().equals("immu")) {
					String type = getContentResolver().getType(data);
					if ("vnd.android.cursor.item/imps-chats".equals(type)) {

						// The last path segment is the contact id, and the contact row supplies
						// the provider, username and nickname for startChat.
						long requestedContactId = ContentUris.parseId(data);

						Uri.Builder builder = Imps.Contacts.CONTENT_URI.buildUpon();
						ContentUris.appendId(builder, requestedContactId);
						Cursor cursor = getContentResolver().query(
								builder.build(), CHAT_PROJECTION, null, null,
								null);

						try {
							// A null or empty cursor opens nothing; the finally block closes the
							// cursor either way.
							if (cursor != null && cursor.getCount() > 0) {
								cursor.moveToFirst();

								long contactId = cursor
										.getLong(cursor
												.getColumnIndexOrThrow("_id"));
								String address = cursor
										.getString(cursor
												.getColumnIndexOrThrow("username"));
								String nickname = cursor
										.getString(cursor
												.getColumnIndexOrThrow("nickname"));

								long providerId = cursor
										.getLong(cursor
												.getColumnIndexOrThrow("provider"));

								startChat(contactId, address, nickname,
										providerId);
							}
						} finally {
							if (cursor != null)
								cursor.close();
						}

					}
				}

			}
			else { 
				
				if (intent.hasExtra("accountId")){
					if (isLoadedMainTab == 0) {
						finish();
						return;
					}
					mViewPager.setCurrentItem(0);
	
				}
				
			}
		}

		// Other application에서 share 받을 때
		String share_file_path = intent.getStringExtra("share_file_path");
		// Path and type are passed on to the chooser unchanged.
		if (share_file_path != null) {
			Intent i = new Intent(this, ChooseFriendsActivity.class);
			i.putExtra("call_from",
					ChooseFriendsActivity.CALL_FROM_FILE_SHARE);
			i.putExtra("share_file_path",
					intent.getStringExtra("share_file_path"));
			i.putExtra("share_file_type",
					intent.getStringExtra("share_file_type"));
			startActivity(i);
		}
	}

	/**
	 * Stores the new intent so getIntent sees it, then resolves it, which clears it again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		resolveIntent(intent);
	}

	/**
	 * Builds the group-chat invitation dialog; only CONFIRM_GROUP_CHAT_INVITE gets the group icon,
	 * button labels and listeners. Accept calls acceptInvitation on the connection for the current
	 * provider and closes the dialog; if that throws, a service error toast appears and the dialog
	 * stays open for another try. Decline ignores failures from rejectInvitation and always
	 * closes. Outside taps do not dismiss it, and errors while building are only logged.
	 */
	public void showConfirmDialog(int res, final long id,
			final String senderName, final String groupName) {

		if (MainTabNavigationActivity.this == null
				|| MainTabNavigationActivity.this.isFinishing())
			return;

		try {
			final Dialog dlg = new Dialog(this);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.confirm_dialog);
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
			title.setText(R.string.alert);

			CircularImageView profileImg = (CircularImageView) dlg
					.findViewById(R.id.profileImg);
			int color = this.getResources().getColor(R.color.white);
			profileImg.setBorderWidth(5);
			profileImg.setBorderColor(color);

			Bitmap bm = null;

			if (res == CONFIRM_GROUP_CHAT_INVITE) {
				bm = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.pica_group_chat);

			}

			if (bm != null) {
				profileImg.setImageBitmap(bm);
			}

			TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
			Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
			Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
			dlg_btn_cancel.setVisibility(View.VISIBLE);
			String contentStr = "";

			if (res == CONFIRM_GROUP_CHAT_INVITE) {
				dlg_btn_ok.setText(R.string.accept_invitation);
				dlg_btn_cancel.setText(R.string.decline_invitation);

				title.setText(R.string.notify_groupchat_label);
				contentStr = this.getResources().getString(
						R.string.group_chat_invite_notify_text, senderName);

				dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						long mProviderId = mPref.getLong("PicaProviderID", -1);
						IImConnection conn = mApp.getConnection(mProviderId);
						try {
							conn.acceptInvitation(id);
						} catch (Exception e) {
							e.printStackTrace();
							GlobalFunc.showToast(getBaseContext(),
									R.string.service_error, false);
							return;
						}

						try {
							dlg.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});

				dlg_btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						long mProviderId = mPref.getLong("PicaProviderID", -1);
						IImConnection conn = mApp.getConnection(mProviderId);
						try {
							conn.rejectInvitation(id);
						} catch (Exception e) {
						}

						try {
							dlg.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});

			}

			content.setText(contentStr);

			dlg.setCanceledOnTouchOutside(false);

			dlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows an optional update dialog only when the server code parses as an integer, exceeds the
	 * installed versionCode and showDialog is true. For example, server "57" against an installed
	 * 55 shows it, while "55" or "abc" shows nothing. After an attempt, showUpdateDialog is
	 * cleared on the app object, so later calls from checkAppPolicy pass false.
	 */
	public void verifyVersionCode(String versionName, String versionCode,
			String url, boolean isFirst, boolean showDialog) {
		if (versionName != null && versionCode != null) {
			try {
				String latest_version = versionName;
				int latest_versionCode = 0;
				try {
					latest_versionCode = Integer.valueOf(versionCode);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				PackageInfo pInfo = this.getPackageManager().getPackageInfo(
						getPackageName(), 0);

				String current_version = null;
				int current_versionCode = 0;
				if (pInfo != null) {
					current_version = pInfo.versionName;
					current_versionCode = pInfo.versionCode;
				}
				if (current_version != null) {
					if (latest_versionCode > current_versionCode) {
						if (showDialog) {
							try {
								if (this != null && !this.isFinishing()) {
									final Dialog dlg = new Dialog(this);
									dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
									dlg.setContentView(R.layout.msgdialog);
									dlg.getWindow().setBackgroundDrawable(
											new ColorDrawable(0));
									TextView summary = (TextView) dlg
											.findViewById(R.id.summary);
									TextView title = (TextView) dlg
											.findViewById(R.id.msgtitle);
									TextView desc = (TextView) dlg
											.findViewById(R.id.msgcontent);
									// Kept in a field because clickUpdateDialog reads the checkbox
									// after this dialog is dismissed.
									updateCheckBox = (CheckBox) dlg
											.findViewById(R.id.update_checkbox);
									updateCheckBox.setVisibility(View.VISIBLE);

									title.setText(getString(R.string.picatalk));
									summary.setText(getString(R.string.update_title));
									summary.setVisibility(View.VISIBLE);
									desc.setText(getString(
											R.string.update_desc,
											latest_version, latest_versionCode,
											current_version,
											current_versionCode));

									Button dlg_btn_ok = (Button) dlg
											.findViewById(R.id.btn_ok);
									dlg_btn_ok
											.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													try {
														if (MainTabNavigationActivity.this != null
																&& !MainTabNavigationActivity.this
																		.isFinishing()) {
															dlg.dismiss();
															// clickUpdateDialog reads the checkbox through the
															// field, which still holds the dismissed dialog's
															// view.
															clickUpdateDialog(url);
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});

									dlg.setCanceledOnTouchOutside(false);
									if (this != null && !this.isFinishing()) {
										try {
											dlg.show();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							} catch (Exception e) {
							}
							// Cleared even if building or showing the dialog failed.
							mApp.showUpdateDialog = false;
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Stores the don't-show choice, which onCreate reads on the next launch, then opens the update
	 * screen when a non-empty URL is given. Nothing happens at all if no update dialog has been
	 * built, since the checkbox field is then null.
	 */
	public void clickUpdateDialog(String url) {
		if (updateCheckBox != null) {
			if (updateCheckBox.isChecked()) {
				mPref.putInt("DONT_SHOW_UPDATE_MSG", 1);
			}

			if (url != null && !url.equals("")) {
				Intent intent = new Intent(this, VersionUpdateActivity.class);
				intent.putExtra("app_url", url);
				this.startActivity(intent);
			}
		}
	}

	/**
	 * Error type 1 is account deletion and 2 is account change, following the receiver's mapping.
	 * It sets b_delaccount so onDestroy resets the app, clears AccountError so onResume does not
	 * repeat this, and stops the service. The message code is errorType - 1: type 1 shows code 0,
	 * the default delete text, and type 2 shows code 1, the change-account text. Values outside 1
	 * to 2 are ignored.
	 */
	public void deleteAppData(int errorType) {
		if (errorType >= 1 && errorType <= 2) {
			b_delaccount = true;

			mPref.putInt("AccountError", 0);

			try {
				mApp.stopService();
			} catch (Exception e) {
				DebugConfig.debug(getClass().getName(),
						"DeleteActivity.java / resetApp() / Exception : "
								+ e.toString());
			}

			try {
				showErrorMessage(errorType - 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One dialog for account and student-group messages. Code 0 keeps the default delete-account
	 * title and text, code 1 uses the change-account text, and the ERROR_/ACCEPT_/FAILED_
	 * constants use their own texts. Only code 1's OK finishes the activity, which leads to
	 * resetApp in onDestroy, and only code 2 adds a cancel button. The dialog is not cancelable
	 * and is not shown on a finishing activity.
	 */
	private void showErrorMessage(int res) throws Exception {
		final Dialog dlg = new Dialog(getCurrentActivity());
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.msgdialog);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
		title.setText(R.string.title_delaccount);

		TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
		content.setText(R.string.content_delaccount);

		if (res == 1) {
			content.setText(R.string.change_account);
			title.setText(R.string.alert);
		} else if (res == ERROR_IS_NOT_STUDENT) {
			title.setText(R.string.alert);
			content.setText(R.string.msg_error_is_not_student);
		} else if (res == ERROR_REGISTER_ANOTHER_GROUP) {
			title.setText(R.string.alert);
			content.setText(R.string.msg_error_register_another_group);

		} else if (res == ACCEPT_INVITATOIN) {
			title.setText(R.string.title_alarm);
			content.setText(R.string.accept_invitation);

		} else if (res == FAILED_INVITATOIN_FULLED) {
			title.setText(R.string.title_alarm);
			content.setText(R.string.str_group_was_fulled);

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

				if (res == 1)
					finish();
			}
		});

		if (res == 2) {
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
		}

		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		if (!this.isFinishing()) {
			dlg.show();
		}
	}

	/**
	 * Changes the spinner only when it disagrees with the fragment's friend type, because setting
	 * it fires onNavigationItemSelected, which reloads the friend list. A missing fragment or a
	 * type of -1 leaves the spinner alone.
	 */
	public void selectSpinner() {
		int index = -1;
		FriendListFragment fragment = getFriendListFragment();

		if (fragment != null) {
			index = fragment.getFriendType();
		}

		if (index > -1 && index != actionbar.getSelectedNavigationIndex()) {
			actionbar.setSelectedNavigationItem(index);
		}
	}

	/**
	 * Runs on an AsyncTask so asset extraction stays off the main thread. Each of the four bundled
	 * packs is extracted again when its folder is missing or holds fewer files than the count
	 * checked for it, so a partly emptied folder is refilled on a later launch. The sticker
	 * database rows are rewritten only while need_unzip_default_sticker_new is 0; after that it is
	 * 1, and only the file checks run.
	 */
	public void unzipDefaultStickers() {
		new AsyncTask<Void, Void, Void>() {
			protected void onPreExecute() {
			}

			@Override
			public Void doInBackground(Void... params) {
				int needUnzip = mPref.getInt("need_unzip_default_sticker_new",
						0);
				UnzipUtil unzip = new UnzipUtil(MainTabNavigationActivity.this,
						"defaultStickers/goat.zip",
						GlobalConstrants.STICKER_DIR_PATH);

				// unzip a sticker pack again when its folder is missing or incomplete
				File file = new File(GlobalConstrants.STICKER_DIR_PATH + "goat");
				// listFiles returns null when the folder does not exist, so the folder is created
				// and the pack extracted.
				File[] children = file.listFiles();
				if (children == null)
					file.mkdir();

				// The UnzipUtil source is set again for every pack before unzipAsset, so the
				// constructor's arguments only name the first pack.
				if (children == null || children.length < 46) {
					unzip.setSourceAndDest("defaultStickers/goat.zip",
							GlobalConstrants.STICKER_DIR_PATH);
					unzip.unzipAsset();
				}

				file = new File(GlobalConstrants.STICKER_DIR_PATH + "nadam");
				children = file.listFiles();
				if (children == null)
					file.mkdir();

				if (children == null || children.length < 15) {
					unzip.setSourceAndDest("defaultStickers/nadam.zip",
							GlobalConstrants.STICKER_DIR_PATH);
					unzip.unzipAsset();
				}
				file = new File(GlobalConstrants.STICKER_DIR_PATH + "pica");
				children = file.listFiles();
				if (children == null)
					file.mkdir();

				if (children == null || children.length < 40) {
					unzip.setSourceAndDest("defaultStickers/pica.zip",
							GlobalConstrants.STICKER_DIR_PATH);
					unzip.unzipAsset();
				}
				file = new File(GlobalConstrants.STICKER_DIR_PATH + "pig");
				children = file.listFiles();
				if (children == null)
					file.mkdir();

				if (children == null || children.length < 26) {
					unzip.setSourceAndDest("defaultStickers/pig.zip",
							GlobalConstrants.STICKER_DIR_PATH);
					unzip.unzipAsset();
				}

				if (needUnzip == 0) {
					// Clears all sticker rows, then inserts the four default packs with orders 1
					// to 4 and records 4 as the highest installed order to match.
					cr.delete(Imps.Stickers.CONTENT_URI, null, null);
					Imps.insertOrUpdateStickerInDb(getContentResolver(),
							"PICA", "pica", 1, 1, 38);
					Imps.insertOrUpdateStickerInDb(getContentResolver(),
							"\u041f\u043e\u043d\u043a\u0438 \u0433\u0430\u0445\u0430\u0439",
							"pig", 1, 2, 24);
					Imps.insertOrUpdateStickerInDb(getContentResolver(),
							"\u041d\u0410\u0410\u0414\u0410\u041c", "nadam", 1,
							3, 13);
					Imps.insertOrUpdateStickerInDb(getContentResolver(),
							"\u0418\u0448\u0438\u0433", "goat", 1, 4, 44);

					mPref.putInt("need_unzip_default_sticker_new", 1);
					mPref.putInt("installed_stickers_max_order", 4);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}
		}.execute();
	}

	/**
	 * Invites one user, as userName@serverdomain, into the given session with a reason built from
	 * the invite header plus "(StudentGroup)", then removes that user from the group's no-chat
	 * list. Nothing happens unless the group profile activity is registered with the app and the
	 * session is non-null.
	 */
	public void inviteMember(IChatSession session, String userName) {
		// chat server domain
		String domain = GlobalConstrants.server_domain;

		try {
			Activity pActivity = ImApp.getInstance()
					.getSEventGroupProfileActiviy();

			if (pActivity != null) {
				if (session != null) {
					StringBuilder sb = new StringBuilder();
					sb.append(r
							.getString(R.string.invite_reason_header_text));
					sb.append("(StudentGroup)");
					String reason = sb.toString();
					// The builder is reused: it is cleared before the invitee address is built.
					sb.setLength(0);
					sb.append(userName).append("@").append(domain);
					String inviteUserName = sb.toString();

					session.inviteContact(reason, inviteUserName);

					DebugConfig
							.error("do_log/hcb",
									"-------------------MainTab BROADCAST_HAS_STUDENTEVENT_INSERT--4-"
											+ reason + "--" + inviteUserName);

					deleteNoChatEventMember(myGroupInfo.myGroupID, userName);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the group's no-chat member list in the background, using the field provider id and
	 * the current group id, then invites those members on the main thread. A missing connection or
	 * login, a null reply or a non-empty error ends the chain without any message.
	 */
	public void inviteNoChatMembers(final IChatSession session) {
		DebugConfig
				.error("do_log/hcb",
						"-------------------MainTab BROADCAST_HAS_STUDENTEVENT_INSERT--3-");

		MessageView.stopUpDownProgressThread();
		new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> outParams = null;
				IImConnection conn = ImApp.getInstance().getConnection(
						mProviderId);
				if (conn != null) {
					if (ImApp.getInstance().isServerLogined()) {
						Map<String, String> inParams = new HashMap<String, String>();
						inParams.put("cmd", "s_event_getnochatlist");
						inParams.put("groupid", myGroupInfo.myGroupID);

						DownloadData downdata = DownloadData.getInstance(conn,
								MainTabNavigationActivity.this);

						try {
							String[] result = downdata
									.getQueryResult(GlobalFunc
											.mapToStringArray(inParams));

							outParams = GlobalFunc.stringArrayToMap(result);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				return outParams;
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				if (result != null) {
					String error = result.get("error");
					// An empty error string marks success; a missing error key counts as failure.
					if (error != null && error.equals("")) {
						String noChatList = result.get("nochatlist");

						inviteGroupChatRoom(noChatList, session);

					}
				}
			}
		}.execute();
	}

	/**
	 * Splits the ":::"-separated list and invites each name; for example, "ann:::bob" sends
	 * invitations to ann and bob at the server domain, each followed by a delete request for that
	 * member from the no-chat list. The reason prefix is built once and reused. Both the
	 * registered group profile activity and a non-null session are required, and a null or empty
	 * list invites nobody.
	 */
	public void inviteGroupChatRoom(String invited, final IChatSession session) {
		try {
			// chat server domain
			String domain = GlobalConstrants.server_domain;

			IImConnection connFinal = ImApp.getInstance().getConnection(
					mProviderId);

			Activity pActivity = ImApp.getInstance()
					.getSEventGroupProfileActiviy();
			connFinal.getChatSessionManager();

			if (pActivity != null) {
				if (session != null) {
					StringBuilder sb = new StringBuilder();
					sb.append(r
							.getString(R.string.invite_reason_header_text));
					sb.append("(StudentGroup)");
					String reason = sb.toString();

					if (invited != null && !invited.equals("")) {
						String[] inviteList = invited.split(":::");
						if (inviteList != null) {
							for (int i = 0; i < inviteList.length; i++) {
								// Clears the shared builder; the reason string was already copied
								// out, so only the builder's contents are discarded.
								sb.setLength(0);
								sb.append(inviteList[i]).append("@")
										.append(domain);
								String inviteUserName = sb.toString();

								session.inviteContact(reason, inviteUserName);

								DebugConfig
										.error("do_log/hcb",
												"-------------------MainTab BROADCAST_HAS_STUDENTEVENT_INSERT--4-"
														+ reason
														+ "--"
														+ inviteUserName);

								deleteNoChatEventMember(myGroupInfo.myGroupID,
										inviteList[i]);
							}
						}
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes one member from the group's no-chat list in the background; the server's answer is
	 * checked but no action follows on either outcome.
	 */
	public void deleteNoChatEventMember(final String groupID,
			final String userName) {
		MessageView.stopUpDownProgressThread();

		new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> outParams = null;
				IImConnection conn = ImApp.getInstance().getConnection(
						mProviderId);
				if (conn != null) {
					if (ImApp.getInstance().isServerLogined()) {
						Map<String, String> inParams = new HashMap<String, String>();
						inParams.put("class", "event");

						inParams.put("cmd", "s_event_deletenochateventmember");
						inParams.put("groupid", groupID);
						inParams.put("username", userName);

						DownloadData downdata = DownloadData.getInstance(conn,
								MainTabNavigationActivity.this);

						try {
							String[] result = downdata
									.setQueryForResult(GlobalFunc
											.mapToStringArray(inParams));

							outParams = GlobalFunc.stringArrayToMap(result);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				return outParams;
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				if (result != null) {
					String error = result.get("error");
					if (error != null && error.equals("")) {

					}
				}
			}
		}.execute();
	}

	public Activity getCurrentActivity() {
		return this;
	}

	/**
	 * Shows the join-group confirmation for an incoming invite, and tmpFlag keeps a second invite
	 * from opening another dialog until this one's cancel or OK runs. On OK, student and group
	 * info are reloaded: a non-student, or a user already in a group, gets an error dialog.
	 * Otherwise, when logged in and connected, an insert-members request is sent for the invited
	 * group id while a progress dialog shows, and the reply selects the success or group-full
	 * message.
	 */
	public void showStudentEventInvite(String groupID, String groupName,
			String adminName) {
		if (tmpFlag)
			return;

		tmpFlag = true;

		final long mProviderId = mPref.getLong("PicaProviderID", -1);

		final String groupID_ = groupID;
		final MainProgress mProgressDlg = new MainProgress(
				getCurrentActivity());

		DebugConfig.error("do_log/hcb",
				"-------------------MainTab-showStudentEventInvite="
						+ groupID + "_" + groupName + "_" + adminName);

		try {
			final Dialog dlg = new Dialog(getCurrentActivity());
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.confirm_dialog);
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			DebugConfig.error("do_log/hcb",
					"-------------------MainTab-Invite  1=");

			TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
			title.setText(getString(R.string.title_confirm_register_studnetgroup, groupName));

			CircularImageView profileImg = (CircularImageView) dlg
					.findViewById(R.id.profileImg);
			int color = this.getResources().getColor(R.color.white);
			profileImg.setBorderWidth(5);
			profileImg.setBorderColor(color);

			// The admin avatar is loaded by the image loader, keyed on adminName@serverdomain with
			// the app's avatar options.
			ImageLoader
					.getInstance()
					.displayImage(
							adminName + "@" + GlobalConstrants.server_domain,
							profileImg,
							ImApp.getInstance().avatar_imageloader_options);

			TextView content = (TextView) dlg.findViewById(R.id.msgcontent);

			String confirm_str = getString(R.string.msg_confirm_register_studnetgroup);
			content.setText(confirm_str);

			Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
			Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);

			dlg_btn_cancel.setVisibility(View.VISIBLE);

			DebugConfig.error("do_log/hcb",
					"-------------------MainTab-Invite  2=");

			dlg_btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dlg.dismiss();
						tmpFlag = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						myGroupInfo = new StudentEventMyGroupInfo(
								getCurrentActivity());
						myStudentInfo = new StudentEventStudentInfo(
								getCurrentActivity(), "", "");

						dlg.dismiss();
						tmpFlag = false;

						// These checks use the freshly rebuilt info objects, not the ones created
						// in onCreate.
						if (!myStudentInfo.isStudent) {
							showErrorMessage(ERROR_IS_NOT_STUDENT);
							return;
						}

						if (myGroupInfo.myGroupID != null
								&& !myGroupInfo.myGroupID.equals("")) {
							showErrorMessage(ERROR_REGISTER_ANOTHER_GROUP);
							return;
						}

					} catch (Exception e1) {
						e1.printStackTrace();
						return;
					}

					DebugConfig.error("do_log/hcb",
							"-------------------MainTab-Invite  3=");

					if (!((ImApp) getApplication()).isServerLogined()) {
						GlobalFunc.showToast(getBaseContext(),
								R.string.network_error, false);
					} else {
						DebugConfig.error("do_log/hcb",
								"-------------------MainTab-Invite  4=");
						try {
							ImApp mApp = (ImApp) getApplication();
							IImConnection conn = mApp.getConnection(mProviderId);
							if (conn == null) {
								GlobalFunc.showToast(getBaseContext(),
										R.string.service_error, false);
								return;
							} else {

								// The request below runs synchronously inside the click handler,
								// with the progress dialog shown around it.
								if (!isFinishing() && mProgressDlg != null) {
									mProgressDlg.setMessage("");
									mProgressDlg.show();
								}

								Map<String, String> outParams = null;
								if (conn != null
										&& ImApp.getInstance()
												.isServerLogined()) {
									Map<String, String> inParams = new HashMap<String, String>();
									inParams.put("class", "event");
									inParams.put("cmd",
											"s_event_insertmembers");
									inParams.put("groupid", groupID_);

									DownloadData downdata = DownloadData
											.getInstance(conn,
													getBaseContext());

									try {
										String[] result = downdata
												.setQueryForResult(GlobalFunc
														.mapToStringArray(inParams));

										outParams = GlobalFunc
												.stringArrayToMap(result);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								if (!isFinishing() && mProgressDlg != null) {
									mProgressDlg.hide();
								}

								// An empty error means joined and "fulled" means the group is
								// full; any other error or a null reply shows nothing.
								try {
									if (outParams != null) {
										String error = outParams.get("error");
										if (error != null && error.equals("")) {
											showErrorMessage(ACCEPT_INVITATOIN);
										} else if (error != null
												&& error.equals("fulled")) {
											showErrorMessage(FAILED_INVITATOIN_FULLED);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								tmpFlag = false;
							}
						} catch (Exception ex) {
							DebugConfig.error("StudentEventGroupView",
									"invite", ex);
						}// end catch

						DebugConfig.error("do_log/hcb",
								"-------------------MainTab-Invite  7=");
					}// end else
				}
			});

			DebugConfig.error("do_log/hcb",
					"-------------------MainTab-Invite  8=");
			dlg.setCanceledOnTouchOutside(false);

			dlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatch by id: 1000 finishes, 6000 shows the invitation dialog for the Long in args[0], and
	 * 7000 reruns the post-login checks. 70000 refreshes the badges, 7001 reloads the more page's
	 * profile image, 80001 reloads the friend list and 80002 adds the campaign entry to it. Each
	 * id handled here has to be registered in onCreate.
	 */
	@Override
	public void didReceivedNotification(int id, Object... args) {
		if (id == 1000) {
			this.finish();
		} else if (id == 6000) {
			try {
				if (args != null && args.length > 0 && args[0] != null) {
					// A first argument that is not a Long throws ClassCastException, which is
					// caught and logged.
					long invitationId = (Long) args[0];
					showInvitationDialog(invitationId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == 7000) {
			onConnectionLogined();
		} else if (id == 70000) {
			updateTabWidget();
		} else if (id == 7001) {
			MoreViewFragment moreViewFragment = getMoreViewFragment();
			if (moreViewFragment != null) {
				moreViewFragment.loadProfileImage();
			}

		} else if (id == 80001) {
			// showing friend list
			AndroidUtility.RunOnUIThread(new Runnable() {
				@Override
				public void run() {
					FriendListFragment fragment = getFriendListFragment();
					if (fragment != null) {
						fragment.showFriendList();
					}

					if (mSearchMenuItem != null)
						mSearchMenuItem.collapseActionView();
				}
			});
		}

		else if (id == 80002) {
			AndroidUtility.RunOnUIThread(new Runnable() {
				@Override
				public void run() {
					FriendListFragment fragment = getFriendListFragment();
					if (fragment != null) {
						fragment.addCampaign();
					}
				}
			});
		}
	}

	/**
	 * Refreshes the tab badges and the launcher badge. The synchronized flag check lets only one
	 * refresh run at a time. Calls that arrive during a refresh set needCallUpdateTabWdiget, and
	 * exactly one more refresh follows when it finishes, however many calls came in.
	 */
	public synchronized void updateTabWidget() {
		if (isUpdateTabWidgetRunning) {
			needCallUpdateTabWdiget = true;
			return;
		}
		isUpdateTabWidgetRunning = true;

		// The AsyncTask is created and started from the main thread, as older platform versions
		// require.
		ImApp.getInstance().RunOnUIThread(new Runnable() {

			@Override
			public void run() {
				new AsyncTask<Void, Void, Void>() {
					int chatCount = 0;
					int friendRequestCount = 0;
					int moreCount = 0;

					@Override
					protected Void doInBackground(Void... params) {
						try {

							// Waits briefly before counting; an interrupted sleep is ignored and
							// counting proceeds.
							Thread.sleep(500);
						} catch (Exception e) {
						}

						// Counts come from three notification-table rows; the find and more reads
						// fall back to 0 if they fail.
						chatCount = Imps.Notifications.getNotificationCount(
								getContentResolver(), "chatting", "chat", 0);

						try {
							friendRequestCount = Imps.Notifications
									.getNotificationCount(
											getContentResolver(), "find",
											"request", 0);
						} catch (Exception e) {
						}

						try {
							moreCount = Imps.Notifications
									.getNotificationCount(
											getContentResolver(), "more",
											null, 0);
						} catch (Exception e) {
						}

						// The launcher badge is the sum, so 3 chats, 1 friend request and 2 more
						// items give 6; it is broadcast only when the launcher class name is
						// known.
						int badgeCount = chatCount + friendRequestCount
								+ moreCount;
						Intent intent = new Intent(
								"android.intent.action.BADGE_COUNT_UPDATE");
						intent.putExtra("badge_count", badgeCount);
						intent.putExtra("badge_count_package_name",
								getPackageName());

						String launcherClassName = GlobalFunc
								.getLauncherClassName(MainTabNavigationActivity.this);
						if (launcherClassName != null) {
							intent.putExtra("badge_count_class_name",
									launcherClassName);
							sendBroadcast(intent);
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);

						// The chat and find badges show the number, and a count of zero hides
						// them.
						TextView tv = getTVNotifyChatListTab();
						if (tv != null) {
							if (chatCount > 0) {
								tv.setVisibility(View.VISIBLE);
								tv.setText(String.valueOf(chatCount));
							} else
								tv.setVisibility(View.GONE);

						}

						tv = getTVNotifyFindFriendsTab();
						if (tv != null) {
							if (friendRequestCount > 0) {
								tv.setVisibility(View.VISIBLE);
								tv.setText(String.valueOf(friendRequestCount));
							} else
								tv.setVisibility(View.GONE);

							FindFriendsFragment findFriendsFragment = getFindFriendsFragment();
							if (findFriendsFragment != null) {
								findFriendsFragment
										.showFriendsNotify(friendRequestCount);
							}
						}

						// The more tab shows only a marker without a number, while the more page
						// is told to show its own counts.
						tv = getTVNotifyMoreViewTab();
						if (tv != null) {
							if (moreCount > 0) {
								tv.setVisibility(View.VISIBLE);

							} else
								tv.setVisibility(View.GONE);

							MoreViewFragment moreViewFragment = getMoreViewFragment();
							if (moreViewFragment != null) {
								moreViewFragment.showNotifyCount();
							}
						}

						// Cleared on the main thread after the views are updated; a queued request
						// then starts one fresh refresh.
						isUpdateTabWidgetRunning = false;
						if (needCallUpdateTabWdiget) {
							needCallUpdateTabWdiget = false;
							updateTabWidget();
						}
					}
				}.execute();

			}
		});
	}

}
