package com.norvaro.pica.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IContactListManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.Contact;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.PicaApiUtility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Row for a pending friend subscription. The button either confirms an incoming request or cancels
 * an outgoing one.
 */
public class SubscriptionFriendView extends LinearLayout {
	/**
	 * The positions in this projection must match the COLUMN_ constants below. bind reads most
	 * fields by index, so reordering either breaks it.
	 */
	public static final String[] CONTACT_PROJECTION = { "_id",
		"provider", "account", "username", "nickname", "type",
		"subscriptionType", "subscriptionStatus", "avatars_data", "gender", "status", "region", "facebookid", "subscriptionMessage"};

	static final int COLUMN_CONTACT_ID = 0;
	static final int COLUMN_CONTACT_PROVIDER = 1;
	static final int COLUMN_CONTACT_ACCOUNT = 2;
	static final int COLUMN_CONTACT_USERNAME = 3;
	static final int COLUMN_CONTACT_NICKNAME = 4;
	static final int COLUMN_CONTACT_TYPE = 5;
	
	static final int COLUMN_SUBSCRIPTION_TYPE = 6;
	static final int COLUMN_SUBSCRIPTION_STATUS = 7;
	static final int COLUMN_AVATAR_DATA = 8;
	static final int COLUMN_GENDER = 9;
	static final int COLUMN_STATUS = 10;
	static final int COLUMN_REGION = 11;
	static final int COLUMN_FACEBOOKID = 12;
	static final int COLUMN_SUBSCRIPTIONMESSAGE = 13;
	
	
	private ViewHolder mHolder = null;
	
	private Drawable mAvatarUnknown;

	private Context mContext;
	private Activity mActivity;

	ImApp mApp;

	public SubscriptionFriendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mActivity = (Activity) mContext;
		mApp = (ImApp) mActivity.getApplication();
		// A themed default avatar is used when the theme provides one. Otherwise the bundled
		// unknown-avatar drawable is used.
		Drawable defAvatar = mApp.getDrawable("thm_general_default_profile_image", true);
		if(defAvatar != null){
			mAvatarUnknown = defAvatar;
		}else{
			mAvatarUnknown = context.getResources().getDrawable(R.drawable.pica_avatar_unknown);
		}
		
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHolder = (ViewHolder) getTag();
		if (mHolder == null) {
			
			mHolder = new ViewHolder();
			mHolder.mNickName = (TextView) findViewById(R.id.contactNickName);
			mHolder.mAvatar = (CircularImageView) findViewById(R.id.imgPropile);
			mHolder.mConfirmBtn = (TextView) findViewById(R.id.btn_confirm);
			mHolder.mGreeting = (TextView) findViewById(R.id.txt_greeting);
			
			mApp.setMyTypeFace(mHolder.mNickName);
			mApp.setMyTypeFace(mHolder.mConfirmBtn);
			
			setTag(mHolder);
		}
		
		// This runs on every inflate, even when a tagged holder already existed, so the avatar
		// border is always removed.
		mHolder.mAvatar.setBorderWidth(0);
	}

	public void bind(final Cursor cursor) {
		
		mHolder = (ViewHolder) getTag();

		// The provider is looked up by name, while the other columns use fixed indexes from
		// CONTACT_PROJECTION.
		final long providerId = cursor.getLong(cursor.getColumnIndexOrThrow("provider"));
		final String address = cursor.getString(COLUMN_CONTACT_USERNAME);
		String nickname = cursor.getString(COLUMN_CONTACT_NICKNAME);
		// A subscription type of 3 marks an incoming request the user can accept or decline. Any
		// other value is treated as an outgoing request that can only be cancelled.
		final int sub_status = cursor.getInt(COLUMN_SUBSCRIPTION_TYPE);
		final String greeting =  cursor.getString(COLUMN_SUBSCRIPTIONMESSAGE);

		mHolder.mNickName.setText(nickname);
		// A null or whitespace-only greeting hides the greeting line instead of showing a blank
		// row.
		if(greeting == null || greeting.trim().equals("")){
			mHolder.mGreeting.setVisibility(GONE);
		}else {
			mHolder.mGreeting.setVisibility(VISIBLE);
			mHolder.mGreeting.setText(greeting);
		}
		
		if(sub_status == 3){
			mHolder.mConfirmBtn.setText(mContext.getResources().getString(R.string.confirm));
		  } else {
			  mHolder.mConfirmBtn.setText(mContext.getResources().getString(R.string.cancel));
		  }
		
		if(mHolder.mAvatar != null)
			ImageLoader.getInstance().displayImage(address, mHolder.mAvatar, mApp.avatar_imageloader_options);
		
		mHolder.setOnClickListenerConfirmBtn(providerId, address, sub_status);
	}

	class ViewHolder {
		TextView mNickName;
		CircularImageView mAvatar;
		TextView mConfirmBtn;
		TextView mGreeting;
		
		/**
		 * Builds the confirmation dialog. The OK handler runs the chosen action through the
		 * contact list manager of the connection for providerId.
		 */
		private void showConfirmDlg(final String address,final long providerId, final boolean isAccept, final int sub_type) throws Exception {
			final Dialog dlg = new Dialog(mContext);
			
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.confirm_dialog);
			dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			TextView txtTitle = (TextView) dlg.findViewById(R.id.msgtitle);
			txtTitle.setText(R.string.confirm);
			CircularImageView profileImg = (CircularImageView)dlg.findViewById(R.id.profileImg);
			profileImg.setBorderWidth(5);
			profileImg.setBorderColor(getResources().getColor(R.color.white));
			ImageLoader.getInstance().displayImage(address, profileImg, ImApp.getInstance().avatar_imageloader_options);
			
			
			TextView content = (TextView) dlg.findViewById(R.id.msgcontent);			
			Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
			Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
			dlg_btn_cancel.setVisibility(View.VISIBLE);
			
		
			dlg_btn_cancel.setOnClickListener(new OnClickListener() {				
				
				@Override
				public void onClick(View v) {
					try {
						
						dlg.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
			});
		
			dlg_btn_ok.setOnClickListener(new OnClickListener() {
				 @Override
				public void onClick(View v) {
					// Without a server login no subscription action is attempted. The user is told
					// about the network error and the dialog closes.
					if(!((ImApp)mActivity.getApplication()).isServerLogined()){
							GlobalFunc.showToast(mContext, R.string.network_error, false);
							try {
								dlg.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
							return;
					}
					try {
						
						
						ImApp mApp = (ImApp) SubscriptionFriendView.this.mActivity.getApplication();
						IImConnection conn = mApp.getConnection(providerId);
	
						// A missing connection or contact list manager returns early, so the
						// dialog stays open after the service error toast.
						if (conn == null) {
							GlobalFunc.showToast(mContext, R.string.service_error, false);	
							return;
						}
						IContactListManager contactListMgr = conn.getContactListManager();
						if (contactListMgr == null) {
							GlobalFunc.showToast(mContext, R.string.service_error, false);	
							return;
						}
				
						Contact contact = contactListMgr.getContact(address);
						// If the contact is no longer known, the stale subscription row is only
						// deleted locally.
						if (contact != null) {
							if (isAccept) {								
									try {
										// The profile is fetched and stored before approval. A
										// failure here is logged and does not block the approval.
										Map<String, String> map_profile = PicaApiUtility.getProfile(StringUtils.parseName(address), true);
										if (map_profile!= null) {
											String status = map_profile.get("status");
											String gender = map_profile.get("gender");
											String region = map_profile.get("region");
											String facebookid = map_profile.get("facebookid");
											contact.setProfile(status, gender ,region);
											contact.setFacebookId(facebookid);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									
								contactListMgr.approveSubscription(contact);
								
							} else {
								if(conn != null){
									// Type 3 declines an incoming request. Any other type
									// withdraws the user's own outgoing request.
									if(sub_type == 3){
										contactListMgr.declineSubscription(contact);
									}	  
									else{
										contactListMgr.cancelRequest(contact);						    
							      }
								}
							}
						} else {
							DatabaseUtils.deleteSubscription(mContext.getContentResolver(), address);
						}
					} catch (Exception e) {
					}
					
					try {
						dlg.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});			
		   
			String confirm_str;
		  // The prompt text follows the same type-3 rule as the OK action, so what the user reads
		  // matches what OK does.
		  if(sub_type == 3){
	    	
			  
			if(isAccept)
				confirm_str = mContext.getString(R.string.confirm_accept);
			else
				confirm_str = mContext.getString(R.string.confirm_decline);
				  
	      }else {
	    	  
	    	confirm_str = mContext.getString(R.string.confirm_request_cancel);
	      }		
		  
		 
			
			content.setText(confirm_str);			
			dlg.setCanceledOnTouchOutside(false);			
			dlg.show();

			
		}	
							
		public void setOnClickListenerConfirmBtn(final long providerId, final String address, final int sub_type){
			mConfirmBtn.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					// Type 3 opens the dialog in accept mode. Any other type opens it as a request
					// cancel.
					if(sub_type == 3){						
						try {
							showConfirmDlg(address, providerId,true,sub_type);
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}else{
						try {
							showConfirmDlg(address, providerId,false,sub_type);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

}
