/*
 * Renders one row of the friend list from a FriendItem. onFinishInflate looks up the child views
 * once, keeps them in a ViewHolder stored as the view tag, and applies theme colours and
 * backgrounds from the application; bind then fills that holder for each item. The user names
 * "me", "plus_friend" and those starting with "admin" change the avatar source, the phone icon and
 * the section header. When the view leaves the window its drawables are released and its children
 * removed.
 */
package com.norvaro.pica.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.util.BitmapUtil;
import com.norvaro.pica.util.PicaApiUtility;
import com.norvaro.pica.util.datamodel.FriendItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Locale;

/*
 * This view is used to show friend list item
 */
public class FriendView extends LinearLayout {
	
	/**
	 * The context must be an Activity: the constructor casts it to reach the application, and the
	 * photo download posts back through runOnUiThread.
	 */
	private Context mContext = null;
	private Resources mResources = null;
	private ImApp mApp;
	/**
	 * User name of the item last passed to bind. The download callback compares it with "me"
	 * because a recycled row may show another friend by the time the photo arrives.
	 */
	private String mBoundUserName = null;
	
	public FriendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mResources = mContext.getResources();
        if (mApp == null)
        	mApp = (ImApp)((Activity)mContext).getApplication();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The holder is read from the tag first, so a view that already has one keeps its
		// looked-up children and styling instead of doing the lookups again.
		mHolder = (ViewHolder) getTag();
		if (mHolder == null) {
			mHolder = new ViewHolder();
			mHolder.mRootView = findViewById(R.id.rootView);
			mHolder.mBodyView = findViewById(R.id.lyt_item);
			mHolder.mHeader = findViewById(R.id.header);
			mHolder.mHeaderText = (TextView)findViewById(R.id.headerText);
			mHolder.mNickName = (TextView)findViewById(R.id.contactNickName);
	        mHolder.mAvatar = (CircularImageView)findViewById(R.id.imgPropile);
	        mHolder.mFriendMark = (ImageView)findViewById(R.id.img_friend_mark);
	        mHolder.mStatusMessage = (TextView)findViewById(R.id.statusMessage);
	        mHolder.mPhoneMark = (ImageView)findViewById(R.id.imgPhoneMark);
	        mHolder.mSeparatorLine = findViewById(R.id.separatorLine);
	        
	        setTag(mHolder);
	        
            // Each theme lookup may return null, and then the colour or background from the layout
            // stays in place.
            ColorStateList colorStateList = null;
            colorStateList = mApp.getThemeColorStateList("thm_general_default_list_item_title_font_color", true);
            if (colorStateList != null)
            	mHolder.mNickName.setTextColor(colorStateList);
            
            colorStateList = mApp.getThemeColorStateList("thm_general_default_list_section_header_font_color", true);
            if (colorStateList != null)
            	mHolder.mHeaderText.setTextColor(colorStateList);
            
            colorStateList = mApp.getThemeColorStateList("thm_friendlist_message_font_color", true);
            if (colorStateList != null)
            	mHolder.mStatusMessage.setTextColor(colorStateList);
            
            colorStateList = mApp.getThemeColorStateList("thm_general_default_list_profile_image_border_color", true);
            if (colorStateList != null)
            	mHolder.mAvatar.setBorderColor(colorStateList.getDefaultColor());
            
            Drawable drawable = null;
            drawable = mApp.getDrawable("thm_general_default_list_item_bg", false);
            if(drawable != null)
            {
            	// setBackground exists only from API 16 (Jelly Bean). Older releases need the
            	// deprecated setBackgroundDrawable, so the same branch repeats for each
            	// background.
            	if (Build.VERSION.SDK_INT >= 16)
            		mHolder.mBodyView.setBackground(drawable);
            	else
            		mHolder.mBodyView.setBackgroundDrawable(drawable);   	
            }
            
            drawable = mApp.getDrawable("thm_general_default_list_section_header_bg", true);
            if(drawable != null)
            {
            	if (Build.VERSION.SDK_INT >= 16)
            		mHolder.mHeader.setBackground(drawable);
            	else
            		mHolder.mHeader.setBackgroundDrawable(drawable);   	
            }
            
            drawable = mApp.getDrawable("thm_general_default_divider_line", false);
            if(drawable != null)
            {
            	if (Build.VERSION.SDK_INT >= 16)
            		mHolder.mSeparatorLine.setBackground(drawable);
            	else
            		mHolder.mSeparatorLine.setBackgroundDrawable(drawable);
            }
            
            drawable = mApp.getDrawable("thm_friendlist_friend_status_bubble_bg", false);
            if(drawable != null)
            {
            	if (Build.VERSION.SDK_INT >= 16)
            		mHolder.mStatusMessage.setBackground(drawable);
            	else
            		mHolder.mStatusMessage.setBackgroundDrawable(drawable);   	
            }
		}
	}

	public void bind(int activityMode, FriendItem item, boolean isLastItem) {
		// Requires onFinishInflate to have run so the tag holds a filled ViewHolder.
		mHolder = (ViewHolder) getTag();
		mBoundUserName = item.userName;
        String nickName = item.nickName;
        String statusMessage = item.status;
        
        if (item.nickName != null) {
        	// Only a null nickname gets the fixed text "Pica User"; an empty string is shown as
        	// is.
        	mHolder.mNickName.setText(nickName);
        } else {
        	mHolder.mNickName.setText("Pica User");
        }
        // The own profile loads from the local photo path with the user photo options. Every other
        // item passes its user name to the image loader as the image URI, with the avatar options.
        if(item.userName != null &&  item.userName.equals("me")) {
        	ImageLoader.getInstance().displayImage(GlobalConstrants.USER_PHOTO_PATH_IL, mHolder.mAvatar, ImApp.getInstance().user_photo_options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					try {
						// Local photo file is missing: fetch it from the server and store it again
						if(failReason != null && failReason.getCause().toString().contains("FileNotFound")) {
							// Network and file work run on a plain thread that nothing cancels if
							// the row is recycled, which is why the display step re-checks the
							// bound user name.
							new Thread(new Runnable() {
								@Override
								public void run() {
									String photo_hash = DatabaseUtils.getUserPhotoHash(mContext.getContentResolver());
									// Without a stored photo hash nothing is downloaded.
									if(photo_hash != null) {
										Bitmap bm = PicaApiUtility.getPicaProfilePicture(mContext, DatabaseUtils.getUserPhone(mContext.getContentResolver()), "medium", false);
										
										if(bm != null) {
											if(BitmapUtil.writeBmpToFile(bm, GlobalConstrants.USER_PHOTO_PATH)) {
												// The display runs on the UI thread, and only if
												// this row still shows the own profile.
												((Activity)mContext).runOnUiThread(new Runnable() {
													@Override
													public void run() {
														if ("me".equals(mBoundUserName))
															ImageLoader.getInstance().displayImage(GlobalConstrants.USER_PHOTO_PATH_IL, mHolder.mAvatar, ImApp.getInstance().user_photo_options);
													}
												});
											}	
											
											// The bitmap can be recycled once written, because the
											// redisplay reads the file again through the image
											// loader.
											if (!bm.isRecycled()) {
												bm.recycle();
											}
										}
									}
								}		
							}).start();
							
						}
					} catch (Exception e) {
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
        } else {
        	ImageLoader.getInstance().displayImage(item.userName, mHolder.mAvatar, ImApp.getInstance().avatar_imageloader_options);
        			
        }        
        
        if(!item.isOnline){
        	mHolder.mFriendMark.setVisibility(View.GONE);
        } else {
        	mHolder.mFriendMark.setVisibility(View.VISIBLE);
        	mHolder.mFriendMark.setImageDrawable(mResources.getDrawable(R.drawable.online_bubble));
        }
        // Hide the phone icon for e-mail, own, plus friend and admin accounts
        if(item.userName != null && (item.userName.contains("@") || item.userName.equals("me") || item.userName.equals("plus_friend")
        		|| item.userName.startsWith("admin"))){
        	mHolder.mPhoneMark.setVisibility(View.GONE);
        } 
        else{
        	// Any other name, including null, shows the icon; for example "kim@mail" or "admin7"
        	// hide it while "kim" shows it.
        	mHolder.mPhoneMark.setVisibility(View.VISIBLE);
        }
        
        
        // A null or empty status hides the bubble instead of showing an empty one.
        if (statusMessage != null && statusMessage.length() > 0) {
        	mHolder.mStatusMessage.setVisibility(View.VISIBLE);
        	mHolder.mStatusMessage.setText(statusMessage);
        } else {
        	mHolder.mStatusMessage.setVisibility(View.GONE);
        }

        // A null userName falls through to the ordinary header handling.
        if("me".equals(item.userName)) {
        	mHolder.mHeader.setVisibility(View.VISIBLE);
        	mHolder.mHeaderText.setText(R.string.my_profile);
        } else if ("plus_friend".equals(item.userName)) {
        	mHolder.mHeader.setVisibility(View.VISIBLE);
        	mHolder.mHeaderText.setText(R.string.friend_list_plus_friend_name_text);
        } else if(item.userName != null && item.userName.startsWith("adminevent")) {
        	// Only names starting with "adminevent" get the event header; other "admin" names fall
        	// through to the showItemHeader check, though their phone icon stays hidden.
        	mHolder.mHeader.setVisibility(View.VISIBLE);
        	mHolder.mHeaderText.setText(R.string.event_section_name);
        } else if(item.showItemHeader){	        
        	mHolder.mHeader.setVisibility(View.VISIBLE);
        	// The fixed sections above win over showItemHeader. A favor of 1 gives the favourites
        	// header; any other value shows the first character upper-cased with English rules, so
        	// 'k' becomes "K" and 'i' never turns into a dotted capital under a Turkish default
        	// locale.
        	if(item.favor == 1){
	        	mHolder.mHeaderText.setText(mResources.getString(R.string.favorite));
	        } else {
	        	mHolder.mHeaderText.setText(String.valueOf(item.firstChar).toUpperCase(Locale.ENGLISH));
	        }
	        
        } else {
        	// Rows that do not start a section hide the header, so a recycled row never keeps
        	// another item's heading.
        	mHolder.mHeader.setVisibility(View.GONE);
        }
        
        mHolder.mSeparatorLine.setVisibility(View.VISIBLE);
	}
	
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {
			mHolder = (ViewHolder) getTag();
			if(mHolder != null && mHolder instanceof ViewHolder && mHolder.mRootView != null) {
				// After this the holder still refers to the removed children, so binding the row
				// again after detach updates views that are no longer in its hierarchy.
				unbindDrawables(mHolder.mRootView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the tree depth first. It drops background callbacks so drawables no longer point at
	 * the views, clears image drawables and drawing caches, recurses into children, and only after
	 * the loop removes all children of a group, so getChildCount stays stable while indexing.
	 */
	private void unbindDrawables(View view)
    {
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView) 
		{
			((ImageView)view).setImageDrawable(null);
			((ImageView)view).destroyDrawingCache();
		}
		if (view instanceof ViewGroup) 
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
    }
	
    private ViewHolder mHolder = null;
    class ViewHolder {
    	View mRootView;
    	View mBodyView;
    	TextView mNickName;
    	CircularImageView mAvatar;
    	ImageView mFriendMark;
    	TextView mStatusMessage;
    	ImageView mPhoneMark;
    	View mSeparatorLine;
    	View mHeader;
    	TextView mHeaderText;
    }
    

    
    /**
     * These indexes must follow the order of CONTACT_PROJECTION: COLUMN_CONTACT_PRESENCE_STATUS is
     * 4 and selects "mode", and COLUMN_STATUS is 5 and selects "statusMessage".
     */
    static final int COLUMN_CONTACT_ID = 0;
    static final int COLUMN_CONTACT_PROVIDER = 1;
    static final int COLUMN_CONTACT_USERNAME = 2;
    static final int COLUMN_CONTACT_NICKNAME = 3;
    static final int COLUMN_CONTACT_PRESENCE_STATUS = 4;
    static final int COLUMN_STATUS = 5;
    static final int COLUMN_FAVORITE = 6;
    
    static final String[] CONTACT_PROJECTION = {
        "_id",
        "provider",
        "username",
        "nickname",
        "mode",
        "statusMessage",
        "favor"
    };
    
    /**
     * "me" and "plus_friend" match the literals bind checks. These fields are public and not
     * final, but reassigning them would not change bind.
     */
    public static String avatar_key_me = "me";
    public static String avatar_key_group_chat = "group_chat";
    public static String avatar_key_plus_friend = "plus_friend";
}
