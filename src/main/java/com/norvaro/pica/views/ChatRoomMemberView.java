/*
 * Renders one row of a chat room member list and lets the user block or unblock that member. bind
 * fills the row from a member's address, nick name, type and status, loads the avatar and wires
 * the click listeners; the child views are looked up once in onFinishInflate and kept as the
 * view's tag, so bind must run after inflation. In edit mode, tapping the select image sets
 * isSelected, and showBlockButton then reveals the block or unblock button that matches the
 * status. That button opens a confirm dialog in doBlock, which calls the contact list manager and
 * reports the new status back to the hosting ChatRoomActivity. Tapping the row opens the user's
 * own profile, or looks the member up in local contacts and then on the server before opening the
 * friend profile screen.
 */
package com.norvaro.pica.views;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IContactListManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.Contact;
import com.norvaro.pica.app.im.plugin.xmpp.XmppAddress;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.ChatRoomActivity;
import com.norvaro.pica.ui.FriendProfileActivity;
import com.norvaro.pica.ui.MyProfileActivity;
import com.norvaro.pica.util.BitmapUtil;
import com.norvaro.pica.util.PicaApiUtility;
import com.norvaro.pica.util.datamodel.ChatRoomMemberItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class ChatRoomMemberView extends LinearLayout {
    private Context mContext;

    private ViewHolder mHolder = null;

	/**
	 * Caches the row's child views so bind never repeats findViewById; it is stored with setTag
	 * and read back in bind.
	 */
	class ViewHolder {
		View memberLayout;
		TextView mMemberName;
		CircularImageView mMemberProfileImg;
		ImageView mStatusImage;
		ImageView mSelectImage;
		TextView mBlockBtn;
		TextView mUnBlockBtn;
	}

	/**
	 * True once the user has tapped the select image in edit mode, and it decides whether
	 * showBlockButton reveals an action button. bind resets it when edit mode is off or the row
	 * now shows another address, and a successful block or unblock also resets it.
	 */
	private boolean isSelected;

	/**
	 * Address the row was last bound to, compared in bind to detect that a recycled row now shows
	 * a different member.
	 */
	private String mAddress;

	private ChatRoomActivity mActivity;
	public ChatRoomMemberView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// set the "context"
		mContext = context;
		// The cast means this view can only be inflated inside a ChatRoomActivity; any other
		// context throws ClassCastException here.
		mActivity = (ChatRoomActivity)context;
		isSelected = false;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Get the ViewHolder of this view.
		mHolder = (ViewHolder) this.getTag();
		// A holder already set as tag is reused; otherwise the children are looked up once and
		// stored.
		if (mHolder == null) {
			mHolder = new ViewHolder();
			mHolder.memberLayout = findViewById(R.id.chat_member_layout);
			mHolder.mMemberName = (TextView) findViewById(R.id.memberNickName);
			mHolder.mMemberProfileImg = (CircularImageView) findViewById(R.id.memberProfileImg);
			mHolder.mStatusImage = (ImageView)findViewById(R.id.status_image);
			mHolder.mSelectImage = (ImageView)findViewById(R.id.select_btn);
			mHolder.mBlockBtn = (TextView)findViewById(R.id.block_btn);
			mHolder.mUnBlockBtn = (TextView)findViewById(R.id.unblock_btn);
			this.setTag(mHolder);

		}

		mHolder.mMemberProfileImg.setBorderWidth(2);
	}

    /**
     * Sets the status image and both action buttons from status and isSelected. A blocked member
     * always shows the status image and, only while selected, the unblock button. Any other status
     * hides the status image and, only while selected, shows the block button. When isSelected is
     * false both buttons are hidden whatever the status.
     */
    private void showBlockButton(int status){
    	

    	if (status == ChatRoomMemberItem.STATUS_BLOCKED){
    		mHolder.mStatusImage.setVisibility(View.VISIBLE);
    		if (isSelected){
    			mHolder.mUnBlockBtn.setVisibility(View.VISIBLE);
    			mHolder.mBlockBtn.setVisibility(View.GONE);
    		}else{
    			mHolder.mUnBlockBtn.setVisibility(View.GONE);
    			mHolder.mBlockBtn.setVisibility(View.GONE);
    		}

    	}else{
    		mHolder.mStatusImage.setVisibility(View.GONE);
    		if (isSelected){
    			mHolder.mBlockBtn.setVisibility(View.VISIBLE);
    			mHolder.mUnBlockBtn.setVisibility(View.GONE);
    		}else{
    			mHolder.mBlockBtn.setVisibility(View.GONE);
    			mHolder.mUnBlockBtn.setVisibility(View.GONE);
    		}

    	}
     	

    }
    
    /**
     * Asks the user to confirm blocking or unblocking address and performs the change only on the
     * OK tap. If the client is not logged in to the server, it shows a network toast and opens no
     * dialog. The dialog's avatar uses address as the image key, the same key bind uses for member
     * rows.
     */
    private void doBlock(final String nickName, final String address, final long providerId, final String contactName, final boolean isBlock) throws Exception
    {
    	
    	if (!ImApp.getInstance().isServerLogined()){
    		GlobalFunc.showToast(mContext,R.string.network_error,false);
    		return;
    	}
    	

    	
    	final Dialog dlg = new Dialog(mContext);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.confirm_dialog);	
        // Transparent window background, so only the confirm_dialog layout's own shape is visible.
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        ((TextView) dlg.findViewById(R.id.msgtitle)).setText(R.string.confirm);
        
        CircularImageView profileImg = (CircularImageView)dlg.findViewById(R.id.profileImg);	
		profileImg.setBorderWidth(5);
		profileImg.setBorderColor(getResources().getColor(R.color.white));
		
		ImageLoader.getInstance().displayImage(address, 
					profileImg, 
					ImApp.getInstance().avatar_imageloader_options);
        
        TextView content = ((TextView) dlg.findViewById(R.id.msgcontent));
        
        Button dlg_btn_ok = ((Button)dlg.findViewById(R.id.btn_ok));
        Button dlg_btn_cancel = ((Button)dlg.findViewById(R.id.btn_cancel));
        
        dlg_btn_cancel.setVisibility(View.VISIBLE);
        
        dlg_btn_cancel.setOnClickListener(new OnClickListener()
		{
		    @Override
		    public void onClick(View v) {
		    	try {
		    		dlg.dismiss();		    		
		        }
		        catch (Exception e) {
		        	e.printStackTrace();
		        }
		    }
		});
        
        dlg_btn_ok.setOnClickListener(new OnClickListener()
        {
		    @Override

		    public void onClick(View v) {
		    	
		    	// Connection for the member's provider; with no connection nothing is attempted
		    	// and the dialog is simply dismissed below.
		    	IImConnection conn = ImApp.getInstance().getConnection(providerId);
                if(conn == null) 
                	;
                else{
                	try{
                	IContactListManager contactListMgr =  conn.getContactListManager();
                	// Stays -1 when there is no contact list manager, so that case ends in the
                	// generic error toast.
                	int res = -1;
                	
                	if (contactListMgr != null){
                		if (isBlock)
            				res = contactListMgr.blockContact(address);
            			else
            				res = contactListMgr.unBlockContact(address);
                	}
                			
                		
            		// Zero means success; -202 gets the cannot-connect message and any other
            		// non-zero value gets the generic error.
            		if (res != 0){
            			if (res == -202)
            				GlobalFunc.showToast(mContext,R.string.cant_connect_to_server,true);
            			else
            				GlobalFunc.showToast(mContext,R.string.error,true);
            		}else{
            			
            			
            			// On success the row returns to its unselected edit-mode look: both
            			// buttons are hidden, the select image is shown, isSelected is cleared and
            			// the status image matches the new state. The activity is told the new
            			// status so its member data agrees when rows are bound again.
            			mHolder.mBlockBtn.setVisibility(View.GONE);
            			mHolder.mUnBlockBtn.setVisibility(View.GONE);
            			mHolder.mSelectImage.setVisibility(View.VISIBLE);
            			
            			isSelected = false;
            			
            			if (isBlock){
                			mHolder.mStatusImage.setVisibility(View.VISIBLE);	
                			mActivity.updateMemberStatus(address, ChatRoomMemberItem.STATUS_BLOCKED);
            			}else{
                			mHolder.mStatusImage.setVisibility(View.GONE);
                			mActivity.updateMemberStatus(address, ChatRoomMemberItem.STATUS_NORMAL);
            			}
            			
            			// Broadcast so any friend list listening for this action reloads with the
            			// changed block state.
            			Intent it = new Intent("com.norvaro.pica.FRIEND_LIST_RELOAD");
    			    	mActivity.sendBroadcast(it);
            		}
            		
            		

                	}
            	catch (Exception e) {        
            		GlobalFunc.showToast(mContext,R.string.error,true);
    	        }
                }	
		    	// Dismissed whatever the outcome, including a missing connection or a thrown call.
		    	try {
		    		dlg.dismiss();		    		
		        }
		        catch (Exception e) {
		        	e.printStackTrace();
		        }
		    }
        });
        
        content.setText((isBlock)?mContext.getString(R.string.confirm_block_group_member) : mContext.getString(R.string.confirm_unblock_group_member) );
        
        // A touch outside the dialog does not close it, so the user has to choose one of the
        // buttons.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();		
    	
    }
	/**
	 * Fills the row for one member. TYPE_ME shows the localized "me" label with every edit control
	 * hidden and loads the local user photo. Any other type shows nickName, applies edit-mode
	 * selection and block state, and wires the select, block and unblock listeners. Those
	 * listeners capture status, so the row reflects a new status only after bind is called again
	 * with it.
	 */
	public void bind(final String address, 
			final String nickName, 
			int type, 
			final int status,
			final long providerId,
			final String contactName) {
		
		mHolder = (ViewHolder) this.getTag();

		if (type == ChatRoomMemberItem.TYPE_ME) {
			mHolder.mMemberName.setText(mContext.getString(R.string.me));
			
			mHolder.mSelectImage.setVisibility(View.GONE);
			mHolder.mBlockBtn.setVisibility(View.GONE);
			mHolder.mUnBlockBtn.setVisibility(View.GONE);
			mHolder.mStatusImage.setVisibility(View.GONE);
			
		} else {
			mHolder.mMemberName.setText(nickName);
			// Leaving edit mode, or showing a different member, clears any selection, so recycled
			// rows don't keep showing block buttons.
			if (!ChatRoomActivity.is_group_member_edit_mode || !TextUtils.equals(address, mAddress))
				isSelected = false;
			mAddress = address;
			
			showBlockButton(status);
			// The select image is offered only in edit mode and only while the row is unselected;
			// a selected row shows an action button instead.
			if (ChatRoomActivity.is_group_member_edit_mode &&
					!isSelected)
				mHolder.mSelectImage.setVisibility(View.VISIBLE);
			else
				mHolder.mSelectImage.setVisibility(View.GONE);
			
			
			// Tapping select swaps the select image for the block or unblock button matching
			// status.
			mHolder.mSelectImage.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					mHolder.mSelectImage.setVisibility(View.GONE);
					isSelected = true;
					showBlockButton(status);
				}

			});	
			
			mHolder.mBlockBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					
					try {
						doBlock(nickName,address,providerId,contactName,true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				
				}
			});		
			mHolder.mUnBlockBtn.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					
					try {
						doBlock(nickName, address, providerId, contactName, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				
				}
			});	
			
		
		}

		if (mHolder.mMemberProfileImg != null) {			
	    	try {
	    		if (type == ChatRoomMemberItem.TYPE_ME) {
					
					// The user's own photo is loaded from the local photo path, and the listener
					// below fetches it if that file is missing.
					ImageLoader.getInstance().displayImage(GlobalConstrants.USER_PHOTO_PATH_IL, 
								mHolder.mMemberProfileImg, 
								ImApp.getInstance().user_photo_options,
								new ImageLoadingListener() {

		                            @Override
		                            public void onLoadingStarted(String imageUri, View view) {
		                            }

		                            @Override
		                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {		                            	
		                            	try {
			                            	if (failReason != null) {
			                            		// Only a failure whose cause mentions FileNotFound
			                            		// starts a download; other failures are left as they
			                            		// are.
			                            		if (failReason.getCause().toString().contains("FileNotFound")) {
			                            			new Thread(new Runnable() {
								                        public void run() {
								                            // Database and network work runs on a new thread. A
								                            // download is attempted only when the database holds
								                            // a photo hash for the user, and the picture is
								                            // fetched by the user's phone number in the "medium"
								                            // size.
								                            String imgIdHashSecond = DatabaseUtils.getUserPhotoHash(mContext.getContentResolver());
									                       
								                            if (imgIdHashSecond != null) {	// not null
													                Bitmap bm = PicaApiUtility.getPicaProfilePicture(mContext, 
														            				DatabaseUtils.getUserPhone(mContext.getContentResolver()), 
														            				"medium", 
														            				false);
													                if (bm != null) {
													                	// The bitmap is written to the photo path first, so
													                	// the posted display reloads it from the same file
													                	// the first attempt could not find.
													                	if (BitmapUtil.writeBmpToFile(bm, GlobalConstrants.USER_PHOTO_PATH)) {
																        	// This is called from the background thread, so
																        	// the display is posted to the UI thread.
																        	post(new Runnable() {
																        		public void run() {
																        			ImageLoader.getInstance().displayImage(GlobalConstrants.USER_PHOTO_PATH_IL, 
																        			   		   mHolder.mMemberProfileImg, 
																        			   		   ImApp.getInstance().user_photo_options);
																        		}
																        	});
																        }
													                	
													                	// Safe to recycle right away, because the posted
													                	// display reads the file, not bm.
													                	if (!bm.isRecycled()) {
													                		bm.recycle();
													                	}
													                }
									                        	}
								                        }
		                            				}).start();
			                            		}
			                            	}
		                            	}
		                            	catch (Exception e) {
		                            		e.printStackTrace();
		                            	}
		                            }

		                            @Override
		                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		                            }

		                            @Override
		                            public void onLoadingCancelled(String imageUri, View view) {
		                            }
		                        });											
				}
				else {
					// Other members' avatars use the member address as the image URI.
					ImageLoader.getInstance().displayImage(address, 
								mHolder.mMemberProfileImg, 
								ImApp.getInstance().avatar_imageloader_options);
				}									
			}
	        catch (Exception e) {
	        	e.printStackTrace();
	        }
		}
		
		if ( mHolder.memberLayout!= null)
		{
			mHolder.memberLayout.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					{
			            // The own row opens MyProfileActivity; member rows go through the network
			            // check in doClickLayout.
			            if (type == ChatRoomMemberItem.TYPE_ME) {
			            	Intent it_profile = new Intent(mContext, MyProfileActivity.class);
			            	
						    mContext.startActivity(it_profile);
						    
				            
			            }
			            else{
			            	doClickLayout(address,nickName);
			            }
					}
				}
			});	
		}
		
		
		
		
		
	}

    /**
     * Opens the mini profile only while the network is connected; otherwise it only shows a toast.
     */
    private void doClickLayout(String address, String nickName){

    	if (!((ImApp)mActivity.getApplication()).isNetworkAvailableAndConnected()){
    		GlobalFunc.showToast(mContext,R.string.network_error,false);
    		return;
    	}
    	
    	showMiniProfile(address,nickName);
    	
    	

    }
    
    /**
     * Builds a Contact for the member and opens FriendProfileActivity with it, passing it through
     * the static FriendProfileActivity.contact field rather than the intent. Does nothing if
     * address or nickName is null.
     */
    private void showMiniProfile(String address, String nickName) {
    	if (address != null && nickName != null) {
    		Contact contact = null;
	   
		   long providerId = -1;
		    
			ContentResolver cr = mContext.getContentResolver();
			// Looks the member up by username in the local contacts table. The column indexes read
			// below follow FriendListFilterView.CONTACT_PROJECTION, so changing that projection
			// changes what these reads return.
			Cursor cursor = cr.query(Imps.Contacts.CONTENT_URI, FriendListFilterView.CONTACT_PROJECTION,
					"username=?", new String[]{address}, null);
			if (cursor!=null && cursor.moveToFirst()) {	
				// contact exists
				contact = new Contact(new XmppAddress(address), nickName);
				
				String facebookId = null;
				
				String status = cursor.getString(13);
				String gender = cursor.getString(14);
				String region = cursor.getString(15);
				
				facebookId = cursor.getString(12);
				
				// The provider id from a matched row decides below whether a server search is
				// needed.
				providerId = cursor.getLong(1);
				int sub_type = cursor.getInt(6);
				int favor = cursor.getInt(16);
				String greeting = cursor.getString(17);
				
				// The greeting is copied only for sub_type 3 and favor only for sub_type 4.
				contact.sub_type = sub_type;
				if (sub_type == 3) {
					contact.setGreeting(greeting);
				}
				else if (sub_type == 4) {
					contact.favor = favor;
				}				
				
				contact.setProfile(status, gender, region);
				contact.setFacebookInfo(new String[]{facebookId, null});					    
			}
			
			// close cursor
			if (cursor != null) {
			    cursor.close();
			}
			
			// not a local contact: search for it on the server
			if (providerId < 1) {
				ImApp mApp=null;
		    	try {		        	
		    		if(mActivity!=null)
		    			mApp=(ImApp) mActivity.getApplication();
		    		
		    		if(mApp==null||!mApp.isServerLogined())
		    		{
		    			GlobalFunc.showToast(mContext,R.string.network_error,false);
		    			return;
		    		}
		    		// The search uses the user part of the address, as returned by Smack's
		    		// StringUtils.parseName.
		    		contact = this.startFindFriendsByNameOrId(StringUtils.parseName(address), providerId);		    		
		        }
		        
		    	catch (Exception e) {
		        }
			}
			// Null here means neither the local table nor the server search produced a contact.
			if (contact == null) {
		    	GlobalFunc.showToast(mContext, R.string.service_error, false);
			}
			else {	
				final Intent it = new Intent(mContext, FriendProfileActivity.class);
				final Contact fContact = contact;			
				
				FriendProfileActivity.contact = fContact;				
				mActivity.startActivity(it);
		    }
		}
    }


    /**
     * Searches the server through the provider's find-friend manager and returns the first match.
     * It returns null when there is no connection or no result, or when the call throws. The list
     * is copied into an array only to take its first element.
     */
    public Contact startFindFriendsByNameOrId(String address, long providerId) {
    	
    	Contact[] les=null;
    	
        IImConnection conn = ((ImApp)mActivity.getApplication()).getConnection(providerId);
        if(conn == null) 
        	;
        else {
	        try {
	        	List<Contact> lContact = conn.getFindFriendManager().getFindedFriends("Search",address,null,null);
	        	if(lContact != null && lContact.size() > 0) {
	        		les = new Contact[lContact.size()];
	        		lContact.toArray(les);
	        		return les[0];
	        	}
        	}
        	catch (Exception e) {
	        }
        }
        
		return null;
	}
}
