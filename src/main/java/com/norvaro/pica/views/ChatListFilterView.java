/*
 * Shows a filterable list of chats and the actions a user can take on each chat. A cursor loader
 * queries the provider URI for chats whose nickname matches the search text. An inner
 * ResourceCursorAdapter binds each row into a ChatListItemView. A tap hands the row's cursor to
 * the registered ContactListListener. A long press opens a dialog for muting, blocking or
 * unblocking, and leaving the chat; these act on the chats provider or on the remote IM connection
 * for the row's provider. setLoaderManager must be called before the first doFilter, and the host
 * context must be a MainTabNavigationActivity.
 */
package com.norvaro.pica.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.SimpleAlertHandler;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.IChatSessionManager;
import com.norvaro.pica.app.im.IContactListManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.app.adapter.ConnectionListenerAdapter;
import com.norvaro.pica.app.im.engine.ImErrorInfo;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.MainTabNavigationActivity;
import com.norvaro.pica.ui.event.StudentEventMyGroupInfo;
import com.norvaro.pica.util.LogCleaner;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;

public class ChatListFilterView extends LinearLayout {
	private IImConnection mConn;
	
	private final SimpleAlertHandler mHandler;
	private final Context mContext;
	private AbsListView mFilterList;
	private ContactListListener mListener = null;
	private ChatRoomListAdapter mChatRoomListAdapter;
	private Uri mUri;
	private String mSearchString;
	private LoaderManager mLoaderManager;
	private int mLoaderId;
	private MyLoaderCallbacks mLoaderCallbacks;

	/**
	 * Set by a long press and cleared by the next item click. The long-click listener returns
	 * false, so the same press can also arrive as a click, and this flag stops that click from
	 * starting a chat.
	 */
	private boolean isLongItemClick = false; 
	private Resources r;
	MainTabNavigationActivity mActivity;
    ImApp mApp;
    private final ConnectionListenerAdapter mConnectionListener;
    
	/**
	 * The context is cast to MainTabNavigationActivity and to Activity, so inflating this view in
	 * any other kind of context throws ClassCastException. The connection listener's overrides add
	 * no behaviour beyond the base adapter.
	 */
	public ChatListFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (MainTabNavigationActivity)context;
		mContext = context;
		r = mContext.getResources();
		mHandler = new SimpleAlertHandler((Activity)context);
		mApp = (ImApp)mActivity.getApplication();
        mConnectionListener = new ConnectionListenerAdapter(mHandler) {
    		
    		@Override
    		public void onConnectionStateChange(IImConnection connection, int state,
    				ImErrorInfo error) {
    		}
    		
    		@Override
        	public void onUpdateSelfPresenceError(IImConnection conn, ImErrorInfo info) {
        		
        		super.onUpdateSelfPresenceError(conn, info);
        		
        	}
    		
    		@Override
        	public void onSelfPresenceUpdated(IImConnection conn) {
        		
        		super.onSelfPresenceUpdated(conn);
        	}
         };
	}

    /**
     * Runs once the XML children exist, so the list can only be looked up and wired here, not in
     * the constructor. The layout must contain a view with id filteredList, and doFilter later
     * casts it to ListView.
     */
    @Override
    protected void onFinishInflate() {
        mFilterList= (AbsListView)findViewById(R.id.filteredList);
        mFilterList.setTextFilterEnabled(true);
        // Pauses image loading while the list is scrolled or flung, so avatar decoding does not
        // compete with scrolling.
        mFilterList.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true));
        mFilterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A click right after a long press only resets the flag. Any other click reads the
				// row cursor and forwards it when a listener is set.
				if (isLongItemClick) {
					isLongItemClick = false;
				} else {
					Cursor c = (Cursor)mFilterList.getItemAtPosition(position);
					if (mListener != null) {
				    	mListener.startChat(c);
				    }
				}
			}
		});
        mFilterList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				isLongItemClick = true;
		    	// Building the dialog reads cursor columns and resources. Any exception is printed
		    	// rather than thrown, so a long press cannot crash the list.
		    	try{
		    		showChatRoomOptionDialog(position);
		    	}catch(Exception e) {
		    		e.printStackTrace();
		    	}
				return false;
			}
        });
    }
    
    public AbsListView getListView() {
        return mFilterList;
    }
    
    /**
     * Reads from the adapter, which exists only after the first doFilter call; calling this
     * earlier throws NullPointerException.
     */
    public Cursor getContactAtPosition(int position) {
    	return (Cursor) mChatRoomListAdapter.getItem(position);
    }
    
    /**
     * Setting the same connection again does nothing. Switching unregisters from the old
     * connection before registering with the new one, and passing null only unregisters.
     */
    public void setConnection(IImConnection conn) {
        if (mConn != conn) {
            if (mConn != null) {
                unregisterListeners();
            }
            
            mConn = conn;

            if (conn != null) {
            	registerListeners();
            }
        }
    }
    
    /**
     * Remote failures are shown through the alert handler and logged, not rethrown, so a dead
     * service does not stop the view from being set up.
     */
    private void registerListeners() {
        try {
            mConn.registerConnectionListener(mConnectionListener);
        } catch (Exception ex) {
            mHandler.showServiceErrorAlert(ex.getLocalizedMessage());
            LogCleaner.error("GB.ImApp", "remote error", ex);
        }
    }

    private void unregisterListeners() {
       try {
            mConn.unregisterConnectionListener(mConnectionListener);
        } catch (Exception ex) {
            mHandler.showServiceErrorAlert(ex.getLocalizedMessage());
            LogCleaner.error("GB.ImApp", "remote error", ex);
        }
    }
    
    /**
     * @param uri The URI for the ContentProvider to query and filter.
     * @param filterString The text to look for in the chat nicknames.
     */
    public void doFilter(Uri uri, String filterString) {
    	// A null URI keeps the previous one. The first call therefore needs a non-null URI, or the
    	// loader is created with a null mUri.
    	if (uri != null && !uri.equals(mUri)) {
    		mUri = uri;
    	}
        doFilter(filterString);
    }

    /**
     * The first call creates the adapter and starts the loader. Later calls restart the loader so
     * onCreateLoader reads the updated mSearchString. mLoaderManager must already be set through
     * setLoaderManager.
     */
    public void doFilter(String filterString) {
        mSearchString = filterString;

        if (mChatRoomListAdapter == null) {
            mChatRoomListAdapter = new ChatRoomListAdapter(mContext, R.layout.chat_list_item);
            ((ListView)mFilterList).setAdapter(mChatRoomListAdapter);

            mLoaderCallbacks = new MyLoaderCallbacks();
            mLoaderManager.initLoader(mLoaderId, null, mLoaderCallbacks);
        } else {
        	mLoaderManager.restartLoader(mLoaderId, null, mLoaderCallbacks);
        }
    }

    public void setListener(ContactListListener listener) {
        mListener = listener;
    }
    
    /**
     * Created with no cursor; rows appear only after the loader callbacks swap one in. The row
     * layout must inflate to a ChatListItemView, because bindView casts to it.
     */
    private class ChatRoomListAdapter extends ResourceCursorAdapter {

        public ChatRoomListAdapter(Context context, int layout) {
            super(context, layout, null, 0);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	return super.getView(position, convertView, parent);

        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	ChatListItemView v = (ChatListItemView)view;
            // Hands the row and the current search string to the item view, which does its own
            // rendering.
            v.bind(cursor, mSearchString,false);
        }
    }

    public interface ContactListListener {
        void startChat(Cursor item);
    }

    /**
     * Writes the opposite of the state passed in to the chat's notification column. A state of 0
     * writes 1, and any other value (1, 2, …) writes 0. A toast is shown when no row was updated,
     * for example when the chat id no longer exists.
     */
    private void setAlarm(int chatId, int notification_state) {
    	Uri contactUri = ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, chatId);
    	
    	ContentResolver cr = mContext.getContentResolver();
    	if (notification_state == 0) {
    		ContentValues values = new ContentValues(1);
			values.put("notification", Integer.valueOf(1));
			int res = cr.update(contactUri, values, null, null);
			
			if (res < 1) {
				GlobalFunc.showToast(mContext, R.string.service_error, false);
			}
            
    	} else {
    		ContentValues values = new ContentValues(1);
	        values.put("notification", Integer.valueOf(0));
	        int res = cr.update(contactUri, values, null, null);

	        if (res < 1) {
	        	GlobalFunc.showToast(mContext, R.string.service_error, false);
	        }
    	}
    }
    
    /**
     * Resolves the row's live connection and session. With no session for the address, only the
     * local records are removed through deleteChat. With a session, the history is cleared first,
     * then the chat is left. Exceptions while getting the session manager or session are swallowed
     * and treated like a missing one.
     */
    private void outRoom(int aPosition, boolean doDelete) {
    	Cursor cursor = null;
    	try {
    	// Reading a position past the end can throw, so the lookup is guarded, and a null or empty
    	// cursor ends the method below.
    	cursor = (Cursor)mFilterList.getItemAtPosition(aPosition);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	if (cursor == null || cursor.getCount() == 0)return;
    	
    	long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
    	String address = cursor.getString(cursor.getColumnIndexOrThrow("username"));
    	long providerId = cursor.getLong(cursor.getColumnIndexOrThrow("provider"));
    	int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
    	int sub_type = cursor.getInt(cursor.getColumnIndexOrThrow("subscriptionType")); 
    	
    	IImConnection conn = ImApp.getInstance().getConnection(providerId);
    	
    	if (conn == null) {
    		GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
    	} else {
    		IChatSessionManager sessionMgr = null;
            try {
            	 sessionMgr = conn.getChatSessionManager();
            } catch (Exception ex) {
            	
            }
            
            if (sessionMgr != null) {
            	IChatSession session = null;
            	try {
            	     session = sessionMgr.getChatSession(address);
            	} catch (Exception e) {
            		
            	}
            	if (session == null) {
            		deleteChat(contactId,type,sub_type);              	
            	} else {
					try {
						IContactListManager mContactListMgr = conn.getContactListManager();
						mContactListMgr.clearHistoryMessages(address);
					} catch (Exception e) {
						e.printStackTrace();
					}
            		try {
            			StudentEventMyGroupInfo myGroupInfo = new StudentEventMyGroupInfo(
            					mActivity);
            			// The user's own student group room is recognised by its name prefix. For
            			// example, group name "A" with id "7" gives the prefix
            			// "student_group(A-7)", and that room cannot be left from here.
            			String roomAddress = "student_group(" + myGroupInfo.myGroupName
            					+ "-" + myGroupInfo.myGroupID + ")";
            			if (session.getName().startsWith(roomAddress)) {
            				GlobalFunc.showToast(mContext, R.string.msg_leave_se_groupchatroom, false);
            			} else if (session.leave() == 0) {
                    		if (type == 1 && sub_type != 4) {
                    			Uri contactUri = ContentUris.withAppendedId(Imps.Contacts.CONTENT_URI, contactId);
				        		mActivity.getContentResolver().delete(contactUri, null, null);
				        	}
                    	} else {
                    		GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
                    	}
            		} catch (Exception e) {
            			GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
            		}
            	}
            }
    	}	
    }
    
    /**
     * Blocks when isBlock is true and unblocks otherwise. res stays -1 when there is no contact
     * manager, which leads to the generic error toast. A result of -202 gets the cannot-connect
     * toast, and 0 broadcasts a friend-list reload.
     */
    private void blockContact(int aPosition, boolean isBlock) {
    	Cursor cursor = (Cursor)mFilterList.getItemAtPosition(aPosition);    	
    	if (cursor == null) return;
    	
    	if (!mApp.isServerLogined()) {
    		GlobalFunc.showToast(mContext, R.string.network_error, false);
    		return;
    	}
    	
    	String address = cursor.getString(cursor.getColumnIndexOrThrow("username"));
    	long providerId = cursor.getLong(cursor.getColumnIndexOrThrow("provider"));
    	
    	ImApp mApp = (ImApp)mActivity.getApplication();
    	IImConnection conn = mApp.getConnection(providerId);

    	if (conn != null) {
    		try {
    			IContactListManager manager = conn.getContactListManager();
    			int res = -1;
    			
	    		if (manager != null) {
	    			if (isBlock) 	
	    				res = manager.blockContact(address);
	    			else
	    				res = manager.unBlockContact(address);
	    		}
	    		
	    		if (res != 0) {
	    			if (res == -202) {
	    				GlobalFunc.showToast(mContext, R.string.cant_connect_to_server, true);
	    			} else {
	    				GlobalFunc.showToast(mContext, R.string.error, true);
	    			}
	    		} else {
					Intent intent = new Intent("com.norvaro.pica.FRIEND_LIST_RELOAD");
			        mContext.sendBroadcast(intent);
	    		}
    		} catch (Exception e) {
    			
    			DebugConfig.error("error block in chat list", e.toString());
    		}	
    	}
    	
    }
    
    /**
     * Handles hidden contacts in two steps: unhide first, then block only if unhiding returned 0.
     * The block call's own result is not checked before the reload broadcast is sent.
     */
    private void blockHiddenContact(int aPosition) {
    	Cursor cursor = (Cursor)mFilterList.getItemAtPosition(aPosition);    	
    	if (cursor == null) return;
    	
    	if (!mApp.isServerLogined()) {
    		GlobalFunc.showToast(mContext, R.string.network_error, false);
    		return;
    	}
    	
    	String address = cursor.getString(cursor.getColumnIndexOrThrow("username"));
    	long providerId = cursor.getLong(cursor.getColumnIndexOrThrow("provider"));
    	
    	ImApp mApp = (ImApp)mActivity.getApplication();
    	IImConnection conn = mApp.getConnection(providerId);
    	
    	if (conn != null) {
    		try {
    			IContactListManager manager = conn.getContactListManager();
    			int res = -1;
    			
	    		if (manager != null) {
	    			res = manager.unHideContact(address);
	    		}
	    		if (res == -202) {
	    			GlobalFunc.showToast(mContext, R.string.cant_connect_to_server, true);
	    		} else if (res != 0) {
	    			GlobalFunc.showToast(mContext, R.string.error, true);
	    		} else {
	    			if (manager != null) {
	    				manager.blockContact(address);
						Intent intent = new Intent("com.norvaro.pica.FRIEND_LIST_RELOAD");
				        mContext.sendBroadcast(intent);
	    			}
	    		}
    		} catch (Exception e) {
    			
    			DebugConfig.error("error block in chat list", e.toString());
    		}	
    	}
    	
    }
    
    /**
     * Uses the same id to delete the chat row and its messages. For a type 1 row with a
     * subscription type other than 4, the contact with that id is deleted too. For example, type 1
     * with sub type 0 deletes all three, while type 1 with sub type 4 keeps the contact.
     */
    private void deleteChat(long contactId, int type, int sub_type) {
    	Uri contactUri = ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, contactId);
    	Uri messageUri = ContentUris.withAppendedId(Imps.Messages.CONTENT_URI, contactId);
    	mActivity.getContentResolver().delete(contactUri, null, null);
    	mActivity.getContentResolver().delete(messageUri, null, null);
    	
    	if (type == 1 && sub_type != 4) {
    		Uri uri = ContentUris.withAppendedId(Imps.Contacts.CONTENT_URI, contactId);
    		mActivity.getContentResolver().delete(uri, null, null);
    	}
    }
    
    /**
     * Asks the server to rename the contact and reports -202 or other non-zero results as toasts.
     * When no connection exists the method returns from inside the try, so the list is not
     * invalidated in that case.
     */
    protected void setChatRoomName(String aAddress, String aNickname, long aProviderId) {
		try {
			ImApp mApp = (ImApp)mActivity.getApplication();
			IImConnection conn = mApp.getConnection(aProviderId);
			if (conn == null)
				return;
			IContactListManager listManager = conn.getContactListManager();	
			int result = listManager.setContactName(aAddress, aNickname);
			if (result != 0) {
				if (result == -202) {
					GlobalFunc.showToast(mContext, R.string.cant_connect_to_server, false);
				} else {
					GlobalFunc.showToast(mContext, R.string.error, true);
				}
			}
		} catch (Exception e) {
			GlobalFunc.showToast(mContext, mContext.getString(R.string.error_prefix) + e.getMessage(), true);
		}
		mFilterList.invalidate();
    }
    
    /**
     * Builds the list query from the current search string, each time the loader is created or
     * restarted.
     */
    class MyLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            StringBuilder buf = new StringBuilder();
            // A search of "ab" gives nickname LIKE '%ab%', with quoting done by appendValueToSql.
            // An empty string gives '%%', which matches every non-null nickname, blank ones
            // included. Null instead keeps only rows whose trimmed nickname is not empty.
            if(mSearchString != null) {
		        buf.append("nickname");
		        buf.append(" LIKE ");
			    DatabaseUtils.appendValueToSql(buf, "%"+mSearchString+"%");
            } else {
            	buf.append(" trim(nickname) != '' ");
            }
            
            // Rows are ordered by the most recent message first, with ties ordered by nickname.
            CursorLoader loader = new CursorLoader(getContext(), mUri,
            		ChatListItemView.CONTACT_PROJECTION, buf == null ? null : buf.toString(), null,
            		"last_message_date DESC,nickname COLLATE UNICODE ASC");
            // Limits reloads triggered by provider changes to at most one every 500 ms.
            loader.setUpdateThrottle(500L);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // swapCursor leaves closing the previous cursor to the loader, which owns it.
            mChatRoomListAdapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        	// Drops the adapter's reference before the loader closes its cursor.
        	mChatRoomListAdapter.swapCursor(null);
        }
    }
    
    /**
     * Must be called before the first doFilter, which uses both values to start the loader.
     */
    public void setLoaderManager(LoaderManager loaderManager, int loaderId) {
    	mLoaderManager = loaderManager;
    	mLoaderId = loaderId;
    }
    
    /**
     * Linear scan comparing each row's item id, which a cursor adapter takes from the _id column,
     * with the chat id. Returns INVALID_POSITION when the chat is no longer listed.
     */
    private int findChatPosition(long chatId) {
    	for (int i = 0; i < mFilterList.getCount(); i++) {
    		if (mFilterList.getItemIdAtPosition(i) == chatId) return i;
    	}
    	return AdapterView.INVALID_POSITION;
    }
    
    /**
     * Builds the long-press dialog from the row at aPosition. The row's values are captured into
     * finals before the dialog opens, and the button handlers look the row up again by chat id
     * when they run.
     */
    private void showChatRoomOptionDialog(final int aPosition) throws Exception {		
		Cursor cursor = (Cursor)mFilterList.getItemAtPosition(aPosition);
		if (cursor == null) return;
		
		final String address = cursor.getString(cursor.getColumnIndexOrThrow("username"));
		String nickName = cursor.getString(cursor.getColumnIndexOrThrow("nickname"));
		final int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		final int chatId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		
		final Dialog dlg = new Dialog(mContext);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.friend_option_menu_dialog);
        // Colour 0 is fully transparent, so only the dialog layout's own background shows.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        TextView title = (TextView)dlg.findViewById(R.id.msgtitle);
        title.setText(nickName);
		
        CircularImageView profileImg = (CircularImageView)dlg.findViewById(R.id.profileImg);
        profileImg.setBorderWidth(5); 
		profileImg.setBorderColor(mContext.getResources().getColor(R.color.white));
        
		// Type 2 uses a fixed group icon. Type 6 takes the user id from the part of the address
		// before '@', for example "u1@host" gives "u1", and prefers a cached avatar file with that
		// name. Other types load by the full address.
		if (type == 2) {
			profileImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.pica_group_chat));
		} else if (type == 6) {
			String userid = address.split("@")[0];
			File f = new File(GlobalConstrants.AVATAR_DIR_PATH+userid);
			if (f.exists()) {
				ImageLoader.getInstance().displayImage(
					GlobalConstrants.IMAGE_LOADER_DIR_PATH+"Avatars/"+userid, profileImg);
			} else {
				ImageLoader.getInstance().displayImage(userid, profileImg, 
						ImApp.getInstance().pica_star_avatar_options);
			}
		} else {
			ImageLoader.getInstance().displayImage(address, profileImg, mApp.avatar_imageloader_options);
		}
		final View btn_set_alarm = dlg.findViewById(R.id.layout1);
		final View btn_block = dlg.findViewById(R.id.layout2);
		final View btn_out_room = dlg.findViewById(R.id.layout3);

		View btn_out_room_autoback = dlg.findViewById(R.id.layout4);
		// The fourth option and its divider are hidden, leaving three actions.
		btn_out_room_autoback.setVisibility(View.GONE);
		View tvAction4 = dlg.findViewById(R.id.divider3);
		tvAction4.setVisibility(View.GONE);
			
		TextView tv_set_alarm = (TextView)dlg.findViewById(R.id.text1);
		TextView tv_block = (TextView)dlg.findViewById(R.id.text2);
		TextView tv_out_room = (TextView)dlg.findViewById(R.id.text3);

		int notification_state = 0;
		ContentResolver cr = mContext.getContentResolver();
	    Uri uri = ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, chatId);
	        
		// The notification flag is read fresh from the chats row rather than from the list cursor.
		// A missing row leaves it at 0.
		Cursor cursor1 = cr.query(uri, new String[] {"notification"}, null, null, null);
		if (cursor1 != null && cursor1.moveToFirst()) {
			notification_state = cursor1.getInt(cursor1.getColumnIndexOrThrow("notification"));
		}
		if (cursor1 != null) cursor1.close();

		// A stored 0 shows the turn-off label, and the set-alarm button then writes 1 through
		// setAlarm.
		if (notification_state == 0) {
			tv_set_alarm.setText(R.string.turn_off_alarm);
		} else {
			tv_set_alarm.setText(R.string.turn_on_alarm);
		}
		// The button acts on the state read when the dialog opened, even if the flag changes while
		// the dialog is shown.
		final int state = notification_state;
		btn_set_alarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
				dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				setAlarm(chatId, state);
			}
		});
		
		tv_out_room.setText(r.getString(R.string.str_leave));
		btn_out_room.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				try {
				dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The row is looked up again by chat id, since the list may have reloaded
				// after the dialog opened.
				int pos = findChatPosition(chatId);
				if (pos != AdapterView.INVALID_POSITION) outRoom(pos, false);
			}
		});
		
		// type 3: blocked contact, type 4: hidden contact
		if (type == 3) {
			tv_block.setText(r.getString(R.string.unblock));	
		} else {
			tv_block.setText(r.getString(R.string.block));	
		}	
		btn_block.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
				dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				int pos = findChatPosition(chatId);
				if (pos == AdapterView.INVALID_POSITION) return;
				// Type 4 takes the unhide-then-block path. Type 3 unblocks, since isBlock is false
				// for it, and every other type blocks.
				if (type == 4) {
					blockHiddenContact(pos);					
				} else {
					blockContact(pos, type != 3);
				}
			}
		});
		
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
    }
}
