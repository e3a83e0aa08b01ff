/*
 * Shows one student-event group's profile screen: a header picture, the group name, action buttons
 * and a four-page ViewPager of post, member, score and setting fragments. onCreate loads group and
 * student info, derives the group chat room address, registers a receiver for student-event
 * broadcasts, builds the tabs, wires the buttons and calls firstResetUI to fill the header.
 * Broadcasts about group changes go through resetUI, which either refreshes every fragment or
 * leaves the chat and closes when the user has no group. Admins change the picture through picker,
 * camera or gallery, PhotoCropActivity, doUploadGroupProfilePhoto, then changeGroup with the new
 * hash.
 */
package com.norvaro.pica.ui.event;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.AndroidUtility;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.IChatSessionListener;
import com.norvaro.pica.app.im.IChatSessionManager;
import com.norvaro.pica.app.im.IContactListManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.ImErrorInfo;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.global.GlobalVariable;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.ui.ChatRoomActivity;
import com.norvaro.pica.ui.PhotoCropActivity;
import com.norvaro.pica.util.BitmapUtil;
import com.norvaro.pica.util.PicaApiUtility;
import com.norvaro.pica.util.XmlParser;
import com.norvaro.pica.util.datamodel.EventMemberItem;
import com.norvaro.pica.util.datamodel.FriendItem;
import com.norvaro.pica.util.datamodel.StudentEventGroupAdminItem;
import com.norvaro.pica.views.CircularImageView;
import com.norvaro.pica.views.MessageView;
import com.norvaro.pica.views.PagerSlidingTabStrip;
import com.norvaro.pica.views.QuickActionPopup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Activity for the group profile; of its listener callbacks only onPageSelected and the broadcast
 * receiver do work, the search, suggestion, navigation and notification callbacks return fixed
 * values or nothing.
 */
@SuppressLint("NewApi")
public class StudentEventGroupProfileActivity extends BaseActivity implements SearchView.OnQueryTextListener,
	SearchView.OnSuggestionListener, ActionBar.OnNavigationListener, ViewPager.OnPageChangeListener,
	NotificationCenter.NotificationCenterDelegate {

	static final int    ACTIVE_ACCOUNT_PW_COLUMN = 6;
	/**
	 * Dialog kind for showConfirmDialog; only this kind gets the group-chat icon, the accept and
	 * decline labels and their click handlers.
	 */
	static final int    CONFIRM_GROUP_CHAT_INVITE = 0;
	
    /**
     * Actions the receiver is registered for in onCreate; onReceive has branches only for the
     * question, invite, insert, delete and change actions, so the reload, account and widget
     * actions arrive and are dropped.
     */
    public final static String BROADCAST_HAS_EVENT_QUESTION = "EVENT_QUESTION";
    public final static String BROADCAST_FRIEND_LIST_RELOAD = "com.norvaro.pica.FRIEND_LIST_RELOAD";
    public final static String BROADCAST_HAS_STUDENTEVENT_INVITE = "STUDENTEVENT_INVITE";
    public final static String BROADCAST_DELETE_ACCOUNT = "DELETE_ACCOUNT";
    public final static String BROADCAST_CHANGE_ACCOUNT = "CHANGE_ACCOUNT";
    public final static String BROADCAST_UPDATE_WIDGET = "broadcast_update_widget";
    public final static String BROADCAST_HAS_STUDENTEVENT_CHANGE = "STUDENTEVENT_CHANGE";
    public final static String BROADCAST_HAS_STUDENTEVENT_DELETE = "STUDENTEVENT_DELETE";
    public final static String BROADCAST_HAS_STUDENTEVENT_INSERT = "STUDENTEVENT_INSERT";
    
    /**
     * Codes that pick the title and text in showErrorMessage; a code without a branch there, such
     * as ERROR_WRONG_RESIDENT, keeps the default title and text set first.
     */
    private final int SUCCESS_GET_CHANCE = 100;
    private final int FAILED_GET_CHANCE = 101;
    private final int ERROR_WRONG_CLUBNAME = 110;
    private final int FAILED_CHANGE_GROUPNAME = 120;
    private final int FAILED_CHANGE_GROUPPROFILE = 130;
    private final int ERROR_WRONG_RESIDENT = 201;
    private final int ERROR_IS_NOT_STUDENT = 202;
    private final int ERROR_REGISTER_ANOTHER_GROUP = 203;
    private final int ACCEPT_INVITATOIN = 204;
    
    /**
     * Request codes that onActivityResult branches on; GET_CAMERA and GET_GALLERY both lead to
     * PhotoCropActivity, whose answer comes back as REQUEST_CODE_PHOTO_CROP.
     */
    public static final int REQUEST_SELECT_POST = 1000;
    public static final int REQUEST_CODE_PHOTO_CROP = 1008;
	public static final int GET_CAMERA = 1009;
	public static final int GET_GALLERY = 1010;

    final String POST_TAB = "friend_tab";
    final String MEMBER_TAB = "chat_tab";
    final String SCORE_TAB = "find_tab";
    final String SETTING_TAB = "find_tab";

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    UpdaterBroadcastReceiver updateBroadcaseReceiver = null;
    CheckBox updateCheckBox = null;
    
    /**
     * Rebuilt with empty arguments in onCreate and again on each resetUI.
     */
    public StudentEventStudentInfo myStudentInfo;
    
    /**
     * Provider ID from preferences, -1 when none is stored; the chat, group change, chance, delete
     * and invitation code all look up their connection with it.
     */
    long mProviderId;
    
    
    /**
     * Path of the original picture the user picked; set by the camera and gallery branches and
     * again by the crop result, then read by doUploadGroupProfilePhoto to build the cover image.
     */
    private String photoPath;
    /**
     * Set once a cropped picture was decoded or the remove option was chosen; it gates the upload,
     * the cache eviction and file move, the database hash update and the hash sent in presence.
     */
    boolean isPhotoChanged = false;
    /**
     * Hash of the group picture: taken from myGroupInfo in loadProfile, replaced by the hash of
     * the uploaded JPEG bytes, or set to null and then empty when the picture is removed.
     */
    private String photohash = "";
    
    public int background_state = 1;
    private PagerSlidingTabStrip tabs;
    private TabsAdapter mTabsAdapter;
    QuickActionPopup chatOptionQuickActionPopup = null;

    /**
     * Group data for this user; resetUI rebuilds it, and an empty myGroupID there means the user
     * no longer belongs to a group.
     */
    public StudentEventMyGroupInfo myGroupInfo = null;

    /**
     * Bitmap now in the header, kept so showProfileImage can recycle it before showing the next
     * one; null while a drawable or nothing is shown.
     */
    Bitmap bmProfileBg;
    public ViewPager mViewPager;
    /**
     * Single progress dialog reused by the chat, group change, chance, delete and upload tasks.
     */
    MainProgress mProgressDlg;

    /**
     * Guard pair for updateTabWidget: a call made while the running flag is set only records that
     * another update is wanted.
     */
    boolean needCallUpdateTabWdiget = false;
    protected boolean tmpFlag;
    boolean isUpdateTabWidgetRunning = false;


    /**
     * Fragment references filled lazily by the getXFragment methods from the adapter's own
     * fragment list.
     */
    SettingFragment settingFragment;
    ScoreFragment scoreFragment;
    MemberFragment memberFragment;
    PostFragment postFragment;

    /**
     * Page count looped over by onPageSelected; it has to match the four tabs that addTabs adds.
     */
    Integer intNumOfPages = 4;

    ImageView imgBgProfile;  

    TextView btnGroupChat;
    TextView btnChance;
    TextView btnQuestion;
    TextView btnInvite;
    TextView tvGroupName;
    View lytChangeGroup; 
    TextView editClubName;
    TextView btnChangeCancel;
    TextView btnChange;

    /**
     * Dot over the question button, visible while ImApp reports a pending question.
     */
    TextView notiImageAlam;
    
    TextView tvNotifyPostTab;
    TextView tvNotifyMemberTab;
    TextView tvNotifyScoreTab;
    TextView tvNotifySettingTab;
  
    /**
     * Self reference so anonymous listeners and AsyncTasks can reach the activity and its
     * resources.
     */
    StudentEventGroupProfileActivity mActivity;

    /**
     * Binder stub for chat session callbacks; both callbacks are empty, so created sessions and
     * creation errors are not acted on here.
     */
    private IChatSessionListener   mChatSessionListener = new IChatSessionListener.Stub() {

		@Override
		public void onChatSessionCreated(IChatSession ses)
				throws RemoteException {
		}

		@Override
		public void onChatSessionCreateError(String name, ImErrorInfo error)
				throws RemoteException {
		}
		
	};
	/**
	 * Decoded crop result; shown in the header and resized for upload, and set to null by the
	 * remove option before an upload without a picture.
	 */
	Bitmap croppedPhotoBmp;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) @Override
    public void onCreate(Bundle savedInstanceState) {
     	MessageView.stopUpDownProgressThread();
        super.onCreate(savedInstanceState);

        
        setContentView(R.layout.studentevent_group_profile_activity);
        
        // Group info has to exist before the chat address is built below; registering with ImApp
        // lets other code reach this screen, and doFinish clears the registration.
        myGroupInfo = new StudentEventMyGroupInfo(this);
        myStudentInfo = new StudentEventStudentInfo(this, "", "");
        mActivity = this;
        ImApp.getInstance().setSEventGroupProfileActiviy(this);
        
        // -1 stands for no stored provider; getConnection is then asked for provider -1.
        mProviderId = mPref.getLong("PicaProviderID", -1L);
        
        mProgressDlg = new MainProgress(this);
        mProgressDlg.setMessage("");
        
        // Example: group name "Chess Club", ID "12", domain D gives "Student Group(Chess
        // Club-12)@conference.D", which the next line turns into
        // "student_group(chess_club-12)@conference.D".
        mChatDomain = GlobalConstrants.server_domain;
        mChatRoomName = "StudentGroup";
        mChatRoomAddress = "Student Group(" + myGroupInfo.myGroupName +
        		"-" + myGroupInfo.myGroupID + ")@conference." + mChatDomain;
        // Lower case, with spaces and apostrophes turned into underscores; firstResetUI repeats
        // the same steps so both paths give identical addresses.
        mChatRoomAddress = mChatRoomAddress.toLowerCase().replace(' ', '_').replace('\'', '_');
        
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.pager);

        // The filter covers all nine actions; the receiver itself decides which of them do
        // anything.
        IntentFilter filters = new IntentFilter();
        filters.addAction(BROADCAST_FRIEND_LIST_RELOAD);
        filters.addAction(BROADCAST_DELETE_ACCOUNT);
        filters.addAction(BROADCAST_CHANGE_ACCOUNT);
        filters.addAction(BROADCAST_UPDATE_WIDGET);
        filters.addAction(BROADCAST_HAS_EVENT_QUESTION);
        filters.addAction(BROADCAST_HAS_STUDENTEVENT_INVITE);
        filters.addAction(BROADCAST_HAS_STUDENTEVENT_INSERT);
        filters.addAction(BROADCAST_HAS_STUDENTEVENT_DELETE);
        filters.addAction(BROADCAST_HAS_STUDENTEVENT_CHANGE);

        updateBroadcaseReceiver = new UpdaterBroadcastReceiver();
        // Registered here and unregistered in onDestroy, so broadcasts reach the screen for its
        // whole lifetime, also while paused.
        registerReceiver(updateBroadcaseReceiver, filters);
        
       // The home button is handled in onOptionsItemSelected, which calls doFinish.
       actionbar.setDisplayHomeAsUpEnabled(true);
       actionbar.setHomeButtonEnabled(true);
 	
      actionbar.setTitle(mActivity.getResources().getString(R.string.student_event_group_profile));


        // Underline and indicator colours are only applied when the theme also supplies a tab
        // background drawable.
        Drawable d = mApp.getDrawable("thm_tab_bg", true);
        if (d != null) {
            // setBackground exists from API 16; older versions use setBackgroundDrawable.
            if(Build.VERSION.SDK_INT >= 16) tabs.setBackground(d);
            else tabs.setBackgroundDrawable(d);

            ColorStateList ulc = mApp.getThemeColorStateList("thm_tab_underline_color", true);
            if (ulc != null)
                tabs.setUnderlineColor(ulc.getDefaultColor());

            ColorStateList isc = mApp.getThemeColorStateList("thm_tab_indicator_color", true);
            if (isc != null)
                tabs.setIndicatorColor(isc.getDefaultColor());
        }

        // The adapter constructor attaches itself to mViewPager, so it must exist before addTabs
        // fills it and before the strip is bound to the pager with all four pages.
        mTabsAdapter = new TabsAdapter(this, mViewPager);

        addTabs();
        tabs.setViewPager(mViewPager);

        // Page changes reach onPageSelected through the strip, which drives the tab highlight.
        tabs.setOnPageChangeListener(this);



        // Moving to page 1 and back to 0 makes a real page change, so selection callbacks run and
        // page 0 ends up highlighted.
        mViewPager.setCurrentItem(1);
        mViewPager.setCurrentItem(0);

        // A limit of three keeps every one of the four fragments alive from any page, so the
        // adapter's fragment list that getFragment reads stays filled.
        mViewPager.setOffscreenPageLimit(3);

        ImApp.initScreenSize(this);


        // Hardware acceleration is requested from Honeycomb on; a failure only prints the stack
        // trace.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                     WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The update dialog stays enabled unless the preference holds exactly 1.
        ImApp.getInstance().showUpdateDialog = mPref.getInt("DONT_SHOW_UPDATE_MSG", 0) != 1;

        // Already logged in: start the post-login steps now, since no login event will follow.
        if (mApp.isServerLogined()) {
            onConnectionLogined();
        }

        // getIdentifier returns 0 when the system dimension is absent, and then the stored status
        // bar height is left unchanged.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            AndroidUtility.statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        btnGroupChat = (TextView)findViewById(R.id.chat);

        // Group chat button: builds the invitee list from the member tab and opens or joins the
        // room; any exception is only printed.
        btnGroupChat.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					List<FriendItem> invite_friend_array = new ArrayList<FriendItem>();
					// Null means the member tab has no loaded members, which is reported as a
					// service error instead of opening an empty chat.
					List<FriendItem> memArr = getMemberItemList();

					if (memArr == null) {
						GlobalFunc.showToast(mActivity, R.string.service_error, false);
					}
					else {
						
						startGroupChat(mChatRoomName, memArr);
						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			});

        // Chance button opens StudentEventChanceActivity, or shows a network toast when not logged
        // in.
        btnChance = (TextView)findViewById(R.id.hint);
        
        btnChance.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						showStudentEventChanceActivity(); 	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
        
        // Question button opens StudentEventMainActivity, guarded by the same login check.
        btnQuestion = (TextView)findViewById(R.id.alam);

        btnQuestion.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					showStudentEventMainActivity();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			});
        
        notiImageAlam = (TextView)findViewById(R.id.noti_img_alam);
        
        btnInvite = (TextView)findViewById(R.id.invite_btn);

        tvGroupName = (TextView) findViewById(R.id.txtGroupName);

        // The rename layout stays hidden until showChangeNameView opens it for an admin; cancel
        // and a successful rename hide it again.
        lytChangeGroup = findViewById(R.id.lytChangeGroup);
        lytChangeGroup.setVisibility(View.GONE);

        editClubName = (TextView) findViewById(R.id.editClubName);

        btnChangeCancel = (TextView) findViewById(R.id.btnChangeCancel);
        
        btnChangeCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				lytChangeGroup.setVisibility(View.GONE);
			}
			});

        btnChange = (TextView) findViewById(R.id.btnChange);
        
        // A non-empty name is sent with profile hash "none", which changeGroup treats as a rename;
        // an empty field shows the invalid club name dialog instead.
        btnChange.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String clubname = editClubName.getText().toString();

				if (clubname != null && clubname.length() != 0) {
					changeGroup(clubname, "none");
				} else {
					try {
						showErrorMessage(ERROR_WRONG_CLUBNAME);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			});

        bmProfileBg = null;
        imgBgProfile = (ImageView)findViewById(R.id.studentevent_profile_image);

        // Tapping the header opens the picture picker, which clickImgBgProfile offers only to
        // admins.
        imgBgProfile.setOnClickListener(new View.OnClickListener() {
			 
            @Override
            public void onClick(View v) {
            	clickImgBgProfile();
            }
        });
        
        // Runs after every view lookup above because it sets the question button, invite button
        // and name label and starts loadProfile.
        firstResetUI();
    }

    /**
     * Reloads group and student info after an insert, delete or change broadcast. With a group ID
     * it redraws the header, then refreshes the post, member, score and setting fragments on the
     * UI thread; with an empty ID the user has no group, so the chat room is left and the screen
     * closes.
     */
    public void resetUI() {
    	myGroupInfo = new StudentEventMyGroupInfo(this);
    	myStudentInfo = new StudentEventStudentInfo(this, "", "");
    	if (myGroupInfo != null && !myGroupInfo.myGroupID.equals("")) {
    		firstResetUI();
        	mActivity.runOnUiThread(new Runnable() {
        		public void run() {
        			getPostFragment().resetUI();
            		getMemberFragment().loadData();
    		        getScoreFragment().loadData();
    		        getSettingeFragment().resetUI();
        		}
        	});
    	}
    	else {
    		// mChatRoomAddress still holds the previous group's address here, because firstResetUI
    		// was skipped, so it is that room which is left.
    		leaveGroupChat();
    		doFinish();
    	}
    }
    
    /**
     * Rebuilds the chat address from the current group info, then sets the question button state,
     * the admin-only invite button and the group name, clears the header bitmap and reloads the
     * picture.
     */
    public void firstResetUI() {
    	mChatRoomAddress = "Student Group(" + myGroupInfo.myGroupName +
        		"-" + myGroupInfo.myGroupID + ")@conference." + mChatDomain;
        	mChatRoomAddress = mChatRoomAddress.toLowerCase().replace(' ', '_').replace('\'', '_');
    	
        // existQuestion is set by the question broadcast; showNotifyCount applies the same two
        // states on resume without the version check.
        if( ImApp.getInstance().existQuestion){
            if( Build.VERSION.SDK_INT >= 16) {
                btnQuestion.setBackground(getResources().getDrawable(R.drawable.studentevent_groupprofile_alarm_enabled));
            } else {
                btnQuestion.setBackgroundDrawable(getResources().getDrawable(R.drawable.studentevent_groupprofile_alarm_enabled));
            }
            notiImageAlam.setVisibility(View.VISIBLE);
        }else{
            if( Build.VERSION.SDK_INT >= 16) {
                btnQuestion.setBackground(getResources().getDrawable(R.drawable.studentevent_groupprofile_alarm_disabled));
            } else {
                btnQuestion.setBackgroundDrawable(getResources().getDrawable(R.drawable.studentevent_groupprofile_alarm_disabled));
            }
            notiImageAlam.setVisibility(View.GONE);
        }
        
        // Only admins see the invite button, and the listener is attached only on this branch.
        if (myGroupInfo.isAdmin) {
        	btnInvite.setVisibility(View.VISIBLE);
            btnInvite.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				try {
    					showStudentEventGroupInvite();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    			});  
            
		} else {
			btnInvite.setVisibility(View.GONE);
		}
        
        tvGroupName.setText(myGroupInfo.myGroupName);
        // Any user can tap the name; showChangeNameView answers non-admins with an error dialog.
        tvGroupName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showChangeNameView();
			}
		});

        bmProfileBg = null;
        loadProfile();
    }
    
    /**
     * Offers admins album, camera and remove options; non-admins get no reaction. Album and camera
     * start activities whose results onActivityResult sends on to cropping, while remove resets
     * the header to a default image and starts an upload without a picture.
     */
    public void clickImgBgProfile() {
        if (myGroupInfo.isAdmin) {
    		final Dialog dlg = new Dialog(mActivity);
    		final RelativeLayout lyt_album, lyt_camera, lyt_remove;

    		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dlg.setContentView(R.layout.photo_picker_dlg);
    		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    		lyt_album = (RelativeLayout) dlg.findViewById(R.id.lyt_album);
    		lyt_camera = (RelativeLayout) dlg.findViewById(R.id.lyt_camera);
    		lyt_remove = (RelativeLayout) dlg.findViewById(R.id.lyt_remove);

    		lyt_album.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				try {
    					dlg.dismiss();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}

    				// ACTION_PICK with an image type returns a content URI that the GET_GALLERY
    				// branch turns into a file path.
    				Intent intent = new Intent(Intent.ACTION_PICK);
    				intent.setType("image/*");
    				startActivityForResult(intent, GET_GALLERY);
    			}
    		});

    		lyt_camera.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				try {
    					dlg.dismiss();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}

    				// The camera writes to the fixed name pica_temp_group in LOCAL_PATH, which the
    				// GET_CAMERA branch searches for by exactly that name.
    				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    				intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(GlobalConstrants.LOCAL_PATH, "pica_temp_group")));
    				startActivityForResult(intent, GET_CAMERA);
    			}
    		});

    		lyt_remove.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// Default header: the theme's default profile image if present, otherwise the
    				// built-in background resource.
    				Drawable ddraw = mApp.getDrawable("thm_general_default_profile_image", true);
    				if (ddraw != null) {
    					imgBgProfile.setImageDrawable(ddraw);
                    }else {
    					imgBgProfile.setImageResource(R.drawable.student_event_profile_bg);
                    }
    				// Clearing the bitmap and setting the flag is what the upload task checks;
    				// when its resize step yields no bitmap it deletes the local temp file and
    				// asks the server to remove the group picture.
    				croppedPhotoBmp = null;
    				isPhotoChanged = true;

    				doUploadGroupProfilePhoto();

    				try {
    					dlg.dismiss();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		});

    		dlg.setCanceledOnTouchOutside(true);
    		dlg.show();
    	}   	
    }
    
    /**
     * Opens the group chat room at mChatRoomAddress. When no session exists yet, a multi-user
     * session is created, each member of invite_friend_array is invited with the same reason text
     * and the room is joined; an existing session is reused with no invitations. ChatRoomActivity
     * then opens with the session ID. Any exception is shown as a toast with its text.
     */
    public void startGroupChat(String groupName, List<FriendItem> invite_friend_array) {
    	MessageView.stopUpDownProgressThread();
		IImConnection conn = mApp.getConnection(mProviderId);
		if (conn == null) {
			GlobalFunc.showToast(mActivity, R.string.service_error, false);
			return;
		}
		
		final IImConnection connFinal = conn;
		final String chatRoomName = groupName;

        mProgressDlg.setMessage(getResources().getString(R.string.connecting_to_group_chat));

        // Dismiss first so a dialog still open from another task is reset, then show only while
        // the activity is alive.
        if (mProgressDlg != null)
            mProgressDlg.dismiss();
        if (mActivity != null && !mActivity.isFinishing())
            mProgressDlg.show();
		
        // Stays empty on success, so the toast at the end only appears after an exception.
        String errorMsg = "";

        try {
        	IChatSessionManager manager = connFinal.getChatSessionManager();
        	// Sessions are looked up by the normalised address, not by the fixed room name passed
        	// in.
        	IChatSession curchatSession = manager.getChatSession(mChatRoomAddress);

            // Invitations and the join only happen when the session is newly created.
            if (curchatSession == null) {
            	curchatSession = manager.createMultiUserChatSession(chatRoomName, mChatRoomAddress);
            	if (curchatSession == null) {
                    if (mProgressDlg != null)
                        mProgressDlg.dismiss();
            		GlobalFunc.showToast(mActivity, R.string.unable_to_create_or_join_group_chat, false);
                    return;
            	}
            	

            	String invite_reason = this.getResources().getString(R.string.invite_reason_header_text) + "(StudentGroup)";
                for (int i = 0 ; i < invite_friend_array.size() ; ++i) {
                    FriendItem item = invite_friend_array.get(i);

                    curchatSession.inviteContact(invite_reason, item.userName);
                }

            	// Joins with the same name and address the session was created with.
            	manager.joinMultiUserChatSession(chatRoomName, mChatRoomAddress);
            }

            if (mProgressDlg != null)
                mProgressDlg.dismiss();

            showChat(curchatSession.getId(), mChatRoomAddress, mProviderId, "Student Group");
        }
        catch (Exception e) {
        	errorMsg = e.toString();
        }

        // Dismissed again so the exception path also closes the dialog; dismissing twice on
        // success is harmless.
        if (mProgressDlg != null)
            mProgressDlg.dismiss();
        
        if (errorMsg != null && errorMsg.length() != 0) {
        	GlobalFunc.showToast(mActivity, errorMsg, false);
        }
	}

    /**
     * Chat domain from GlobalConstrants, the fixed room name "StudentGroup", and the address
     * rebuilt by onCreate and firstResetUI.
     */
    String mChatDomain = "";
    String mChatRoomName = "";
    String mChatRoomAddress = "";

    public String getChatRoomAddress() {
        return mChatRoomAddress;
    }

    public String getChatRoomName() {
        return mChatRoomName;
    }

    public String getChatDomain() {
        return mChatDomain;
    }

    /**
     * Turns the member tab's adapter items into FriendItems whose userName is a chat ID on
     * mChatDomain and whose nickName is the member name. Returns null, not an empty list, when the
     * adapter is missing or has no items, which the chat button reports as a service error.
     */
    public List<FriendItem> getMemberItemList() {

        List<FriendItem> retArr = new ArrayList<FriendItem>();
        
        if (memberFragment == null) {
            memberFragment = getMemberFragment();
        }

        if (memberFragment.mAdapter == null || memberFragment.mAdapter.getCount() == 0) {
        	retArr = null;
        }
        else {
        	for (int i=0; i<memberFragment.mAdapter.getCount(); ++i) {
                EventMemberItem sItem = (EventMemberItem)memberFragment.mAdapter.getItem(i);

                FriendItem dItem = new FriendItem();
                
                // Example with domain D: phone "991234" becomes "976991234@D", while "976991234"
                // already has the prefix and becomes "976991234@D" as well.
                if (!sItem.phoneNumber.startsWith("976"))
                	dItem.userName = "976" + sItem.phoneNumber + "@" + mChatDomain;
                else
                	dItem.userName = sItem.phoneNumber + "@" + mChatDomain;
                
                dItem.nickName = sItem.name;
                
                retArr.add(dItem);
            }
        }

        return retArr;
    }

    /**
     * Passes the session ID, display name, room address and provider to ChatRoomActivity; always
     * returns false.
     */
    public boolean showChat(long requestedChatId, String requestedUsername, long requestedProviderId, String nickName) {
        Intent i = new Intent(this, ChatRoomActivity.class);
        i.putExtra("chatContactId", requestedChatId);
        i.putExtra("nickname", nickName);
        i.putExtra("contactName", requestedUsername);
        i.putExtra("providerId", requestedProviderId);

        startActivity(i);

        return false;
    }

    /**
     * Clears the header, then in the background downloads the medium group picture only when
     * myGroupInfo has a non-empty profile hash, writes it to GROUP_PHOTO_PATH and shows it on the
     * UI thread. With no hash or a failed download nothing is shown and the header stays empty.
     */
    public void loadProfile() {
    	MessageView.stopUpDownProgressThread();
        bmProfileBg = null;
        imgBgProfile.setImageDrawable(null);
        
        new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Bitmap doInBackground(String... params) {
            
                photohash = myGroupInfo.myGroupProfileHash;
                // photohash is a field shared with the upload task and is overwritten here from
                // the group info on each load.
                if (photohash != null && !photohash.equals("")) {
                    Bitmap bmp = PicaApiUtility.getPicaGroupProfilePicture(mActivity, myGroupInfo.myGroupID, "medium", false);

                    if (bmp != null) {
                        BitmapUtil.writeBmpToFile(bmp, GlobalConstrants.GROUP_PHOTO_PATH);
                        return bmp;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bmResult) {
                super.onPostExecute(bmResult);
                
                if (bmResult != null) {
                	showProfileImage(bmResult);
                }
            }
        }.execute();
    }

    /**
     * Shows bm in the header scaled to the screen width, recycling the previous header bitmap
     * first. A null bm is replaced by the theme default drawn into a bitmap, or by the built-in
     * background resource. If scaling runs out of memory the default drawable is shown instead.
     * The bitmap on screen is then remembered in bmProfileBg.
     */
    private void showProfileImage(Bitmap bm) {
        if (bmProfileBg != null) {
            imgBgProfile.setImageDrawable(null);
            if (!bmProfileBg.isRecycled()) {
                bmProfileBg.recycle();
                bmProfileBg = null;
            }
        }

        // Only reached with null when a caller passes none; loadProfile calls this with a non-null
        // bitmap only.
        if (bm == null) {
            try {
                Drawable ddraw = mApp.getDrawable("thm_general_default_profile_image", true);
                if (ddraw == null) {
                    bm = BitmapFactory.decodeResource(getResources(),
                            R.drawable.student_event_profile_bg);
                }
                else {
                    // The drawable is painted at its intrinsic size; a drawable with no intrinsic
                    // size makes this throw, which the catch prints, leaving bm null.
                    bm = Bitmap.createBitmap(ddraw.getIntrinsicWidth(), ddraw.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bm);
                    ddraw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    ddraw.draw(canvas);
                }
            }catch(Exception e){
                 e.printStackTrace();
            }
        }

        if (bm != null) {
            Bitmap lockProfileBmp = null;
            // Scaling happens only when the width differs from the screen; a bitmap of exactly
            // screen width keeps its own height.
            if (bm.getWidth() != GlobalVariable.screen_width) {
                boolean error = false;
                int newWidth = GlobalVariable.screen_width;
                // Height is 368/640 of the width in integer arithmetic: width 1080 gives 1080 *
                // 368 / 640 = 621, width 720 gives 414.
                int newHeight = newWidth * 368 / 640;

                try {
                    lockProfileBmp = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
                }
                catch (OutOfMemoryError oom) {
                    error = true;
                }
                catch(Exception e){
                    e.printStackTrace();
                }

                if (error) {
                    if (lockProfileBmp != null) {
                        if (!lockProfileBmp.isRecycled()) {
                            lockProfileBmp.recycle();
                            lockProfileBmp = null;
                        }
                    }
                }

                // The source is recycled after scaling, and also after a failed scale, because the
                // widths differed so the scaled copy is a separate bitmap.
                if (!bm.isRecycled()) {
                    bm.recycle();
                    bm = null;
                }
            }
            else {
            
                // Same width: the bitmap is used as is, without a copy.
                lockProfileBmp = bm;
            }

            if (lockProfileBmp != null) {
                imgBgProfile.setImageBitmap(lockProfileBmp);
            }
            else {
                Drawable ddraw = mApp.getDrawable("thm_general_default_profile_image", true);
                if (ddraw != null)
                    imgBgProfile.setImageDrawable(ddraw);
                else
                    imgBgProfile.setImageResource(R.drawable.pica_avatar_unknown);
            }
            // Null when the default drawable was shown, so the next call has nothing to recycle.
            bmProfileBg = lockProfileBmp;
        }
        else {
            // Reached when neither the argument nor the defaults produced a bitmap; falls back to
            // the theme image or the unknown avatar.
            Drawable ddraw = mApp.getDrawable("thm_general_default_profile_image", false);

            if (ddraw == null) {
                ddraw = getResources().getDrawable(R.drawable.pica_avatar_unknown);
            }
            imgBgProfile.setImageDrawable(ddraw);
        }
    }


    /**
     * Sends s_event_changegroup with a name and a profile hash. Hash "none" marks a rename: on
     * success the label updates and the edit layout hides. Any other hash marks a picture change
     * sent with name "none": on success the picture is saved locally and its hash announced in
     * presence. A null map, from no connection or a failed query, gives the generic failure toast.
     */
    public void changeGroup(final String groupName, final String profileHash) {
    	MessageView.stopUpDownProgressThread();
    	new AsyncTask<Void, Void, Map<String, String>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Only checks the activity state; no progress dialog is shown for this request,
                // though onPostExecute still dismisses it.
                if (mActivity.isFinishing() || mProgressDlg == null)
					return;
            }
            @Override
            protected Map<String, String> doInBackground(Void... params) {
            	Map<String, String> outParams = null;
            	
            	IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				if (conn != null) {
					Map<String,String> inParams = new HashMap<String,String>(); 
					inParams.put("class", "event");
	            	inParams.put("cmd", "s_event_changegroup");
	            	inParams.put("name", groupName);
	            	inParams.put("profileHash", profileHash);
	            	
	            	// The request map is flattened to a string array for DownloadData and the
	            	// answer is turned back into a map.
	            	DownloadData downdata = DownloadData.getInstance(conn, mActivity);
	        		try { 
	        			String[] result = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams)); 			 
	        			outParams = GlobalFunc.stringArrayToMap(result); 
	        		} catch (Exception e) { 
	        			e.printStackTrace(); 
	        		} 
				}
					
        		return outParams;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                super.onPostExecute(result);

                if (!mActivity.isFinishing() && mProgressDlg != null)
					mProgressDlg.dismiss();
								
				if (result != null) {
					String err = result.get("error");
					
					// The sentinel "none" for profileHash decides which kind of change this was.
					if (!profileHash.equals("none")) {
						try {
							// Success needs an "error" key whose value is empty; a missing key or
							// any text is a failure.
							if (err == null || !err.equals("")) {	
								showErrorMessage(FAILED_CHANGE_GROUPPROFILE);
							}
							else {
								doSaveGroupProfileInfo();
								sendUpdatePresence();
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					else {
						try {
							if (err == null || !err.equals("")) {	
								showErrorMessage(FAILED_CHANGE_GROUPNAME);
							}
							else {
								tvGroupName.setText(groupName);
		                		lytChangeGroup.setVisibility(View.GONE);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				else {
					GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
				}
            }
		}.execute();
    }

    /**
     * Non-admins get an error dialog that only closes with OK; admins open
     * StudentEventChangeAdminActivity, or get a network toast when not logged in.
     */
    public void showChangeAdminView() {
    	if (!myGroupInfo.isAdmin) {
    		final Dialog dlg = new Dialog(mActivity);

			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.msgdialog);
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
			title.setText(R.string.msg_title_error);
			TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
			content.setText(R.string.msg_error_cant_change_group_noadmin);

			Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
			dlg_btn_ok.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						dlg.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			dlg.setCancelable(false);
			dlg.setCanceledOnTouchOutside(false);
			
			if (!isFinishing())
				dlg.show();
    	}
    	else {
    		MessageView.stopUpDownProgressThread();
	    	 
			if (!mApp.isServerLogined()) {
				GlobalFunc.showToast(this, R.string.network_error, false);
			} else {
				Intent intent = new Intent(this, StudentEventChangeAdminActivity.class);
				startActivity(intent);
			}
    	}
    }
    
    /**
     * Non-admins get the same not-admin error dialog; admins see the inline rename layout.
     */
    public void showChangeNameView() {
    	MessageView.stopUpDownProgressThread();
    	if (!myGroupInfo.isAdmin) {
    		final Dialog dlg = new Dialog(mActivity);

			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.msgdialog);
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
			title.setText(R.string.msg_title_error);
			TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
			content.setText(R.string.msg_error_cant_change_group_noadmin);

			Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
			dlg_btn_ok.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						dlg.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			dlg.setCancelable(false);
			dlg.setCanceledOnTouchOutside(false);
			
			if (!isFinishing())
				dlg.show();
    	}
    	else lytChangeGroup.setVisibility(View.VISIBLE);
    }
    
    /**
     * Sends the getchance command with the given flag while the progress dialog shows, then
     * reports the outcome with the success or failure dialog, or with the generic toast when no
     * answer map came back.
     */
    public void getChangeChance(final String flag) {
    	MessageView.stopUpDownProgressThread();
    	new AsyncTask<Void, Void, Map<String, String>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (!mActivity.isFinishing() && mProgressDlg != null) {
					mProgressDlg.setMessage("");
					mProgressDlg.show();
                }
            }
            @Override
            protected Map<String, String> doInBackground(Void... params) {
            	Map<String, String> outParams = null;
            	
            	IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				if (conn != null) {
					Map<String,String> inParams = new HashMap<String,String>(); 
					inParams.put("cmd", "getchance");
					inParams.put("flag", flag);
					inParams.put("class", "event");
					
            		DownloadData downdata = DownloadData.getInstance(conn, mActivity);
            		try { 
            			String[] result = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams)); 			 
            			outParams = GlobalFunc.stringArrayToMap(result); 
            		} catch (Exception e) { 
            			e.printStackTrace(); 
            		} 
	        	}
				
        		return outParams;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                super.onPostExecute(result);

                if (!mActivity.isFinishing() && mProgressDlg != null) {
					mProgressDlg.dismiss();
                }
								
				if (result != null) {

					String err = result.get("error");
					
					try {
						// Same rule as changeGroup: only an empty "error" value counts as success.
						if (err == null || !err.equals("")) {	
							showErrorMessage(FAILED_GET_CHANCE);
						}
						else {
							showErrorMessage(SUCCESS_GET_CHANCE);
							
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
				}
            }
		}.execute();
    }
    
    /**
     * Reads the chat contact ID held by the post tab's fragment.
     */
    public long getChatId() {

        return getPostFragment().chatContactId;
    }

    /**
     * Opens the chance screen only while logged in to the server.
     */
    public void showStudentEventChanceActivity() {
    	MessageView.stopUpDownProgressThread();
    	if (!mApp.isServerLogined()) {
			GlobalFunc.showToast(this, R.string.network_error, false);
		} else {
			Intent intent = new Intent(this, StudentEventChanceActivity.class);
			startActivity(intent);
		}
    }
    
    public void showStudentEventMainActivity() {
    	MessageView.stopUpDownProgressThread();
    	if (!mApp.isServerLogined()) {
			GlobalFunc.showToast(this, R.string.network_error, false);
		} else {
			Intent intent = new Intent(this, StudentEventMainActivity.class);
			startActivity(intent);
		}
    }

    /**
     * Confirms leaving the group, or deleting it when the user is its only member
     * (myGroupMemberCount 1). OK sends s_event_deletegroup, or s_event_deletemembers with an empty
     * members value, for myGroupID. On an empty-error answer the chat room is left; then an admin
     * of a group that still has others reloads the member list, and everyone else closes the
     * screen.
     */
    public void showDeleteConfirmDlg() throws Exception {
    	MessageView.stopUpDownProgressThread();
    	final Dialog dlg = new Dialog(this);

		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.confirm_dialog);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		CircularImageView profileImg = (CircularImageView) dlg.findViewById(R.id.profileImg);
		profileImg.setBorderWidth(5);
		profileImg.setBorderColor(getResources().getColor(R.color.white));
		
		// The avatar key is the admin name plus "@" and the chat domain.
		ImageLoader.getInstance().displayImage(myGroupInfo.myGroupAdminName + "@" + GlobalConstrants.server_domain, profileImg, ImApp.getInstance().avatar_imageloader_options);

		TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
		
		TextView content = (TextView) dlg.findViewById(R.id.msgcontent);

		// A single-member group gets the delete texts; otherwise the leave title names the admin's
		// nickname.
		if (myGroupInfo.myGroupMemberCount == 1) {
			title.setText(mActivity.getResources().getString(R.string.title_confirm_delete_studnetgroup));
			content.setText(mActivity.getResources().getString(R.string.msg_confirm_delete_studnetgroup));
		}
		else {
			title.setText(mActivity.getResources().getString(R.string.title_confirm_leave_studnetgroup, myGroupInfo.myGroupAdminNickName));
			content.setText(mActivity.getResources().getString(R.string.msg_confirm_leave_studnetgroup));
		}

		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
	
		Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
		dlg_btn_cancel.setVisibility(View.VISIBLE);
		dlg_btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	
		dlg_btn_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MessageView.stopUpDownProgressThread();
		    	 
				// Offline: warn and close the dialog without sending anything.
				if (!((ImApp)mActivity.getApplication()).isServerLogined()) {
					GlobalFunc.showToast(mActivity, R.string.network_error, false);
					
					try {
						dlg.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					try {
						
	        		ImApp mApp = ((ImApp)mActivity.getApplication());
					IImConnection conn = mApp.getConnection(mProviderId);
					if (conn == null) {
						GlobalFunc.showToast(mActivity, R.string.service_error, false);
						return;
					}

					// Progress values are typed StudentEventGroupAdminItem, but the task never
					// publishes progress.
					new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>() {
						@Override
						protected void onPreExecute() {
							super.onPreExecute();

							if (!mActivity.isFinishing() && mProgressDlg != null) {
								mProgressDlg.setMessage("");
								// Hide then show restarts the shared dialog with an empty message.
								mProgressDlg.hide();
								mProgressDlg.show();
                        	}
						}

						@Override
						protected Map<String, String> doInBackground(Void... params) {
							Map<String, String> outParams = null;

							IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
							// Connection and login are checked again in the background; a null
							// return makes onPostExecute do nothing.
							if (conn == null || !ImApp.getInstance().isServerLogined()) {
								GlobalFunc.showToast(mActivity, R.string.network_error, false);
								return outParams;
							}
							
							if (conn != null) {
								Map<String,String> inParams = new HashMap<String,String>(); 
								inParams.put("class", "event");
								
								inParams.put("groupid", myGroupInfo.myGroupID);
								// The member count decides between deleting the whole group and
								// leaving it.
								if (myGroupInfo.myGroupMemberCount == 1) {
									inParams.put("cmd", "s_event_deletegroup");
								}
								else {
									inParams.put("cmd", "s_event_deletemembers");
									inParams.put("members", "");
								}

								DownloadData downdata = DownloadData.getInstance(conn, mActivity);
							
								try { 
									String[] result = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams)); 			 
									outParams = GlobalFunc.stringArrayToMap(result); 
								} catch (Exception e) { 
									e.printStackTrace(); 
								} 
							}

							return outParams;
						}

						@Override
						protected void onPostExecute(Map<String, String> result) {
							super.onPostExecute(result);

							if (!mActivity.isFinishing() && mProgressDlg != null) {
								mProgressDlg.hide();
							}
									
							if (result != null) {
								String error = result.get("error");
								
								// Any other answer, including a reported error, leaves the screen
								// as it is with no message.
								if (error != null && error.equals("")) {
									leaveGroupChat();

									// An admin of a group that still has other members stays on
									// the screen with a reloaded list; every other success closes
									// it.
									if (myGroupInfo.isAdmin && myGroupInfo.myGroupMemberCount != 1) {
										getMemberFragment().loadData();
									}
									else
										doFinish();
								}
							}
						}
						
			    	}.execute();
						
					} catch (Exception e) {
						DebugConfig.error("StudentEventGroupView", "leave", e);
					}
					
					// The dialog closes right after the task starts, not after the server answers.
					try {
						dlg.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
    }
    
    /**
     * Clears the stored history of the room, then leaves the chat session found by address, or by
     * the room name when the address finds none. Each step catches its own errors, so a failed
     * history clear does not stop the leave; without a connection nothing happens.
     */
    public void leaveGroupChat() {
		IImConnection conn = mApp.getConnection(mProviderId);
		
        if (conn != null) {
        	IContactListManager connListMgr;
			try {
				connListMgr = conn.getContactListManager();

	        	if(connListMgr != null)
	        		connListMgr.clearHistoryMessages(mChatRoomAddress);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

        	IChatSessionManager sessionMgr = null;
        	try{
        		sessionMgr = conn.getChatSessionManager();
        	}catch(Exception e){
        		sessionMgr = null;
        	}

        	try {
        		// A null session manager makes this throw, and the empty catch ends the method
        		// quietly.
        		IChatSession ses = sessionMgr.getChatSession(mChatRoomAddress);
                if (ses == null) {
                    ses = sessionMgr.getChatSession(mChatRoomName);
                }
                if (ses != null) {
                    ses.leave();
                }
            } catch (Exception e) {
        	}
        }
	}

    /**
     * Opens the invite screen only while logged in.
     */
    public void showStudentEventGroupInvite() {
    	if (!mApp.isServerLogined()) {
			GlobalFunc.showToast(this, R.string.network_error, false);
		} else {
			MessageView.stopUpDownProgressThread();   	 
			
			Intent intent = new Intent(this, StudentEventInviteActivity.class);
			startActivity(intent);
		}
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Posting to a Handler made on the main thread runs the steps after onCreate returns; an empty
     * API key first triggers checkFirstSetting, then updateTabWidget.
     */
    private void onConnectionLogined() {

        Handler mHandler;

    	mHandler  = new Handler();
        
        mHandler.post(new Runnable() {
            public void run() {

                if (ImApp.getInstance().api_key == null || ImApp.getInstance().api_key.length() == 0) {
                    ImApp.getInstance().checkFirstSetting();
                }

                updateTabWidget();
            }
        });
    }

    /**
     * The order fixes the page indexes that the getXFragment methods and getPageView rely on: 0
     * post, 1 member, 2 score, 3 setting.
     */
    private void addTabs() {
        mTabsAdapter.addTab(PostFragment.class, null);
        mTabsAdapter.addTab(MemberFragment.class, null);
        mTabsAdapter.addTab(ScoreFragment.class, null);
        mTabsAdapter.addTab(SettingFragment.class, null);
        
    }

    /**
     * Caches the first non-null fragment; while the adapter has not built page 0 this returns null
     * and the next call tries again.
     */
    public PostFragment getPostFragment() {
        if (postFragment == null)
        	postFragment = (PostFragment)mTabsAdapter.getFragment(0);
        return postFragment;
    }

    public MemberFragment getMemberFragment() {
        if (memberFragment == null)
        	memberFragment = (MemberFragment)mTabsAdapter.getFragment(1);
        return memberFragment;
    }

    public ScoreFragment getScoreFragment() {
        if (scoreFragment == null)
        	scoreFragment = (ScoreFragment)mTabsAdapter.getFragment(2);
        return scoreFragment;
    }

    public SettingFragment getSettingeFragment() {
        if (settingFragment == null)
        	settingFragment = (SettingFragment)mTabsAdapter.getFragment(3);
        return settingFragment;
    }
    
    @Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	/**
	 * Two passes over the tabs: the first sets the selected state, the second colours each tab
	 * header blue when selected and with the description colour otherwise.
	 */
	@Override
	public void onPageSelected(int newPosition) {

        for(int i=0;i<intNumOfPages;i++){
            View v = tabs.getTab(i);
            if( v!=null){
                if(i == newPosition)
                    v.setSelected(true);
                else
                    v.setSelected(false);
            }
        }
        View v = tabs.getTab(0);

		// Loops a fixed 4 times, the same count as intNumOfPages; tabs without a header text view
		// are skipped.
		for (int i = 0 ; i < 4 ; i ++ ) {
			View vv = tabs.getTab(i);
			
			if (vv != null) {
				TextView textView = (TextView) vv.findViewById(R.id.tab_header);
				
				if (textView != null) {
					if (i == newPosition) {
						textView.setTextColor(getResources().getColor(R.color.font_blue));
					}
					else {
						textView.setTextColor(getResources().getColor(R.color.font_desc_color));
					}
				}
			}
			
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {

        PostFragment postFragment = getPostFragment();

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

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return true;
    }

    /**
     * Only indexes 1 and 2 have header formats; setTabTitle(1, "12") fills tab_member_header with
     * "12", and other indexes change nothing.
     */
    public void setTabTitle(int tabIndex, String name) {

        TextView alertTab = (TextView) tabs.getTab(tabIndex).findViewById(R.id.tab_header);

        if (tabIndex == 1) {
        	alertTab.setText(mActivity.getResources().getString(R.string.tab_member_header, name));
        } else if (tabIndex == 2) {
        	alertTab.setText(mActivity.getResources().getString(R.string.tab_score_header, name));
        }
    }
 
    /**
     * Uploads the resized picture and a cover image made from the original file in the background,
     * or asks the server to remove the picture when no bitmap remains, then calls changeGroup with
     * the new hash. Returns false at once; onPostExecute shows the failure toast unless the task
     * returned "ok" and otherwise posts notification 7001.
     */
    private boolean doUploadGroupProfilePhoto() {
    	MessageView.stopUpDownProgressThread();
    	new AsyncTask<Void, Void, String>() {
    		@Override
    		protected void onPreExecute() {
    			if (!isFinishing())
    				mProgressDlg.show();
    		}
    		
    		@Override
    		protected String doInBackground(Void... params) {
    			boolean photoneedrecyle = false;
    			int photoUploadRes = 0;
    			String result = "";
    			
    			if (isPhotoChanged) {
    				// Resized within IMAGE_SIZE in both directions; a different object is owned by
    				// this task and recycled later, while croppedPhotoBmp itself stays in the
    				// header.
    				Bitmap photoBmp = BitmapUtil.resizeBitmap(croppedPhotoBmp, GlobalConstrants.IMAGE_SIZE, GlobalConstrants.IMAGE_SIZE);
    				if (photoBmp != croppedPhotoBmp)
    					photoneedrecyle = true;
    				
    				File fPhotoCover = null;
    				if (photoBmp != null) {
    					// The cover comes from the original picked file at photoPath, not from the
    					// crop; ImageLoader is tried, with EXIF orientation, when BitmapUtil
    					// cannot load it.
    					Bitmap photoCoverBmp = BitmapUtil.getBitmapFromFile(photoPath);
                        if (photoCoverBmp == null) {
                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                                    .displayer(new SimpleBitmapDisplayer()).build();
                            photoCoverBmp = ImageLoader.getInstance().loadImageSync(photoPath, options);
                        }

                        // Without a cover the task returns an empty result, so nothing is uploaded
                        // and the failure toast appears.
                        if (photoCoverBmp == null) {
                            if (photoneedrecyle && photoBmp != null && !photoBmp.isRecycled()) {
                                photoBmp.recycle();
                            }
                            return result;
                        }

                        // makePhotoCoverBmp may return its input; the source is only recycled when
                        // a new bitmap came back.
                        Bitmap photoCoverBmpFinal = BitmapUtil.makePhotoCoverBmp(photoCoverBmp);

                        if (photoCoverBmpFinal != photoCoverBmp && photoCoverBmp != null && !photoCoverBmp.isRecycled()) {
                            photoCoverBmp.recycle();
                            photoCoverBmp = null;
                        }

                        // When no final cover could be made, an older cover file of this name is
                        // deleted so it is not uploaded.
                        fPhotoCover = new File(GlobalConstrants.AVATAR_DIR_PATH + "mygroupprofile_photo_cover_tmp");

                        // The cover is written as JPEG at quality 100 and its bitmap recycled
                        // whether or not the write succeeded.
                        if (photoCoverBmpFinal == null) {
                             if (fPhotoCover.exists()) {
                                fPhotoCover.delete();
                            }
                        }
                        else {
                            try {
                                fPhotoCover.createNewFile();

                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                photoCoverBmpFinal.compress(CompressFormat.JPEG, 100, bos);
                                byte[] bitmapdata = bos.toByteArray();
                                FileOutputStream fos = new FileOutputStream(fPhotoCover);
                                try {
                                    fos.write(bitmapdata);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            finally {
                                if (photoCoverBmpFinal != null && !photoCoverBmpFinal.isRecycled()) {
                                    photoCoverBmpFinal.recycle();
                                    photoCoverBmpFinal = null;
                                }
                            }
    					}
    				}
    				
    				// Temp file of the main picture; after a successful change
    				// doSaveGroupProfileInfo moves it onto GROUP_PHOTO_PATH.
    				File f = new File(GlobalConstrants.AVATAR_DIR_PATH + "mygroupprofile_photo_tmp");
    				
    				try {
    					// No bitmap means removal: the hash becomes null, the temp file goes and
    					// the server is asked to drop the picture.
    					if (photoBmp == null) {
    						photohash = null;
    						if (f.exists())
    	    					f.delete();
    						photoUploadRes = PicaApiUtility.removeGroupPhoto(myGroupInfo.myGroupID);
    					}
    					else {
    						f.createNewFile();

    						ByteArrayOutputStream bos = new ByteArrayOutputStream();
    						photoBmp.compress(CompressFormat.JPEG, 100, bos);
    						byte[] bitmapdata = bos.toByteArray();
    						// The hash is taken from the same bytes written to the file, so it
    						// matches the uploaded content.
    						photohash = BitmapUtil.hashBitmap(bitmapdata);
    						FileOutputStream fos = new FileOutputStream(f);
    						try {
    							fos.write(bitmapdata);
    							fos.flush();
    						} finally {
    							fos.close();
    						}
    										
    						PhotoUploadHttpHandler httpHandler = new PhotoUploadHttpHandler();
    						// fPhotoCover is set on this path, because the earlier block either
    						// assigns it or returns.
    						photoUploadRes = PicaApiUtility.uploadGroupPhoto(myGroupInfo.myGroupID, f.getAbsolutePath(), fPhotoCover.getAbsolutePath(), httpHandler);					
    					}
    				}
    				catch (Exception e) {
    					e.printStackTrace();
    				}
    				finally {
    					if (photoneedrecyle && photoBmp != null && !photoBmp.isRecycled()) {
    						photoBmp.recycle();
    						photoBmp = null;
    					}

                         // A non-zero upload result counts as failure, and both temp files are
                         // deleted; on zero they are kept for doSaveGroupProfileInfo.
                         if (photoUploadRes != 0) {
    						if (f.exists())
    							f.delete();
    						if (fPhotoCover != null && fPhotoCover.exists())
    	    					fPhotoCover.delete();
    					}
    				}
    		    }

    			// A zero upload result with a changed picture sends the hash to the server, null
    			// becoming empty for a removal, and marks the task "ok".
    			if (isPhotoChanged && photoUploadRes == 0) {
    				if (photohash == null)
                        photohash = "";
    				changeGroup("none", photohash);
    				result = "ok";
    			}
    			
    			return result;
    		}

    		@Override
    		protected void onPostExecute(String result) {
    			super.onPostExecute(result);

    			if (!isFinishing())
                    mProgressDlg.hide();

    			// "ok" can only come back when the picture changed and the upload returned 0.
    			if (result != null && result.equals("ok")) {
    				
					if (isPhotoChanged)
						NotificationCenter.getInstance().postNotificationName(7001, 0);
    			}
    			else {
    				GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
    			}
    		}
    	}.execute();
        
        return false;
    }
    
    /**
     * Sends a vCard presence update through the find-friend manager; returns false without a
     * stored provider, without a connection, or on an exception.
     */
    boolean sendUpdatePresence() {
    	boolean res = false;
    	
    	long providerId = mPref.getLong("PicaProviderID", -1L);
    	if (providerId != -1) {
    		IImConnection conn = mApp.getConnection(providerId);
    		if (conn != null) {
    			Map<String,String> inParams = new HashMap<String,String>();
    			
    			// With no picture change the map stays empty and the update carries no hash.
    			if (isPhotoChanged){
						inParams.put("hash", photohash);
					}	
    			try {
					res = conn.getFindFriendManager().sendVCardUpdatePresence(GlobalFunc.mapToStringArray(inParams));
				}
    			catch (Exception e) {
    				e.printStackTrace();
				}
    		}
    	}
    	
    	return res;
    }
    
    /**
     * Runs after the server accepted a new picture hash: evicts the group picture from
     * ImageLoader's caches so the next display reloads it, moves the upload temp file onto
     * GROUP_PHOTO_PATH, and stores the hash in the group's database record.
     */
    void doSaveGroupProfileInfo() {
		if (isPhotoChanged) {
			try {
				// Both caches are cleared under the same key so neither serves the old picture.
				DiskCacheUtils.removeFromCache(GlobalConstrants.GROUP_PHOTO_PATH_IL, ImageLoader.getInstance().getDiskCache());
				MemoryCacheUtils.removeFromCache(GlobalConstrants.GROUP_PHOTO_PATH_IL, ImageLoader.getInstance().getMemoryCache());
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			try {
				File fileSrc = new File(GlobalConstrants.AVATAR_DIR_PATH + "mygroupprofile_photo_tmp");
				// For a removal there is no temp file, so the old local picture is deleted and
				// nothing replaces it.
				File fileDest = new File(GlobalConstrants.GROUP_PHOTO_PATH);
				if (fileDest.exists())
					fileDest.delete();
			
				fileSrc.renameTo(fileDest);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The stored hash is empty after a removal, as set by the upload task.
		if (isPhotoChanged) {
			Map<String, String> groupInfo = new HashMap<String, String>();

			groupInfo.put("id", myGroupInfo.myGroupID);
			groupInfo.put("hash", photohash);
            
			DatabaseUtils.updateGroupInfo(cr, groupInfo);
		}
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Routes results: a chosen post switches to page 1, camera and gallery pictures go to
     * PhotoCropActivity, and a crop result is shown and uploaded. Cancelled results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == RESULT_OK) {
        	// REQUEST_SELECT_POST switches the pager to page 1, the member tab.
        	if (requestCode == REQUEST_SELECT_POST) {
        		if(mViewPager != null)
        			mViewPager.setCurrentItem(1);
            } else if (requestCode == REQUEST_CODE_PHOTO_CROP) {
            	if (resultCode == RESULT_OK && data != null) {
            		imgBgProfile.setImageDrawable(null);

            		if (croppedPhotoBmp != null && !croppedPhotoBmp.isRecycled()) {
                        croppedPhotoBmp.recycle();
                        croppedPhotoBmp = null;
                     }
					
            		// Without the cropped path the previous bitmap has already been recycled and
            		// the header cleared, and nothing is uploaded.
            		String filePath = data.getStringExtra("croppedPhotoPath");
					if (filePath == null)
						return;

                    photoPath = filePath;

					// Reset before decoding so a failed decode leaves the flag false.
					isPhotoChanged = false;
					croppedPhotoBmp = BitmapUtil.getBitmapFromFile(filePath);
					if (croppedPhotoBmp != null) {
						imgBgProfile.setImageBitmap(croppedPhotoBmp);
						isPhotoChanged = true;
					}
					
					// Upload runs even if decoding failed; then isPhotoChanged is false,
					// nothing is sent, and the failure toast appears.
					doUploadGroupProfilePhoto();
            	}
            } else if(requestCode == GET_CAMERA){
            	if (resultCode == RESULT_OK) {
            		// Searches LOCAL_PATH for the file the camera wrote; if it is absent f stays
            		// the directory and the isFile check below ends the branch.
            		File f = new File(GlobalConstrants.LOCAL_PATH);		
    				if (f == null)
    					return;
    				
    				for (File temp : f.listFiles())	{
    					if (temp == null || temp.getName() == null || !temp.getName().equals("pica_temp_group"))
    						continue;
    					else {
    						f = temp;
    						break;
    					}
    				}

    				// Also ends the branch when the match is not a regular file.
    				if (!f.isFile()) {
                        return;
                    }
    				photoPath = f.getAbsolutePath();
    				
    				String photoPathTmp = photoPath;
    				String sdcard_root_path = Environment.getExternalStorageDirectory().getAbsolutePath();
    				if (photoPath.startsWith(sdcard_root_path)) {
    					photoPathTmp = "file:///mnt/sdcard/" + photoPathTmp.substring(sdcard_root_path.length());
    				}

                    Intent intent = new Intent(this, PhotoCropActivity.class);
    				intent.putExtra("photoPath", photoPathTmp);
    				intent.putExtra("group", "group");
                    startActivityForResult(intent, REQUEST_CODE_PHOTO_CROP);
                }
            } else if(requestCode == GET_GALLERY){
            	if (resultCode == RESULT_OK) {
            		// The picked URI is resolved to a file path through the MediaStore DATA
            		// column.
            		Uri picUri = data.getData();
            		if (picUri != null) {
            			String[] filePathColumn = { MediaStore.Images.Media.DATA };

            			Cursor cursor = null;             
            			            
            			try {
            				cursor = getContentResolver().query(picUri, filePathColumn, null, null, null);
            			    
            				if (cursor.moveToFirst()) {
            					try {
            						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            						photoPath = cursor.getString(columnIndex);
            					} catch (Exception e) {
            					}
            				}            	            
            			}catch (Exception e) {
            				e.printStackTrace();
            			}
            			finally{
            				if (cursor != null) 
            					cursor.close();
            			}    			

            			// When the DATA column gave no path and the URI's host starts with "com.",
            			// the URI string itself is passed on.
            			if (photoPath == null && picUri.getHost().startsWith("com.")) {
            				photoPath = data.getData().toString();
            			}
            			
    	          
            			if (photoPath != null) {
            				String photoPathTmp = photoPath;
            				String sdcard_root_path = Environment.getExternalStorageDirectory().getAbsolutePath();
            				// Pictures under external storage are first copied to pica_tmp_group
            				// in LOCAL_PATH and cropped from the copy; a failed copy aborts
            				// without cropping.
            				if (photoPath.startsWith(sdcard_root_path)) {
            					File fileDest  = new File(GlobalConstrants.LOCAL_PATH + "/pica_tmp_group");
            					if (fileDest.exists())       	          
            						fileDest.delete();       
  	                	
            					File fileSrc = new File(photoPath);
            					try {
            						FileUtils.copyFile(fileSrc , fileDest);
            					} catch (Exception e) {
            						e.printStackTrace();
            						return;
            					}
  	                
            					photoPath = fileDest.getAbsolutePath();
            					photoPathTmp = photoPath;
            					photoPathTmp = "file:///mnt/sdcard/" + photoPathTmp.substring(sdcard_root_path.length());
            				}
                        
            				Intent intent = new Intent(mActivity, PhotoCropActivity.class);
            				intent.putExtra("photoPath", photoPathTmp);
            				intent.putExtra("group", "group");
            				startActivityForResult(intent, REQUEST_CODE_PHOTO_CROP);
            			}
            		}
                }
            }
        }
    }

    /**
     * Back goes through doFinish so the home screen is refreshed as well.
     */
    public void onBackPressed() {
        doFinish();
    }
    
    /**
     * Clears this screen's registration in ImApp, asks the home activity, if any, to reset its UI,
     * then finishes.
     */
    public void doFinish() {
        MessageView.stopUpDownProgressThread();
        ImApp.getInstance().setSEventGroupProfileActiviy(null);
        StudentEventHomeActivity hActivity = (StudentEventHomeActivity)ImApp.getInstance().getSEventHomeActivity();
        if(hActivity != null) hActivity.resetUI();
        finish();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case (android.R.id.home):
            doFinish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();

    }

    /**
     * The progress dialog is dismissed before the window goes away, and the receiver registered in
     * onCreate is released.
     */
    protected void onDestroy() {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
        }
        super.onDestroy();
        
        // The null check covers a destroy before the receiver was created.
        if (updateBroadcaseReceiver != null)
                    unregisterReceiver(updateBroadcaseReceiver);
    }

    /**
     * Refreshes the question indicator, which may have changed while another screen was on top.
     */
    protected void onResume() {
        super.onResume();
        showNotifyCount();
    }

    
    
    
    public void showNotifyStudentEventInvite() {
    	DebugConfig.error("do_log/hcb", "-------------------SEProfile-invite =");
    } 
    
    /**
     * Sets the question button's enabled or disabled background and the dot from ImApp's
     * existQuestion flag.
     */
    private void showNotifyCount() {
    

    	if(ImApp.getInstance().existQuestion){
            btnQuestion.setBackgroundResource(R.drawable.studentevent_groupprofile_alarm_enabled);
            notiImageAlam.setVisibility(View.VISIBLE);
        }else{
            btnQuestion.setBackgroundResource(R.drawable.studentevent_groupprofile_alarm_disabled);
            notiImageAlam.setVisibility(View.GONE);
        }
    }

    public TabsAdapter getTabAdapter() {
        return mTabsAdapter;
    }

    public PagerSlidingTabStrip getTabs() {
        return tabs;
    }

    /**
     * Synchronized so the running flag and pending flag change together; a call made while the
     * running flag is set only marks another update as wanted.
     */
    public synchronized void updateTabWidget() {

        if (isUpdateTabWidgetRunning) {
            needCallUpdateTabWdiget = true;
            return;
        }

        isUpdateTabWidgetRunning = true;

    }

    /**
     * Asks the chat session manager of the given provider to show its notification count; any
     * failure is ignored.
     */
    public void showAppNotifyIcon(long providerId) {
        IImConnection conn = mApp.getConnection(providerId);

        if (conn != null) {
            IChatSessionManager chatSessionMgr;
            try {
                chatSessionMgr = conn.getChatSessionManager();

                if (chatSessionMgr != null) {
                    chatSessionMgr.showNotifyCount();

                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * Reads the group name and sender of invitation id from the Imps provider on the UI thread and
     * opens the accept or decline dialog; a missing row shows nothing.
     */
    public void showInvitationDialog(final long id) {

        if (isFinishing() == false) {
            ImApp.getInstance().RunOnUIThread(new Runnable() 
            {
                @Override
                public void run()
                {
                    ContentResolver cResolver = getContentResolver();
                    Uri uri = ContentUris.withAppendedId(Imps.Invitation.CONTENT_URI, id);

                    Cursor cursor = cResolver.query(uri, new String[] { "groupName", "sender",
                            "note" }, null, null, null);

                    // The cursor is closed whether or not a row is found.
                    if (cursor == null)
                        return;
                    if (cursor.moveToFirst()) {
                        String groupName = cursor.getString(cursor.getColumnIndex("groupName"));
                        String from = cursor.getString(cursor.getColumnIndex("sender"));
                        cursor.close();
                        showConfirmDialog(CONFIRM_GROUP_CHAT_INVITE, id, from, groupName);
                    } else {
                        cursor.close();
                    }
                }
            }, 500L);
        }
    }

    /**
     * Builds the confirmation dialog for res; for CONFIRM_GROUP_CHAT_INVITE, accept calls
     * acceptInvitation and closes, decline calls rejectInvitation when connected and closes. Any
     * exception while building the dialog is only printed.
     */
    public void showConfirmDialog(int res,final long id, final String senderName, String groupName) {
    	if (this == null)
    		return;
    	
    	if (isFinishing())
    		return;

        try {
            final Dialog dlg = new Dialog(this);

            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.confirm_dialog);
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
            title.setText(R.string.alert);

            CircularImageView profileImg = (CircularImageView) dlg.findViewById(R.id.profileImg);
            profileImg.setBorderWidth(5);
            profileImg.setBorderColor(getResources().getColor(R.color.white));

    		Bitmap bm = null;
    		// Only the group chat invite kind gets the group chat icon; the shared default image
    		// stays otherwise.
    		if (res == CONFIRM_GROUP_CHAT_INVITE) {
    			bm = BitmapFactory.decodeResource(getResources(), R.drawable.pica_group_chat);
    		}

            if (bm != null)
            	profileImg.setImageBitmap(bm);
            
    		TextView content = (TextView) dlg.findViewById(R.id.msgcontent);

    		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
    		Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
    		dlg_btn_cancel.setVisibility(View.VISIBLE);

    		String contentStr = "";
    		if (res == CONFIRM_GROUP_CHAT_INVITE) {
    			dlg_btn_ok.setText(R.string.accept_invitation);
                dlg_btn_cancel.setText(R.string.decline_invitation);
                title.setText(R.string.notify_groupchat_label);
   				contentStr = mActivity.getResources().getString(R.string.group_chat_invite_notify_text, senderName);

				dlg_btn_ok.setOnClickListener(new OnClickListener()    
				{
					public void onClick(View v)
					{
						IImConnection conn = mApp.getConnection(mProviderId);

                        // A failing accept, including a missing connection, shows the service
                        // error and keeps the dialog open.
                        try {
                            conn.acceptInvitation(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                            GlobalFunc.showToast(getBaseContext(), R.string.service_error, false);
                            return;
                        }

						
						try {
	    					dlg.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				
    			dlg_btn_cancel.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						IImConnection conn = mApp.getConnection(mProviderId);

                        // Declining without a connection still closes the dialog.
                        if (conn != null) {
                            try {
                                conn.rejectInvitation(id);
                            } catch (Exception e) {

                            }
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
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows a message dialog whose default title and text are replaced per result code; it only
     * closes through OK and is not shown while finishing.
     */
    private void showErrorMessage(int res) throws Exception {
		final Dialog dlg = new Dialog(this);

		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.msgdialog);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
		title.setText(R.string.title_delaccount);
		TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
		content.setText(R.string.content_delaccount);

		// Codes are compared one by one; the first match sets both title and content.
		if (res == SUCCESS_GET_CHANCE) {
			title.setText(R.string.title_success_get_chance);
			content.setText(R.string.msg_success_get_chance);
		}
		else if (res == FAILED_GET_CHANCE) {
			title.setText(R.string.msg_title_error);
			content.setText(R.string.msg_failed_get_chance);
		}
		else if (res == ERROR_WRONG_CLUBNAME) {
			title.setText(R.string.title_invalidclubname);
			content.setText(R.string.msg_invalidclubname);
		}
		else if (res == FAILED_CHANGE_GROUPNAME) {
			title.setText(R.string.msg_title_error);
			content.setText(R.string.msg_failed_change_groupname);
		}
		else if (res == FAILED_CHANGE_GROUPPROFILE) {
			title.setText(R.string.msg_title_error);
			content.setText(R.string.msg_failed_change_groupprofile);
		}
		else if (res == ERROR_IS_NOT_STUDENT) {
			title.setText(R.string.alert);
			content.setText(R.string.msg_error_is_not_student);
		}
		else if (res == ERROR_REGISTER_ANOTHER_GROUP) {
			title.setText(R.string.alert);
			content.setText(R.string.msg_error_register_another_group);
		}
		else if (res == ACCEPT_INVITATOIN) {
			title.setText(R.string.title_alarm);
			content.setText(R.string.accept_invitation);
		}

		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
		dlg_btn_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Back and outside touches are blocked, so OK is the only way out.
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		
		if (!isFinishing())
			dlg.show();
	}
    
    
    @Override
    public void didReceivedNotification(int id, Object... args) {
    }
    
	
    
    /**
     * Upload response handler: a body whose result element has code "Y" counts as success; any
     * other code, a missing code or a failed parse shows the failure toast on the UI thread.
     * onFailure does nothing.
     */
    private class PhotoUploadHttpHandler extends AsyncHttpResponseHandler {
    	public PhotoUploadHttpHandler() {
    		super();
    	}
    	
    	@Override
		public void onProgress(int bytesWritten, int totalSize) {
			super.onProgress(bytesWritten, totalSize);
		}
    	
    	@Override
		public void onSuccess(String response) {	
			// Only the text from the first result tag onward is parsed, skipping anything before
			// it.
			Map<String, String> httpResult = XmlParser.parseXmlToMap(response.substring(response.indexOf("<result>"))); 
			
        	if (httpResult != null) {
				try {
					String code = httpResult.get("code");
					// A missing code throws inside the try and falls through to the toast below.
					if (code.equals("Y")) {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        	
			// The toast is posted to the UI thread, since the handler is not assumed to run there.
			AndroidUtility.RunOnUIThread(new Runnable() {
				public void run() {
					GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
				}
			});
		}
    	
    	@Override
		public void onFailure(Throwable error, String res) {
			
		}
	}
    
    /**
     * State pager adapter over a list of tab classes: getItem creates a new fragment from the
     * class and its args, getPageView supplies the custom header view for each tab, and
     * getFragment reads back the fragments it created.
     */
    public class TabsAdapter extends FragmentStatePagerAdapter
    	implements PagerSlidingTabStrip.ViewTabProvider {

        private final Context mContext;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();


        private LayoutInflater mInflater;


        /**
         * Positions 0 to 3 get their tab layouts; any other position returns null.
         */
        @Override
        public View getPageView(int position) {
            View v = null;

            if (position == 0) {
                v = mInflater.inflate(R.layout.tab_post, null);
            }
            else if (position == 1) {
                v = mInflater.inflate(R.layout.tab_member, null);
            }
            else if (position == 2) {
                v = mInflater.inflate(R.layout.tab_score, null);
            }
            else if (position == 3) {
                v = mInflater.inflate(R.layout.tab_setting, null);
            }
            return v;
        }

        /**
         * Fragment class and arguments for one tab, used by getItem to create the fragment.
         */
        private final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(Class<?> _class, Bundle _args) {
                clss = _class;
                args = _args;
            }
        }

        /**
         * Binds itself to the pager right away, so the pager asks it for pages as soon as tabs are
         * added.
         */
        public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mViewPager = pager;
            mViewPager.setAdapter(this);


            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * notifyDataSetChanged lets the pager pick up the new count after each tab.
         */
        public void addTab(Class<?> clss, Bundle args) {
            TabInfo info = new TabInfo(clss, args);
            mTabs.add(info);

            notifyDataSetChanged();
        }

        /**
         * A fresh fragment is created on each call; the base adapter keeps it in the list that
         * getFragment reads.
         */
        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            Fragment f = Fragment.instantiate(mContext, info.clss.getName(), info.args);

            return f;
        }

        // Reads the adapter's private fragment list, since it offers no accessor for it
        public Fragment getFragment(int fragmentPos){
            try {
                Field f = FragmentStatePagerAdapter.class
                    .getDeclaredField("mFragments");
                f.setAccessible(true);
                ArrayList<Fragment> fragments = (ArrayList<Fragment>) f.get(this);
                // A page the adapter has not built yet returns null; a reflection failure is
                // rethrown as a RuntimeException.
                return fragments.size() > fragmentPos ? fragments.get(fragmentPos) : null;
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
     * Handles the broadcasts registered in onCreate: a question sets the flag and refreshes the
     * indicator, an invite only logs, and insert, delete and change reload the screen through
     * resetUI.
     */
    public class UpdaterBroadcastReceiver extends BroadcastReceiver
	{   
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			DebugConfig.error("do_log/hcb", "-------------------SEProfile-all  =");   
			// Intents without an action are ignored after the log line.
			if (action != null) {
				if (action.equals(BROADCAST_HAS_EVENT_QUESTION)) {
                    ImApp.getInstance().existQuestion = true;

                    AndroidUtility.RunOnUIThread(new Runnable() {
                public void run() {
                            showNotifyCount();
                }
            });
        } else if (action.equals(BROADCAST_HAS_STUDENTEVENT_INVITE)) {
                    // Invites are only logged here; nothing on screen changes.
                    showNotifyStudentEventInvite();
                } else if (action.equals(BROADCAST_HAS_STUDENTEVENT_INSERT)) {
                    // Insert, delete and change all reload the group; resetUI closes the screen
                    // when the user is left without a group.
                    resetUI();
                } else if (action.equals(BROADCAST_HAS_STUDENTEVENT_DELETE)) {
                    resetUI();
                } else if (action.equals(BROADCAST_HAS_STUDENTEVENT_CHANGE)) {
                    resetUI();
                }
        	}
    	}
	}
}
