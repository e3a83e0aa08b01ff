/*
 * Builds a menu screen: a grid of tiles with five fixed entries and up to two optional ones
 * (event, promotion), under a header that shows the user's photo scaled to the screen width.
 * onCreateView fills mList in a fixed order and hands that same list to GridAdapter. It then calls
 * addEventButtons, which appends the optional tiles according to flags on ImApp, and starts an
 * asynchronous image load whose callbacks feed showProfileImage. While the view exists,
 * notification 90004 makes addEventButtons rebuild the optional tiles on the UI thread. Taps go to
 * the fixed tiles by grid position and to the optional tiles by drawable id, and theme drawables
 * looked up by key replace the default icons and backgrounds where present.
 */
package com.norvaro.pica.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.AndroidUtility;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.global.GlobalVariable;
import com.norvaro.pica.ui.event.StudentEventHomeActivity;
import com.norvaro.pica.ui.itemstore.ItemStoreActivity;
import com.norvaro.pica.ui.mypage.MyPageActivity;
import com.norvaro.pica.ui.plusfriend.RecommendedPlusFriendActivity;
import com.norvaro.pica.ui.promotion.PromotionMainActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Needed because GridAdapter.getView inflates its rows with a null parent.
 */
@SuppressLint("InflateParams")
public class MoreViewFragment extends SherlockFragment implements NotificationCenter.NotificationCenterDelegate
{	
	View moreview_fragment_view;

	// ImApp
	ImApp mApp;

	GridView mGridView;

	/**
	 * Order is a contract: indices 0–4 are the fixed tiles that getView and the click handler
	 * address by position, and the optional tiles are always appended after index 4.
	 */
	List<ButtonItem> mList;

	//adapter
	GridAdapter mGridAdapter;

	//activity
	Activity mActivity;
	
	/**
	 * Holds the bitmap currently shown in imgBgProfile, so showProfileImage can detach and recycle
	 * it before showing the next one.
	 */
	Bitmap bmProfileBg = null;
	ImageView imgBgProfile = null;
	View mLayoutMyProfile;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		moreview_fragment_view = inflater.inflate(R.layout.moreview_fragment, container,false);

		mGridView = (GridView) moreview_fragment_view.findViewById(R.id.gridView);

		mApp = (ImApp)getActivity().getApplication();
		mActivity = getActivity();

		mList = new ArrayList<ButtonItem>();
		ButtonItem temp = new ButtonItem();

		//Plus Friends
		temp = new ButtonItem();
		// Position 0; the next four tiles become positions 1 to 4 in the order they are added
		// here.
		temp.image_id = R.drawable.more_plus_friend;
		temp.button_text = mActivity.getResources().getString(R.string.more_plus_friend_btn_text);
		mList.add(temp);

		//My Page
		temp = new ButtonItem();
		temp.image_id = R.drawable.more_mypage;
		temp.button_text = mActivity.getResources().getString(R.string.more_my_page_btn_text);
		mList.add(temp);

		//Notice
		temp = new ButtonItem();
		temp.image_id = R.drawable.more_notices;
		temp.button_text = mActivity.getResources().getString(R.string.more_notices_btn_text);
		mList.add(temp);

		//Item Store
		temp = new ButtonItem();
		temp.image_id = R.drawable.more_store;
		temp.button_text = mActivity.getResources().getString(R.string.more_item_store_btn_text);
		mList.add(temp);

		//Settings Btn
		temp = new ButtonItem();
		temp.image_id = R.drawable.more_settings;
		temp.button_text =  mActivity.getResources().getString(R.string.more_settings_btn_text);
		mList.add(temp);	
		
		// The adapter keeps this same list object, so changes that addEventButtons makes to mList
		// appear after notifyDataSetChanged without passing a new list.
		mGridAdapter = new GridAdapter(mActivity,mList);

		mGridView.setAdapter(mGridAdapter);
		addEventButtons();
	
		// Must be assigned before loadProfileImage, since the loader callbacks write into this
		// view.
		this.imgBgProfile = (ImageView) moreview_fragment_view.findViewById(R.id.more_myprofile_image);
		this.mLayoutMyProfile = moreview_fragment_view.findViewById(R.id.more_myprofile_layout);
		
		loadProfileImage();
		setThemeBackgroundDrawable();
		
		mLayoutMyProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				showMyProfileActivity();
			}
		});		
		
		// refresh the event buttons when notification 90004 arrives
	    NotificationCenter.getInstance().addObserver(this, 90004);		
		
		return moreview_fragment_view;
	}

	// Profile Background Image
	private void showProfileImage(Bitmap bm) {
		// Detaches the old bitmap from the view before recycling it, so the ImageView is never
		// left drawing a recycled bitmap.
		if (bmProfileBg != null) {
			this.imgBgProfile.setImageDrawable(null);
			
			if (!bmProfileBg.isRecycled()) {
				bmProfileBg.recycle();
				bmProfileBg = null;
			}
		}
		
		// With no loaded photo, the themed default drawable is drawn into a bitmap at its
		// intrinsic size, or the bundled avatar is decoded, so the same scaling path applies. A
		// drawable with no intrinsic size reports -1, which makes createBitmap throw; the catch
		// then leaves bm null and the final else branch sets a drawable directly.
		if (bm == null) {
			try {
				Drawable d = mApp.getDrawable("thm_general_default_profile_image", true);
				if (d == null) {
					bm = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.pica_avatar_unknown);
				} else {		
					bm = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bm);
					d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					d.draw(canvas);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
				
		if (bm != null) {
			Bitmap newBm = null;
			
			// Scales to the screen width and keeps the aspect ratio. For example, a 480x320 image
			// on a 1080-wide screen gives 1080 x (320*1080/480) = 1080x720. Multiplying before
			// dividing avoids losing precision to integer division.
			if (bm.getWidth() != GlobalVariable.screen_width) {
				int newWidth = GlobalVariable.screen_width;
				int newHeight = (bm.getHeight() * newWidth) / bm.getWidth() ;
				
				try {
					newBm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
				} catch (OutOfMemoryError e) {
					if (newBm != null) {
						if (!newBm.isRecycled()) {
							newBm.recycle();
						}
						newBm = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Once scaled, the source bitmap is recycled; only newBm is kept and tracked in
				// bmProfileBg.
				if (!bm.isRecycled()) {
					bm.recycle();
				}
			} else {
				newBm = bm;
			}
			
			// When scaling failed, a default image is shown instead; bmProfileBg then becomes
			// null, so the next call has nothing to recycle.
			if (newBm != null)
				this.imgBgProfile.setImageBitmap(newBm);
			else {
				Drawable d = mApp.getDrawable("thm_general_default_profile_image", true);
				if (d != null) {
					this.imgBgProfile.setImageDrawable(d);
				} else {
					this.imgBgProfile.setImageResource(R.drawable.pica_avatar_unknown);				
				}
			}
			
			this.bmProfileBg = newBm;		
		} else {
			// Reached only when neither the loaded photo nor a default bitmap could be produced.
			Drawable d = mApp.getDrawable("thm_general_default_profile_image", false);
			if (d == null) {
				d = mActivity.getResources().getDrawable(R.drawable.pica_avatar_unknown);
			}
			
			this.imgBgProfile.setImageDrawable(d);
		}
	}
	
	public void loadProfileImage() {
		// Every terminal callback ends in showProfileImage: the loaded bitmap on success, and null
		// on failure or cancel so the default is shown. onLoadingStarted does nothing.
		ImageLoader imageLoader = ImageLoader.getInstance();
		
		imageLoader.loadImage(GlobalConstrants.USER_PHOTO_PATH_IL, new ImageLoadingListener() {						
			@Override
			public void onLoadingStarted(String imageUri, View view) { }
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// Skips view updates once the hosting activity is finishing.
				if (!mActivity.isFinishing()) {
					showProfileImage(null);
				}
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (!mActivity.isFinishing()) {
					showProfileImage(loadedImage);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if (!mActivity.isFinishing()) {
					showProfileImage(null);
				}
			}
		});
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setThemeBackgroundDrawable() {
		// A themed background replaces the layout's own; without a theme drawable, the layout
		// background stays.
		Drawable d = mApp.getDrawable("thm_more_bg", true);

		if (d != null) {
			// setBackground exists only from API 16; older devices use setBackgroundDrawable, and
			// @TargetApi keeps lint quiet about the newer call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				moreview_fragment_view.setBackground(d);
			} else {
				moreview_fragment_view.setBackgroundDrawable(d);
			}
		}
	}
	
	public void addEventButtons()
	{
		// Clears any existing event and promotion tiles first, so repeated calls (one per 90004
		// notification) never duplicate them. i-- re-checks the index that the next element shifts
		// into. For example, with event at 5 and promotion at 6, removing index 5 sets i to 4, the
		// loop moves i back to 5, and promotion, now at 5, is removed.
		for(int i=0; i<mList.size(); i++) {
			ButtonItem ti = mList.get(i);
			if ( ti.image_id == R.drawable.more_event ) {
				mList.remove(i);
				i--;
			} else if (ti.image_id == R.drawable.more_promotion){
				mList.remove(i);
				i--;
			} else
				continue;
		}
		
		// The tiles are re-added from the current flags. When both flags are on, the event tile
		// lands at position 5 and the promotion tile at 6.
		if(ImApp.getInstance().useEvent == true)
		{
			ButtonItem ti = new ButtonItem();
			ti.image_id = R.drawable.more_event;
			ti.button_text = mActivity.getResources().getString(R.string.more_event_btn_title);
			mList.add(ti);
		}
		
		if(ImApp.getInstance().usePromotion == true)
		{
			ButtonItem ti = new ButtonItem();
			ti.image_id = R.drawable.more_promotion;
			ti.button_text = mActivity.getResources().getString(R.string.more_promotion_btn_title);
			mList.add(ti);
		}
				
		// adapter 새로고침
		if (mGridAdapter != null)
			mGridAdapter.notifyDataSetChanged();
	}

	void showNoticesActivity() {
		// Notices, events and promotions need a server login; without one, a network error toast
		// is shown and nothing opens. showStudentEventHomeActivity and showPromotionActivity use
		// the same check.
		if (!mApp.isServerLogined())
			GlobalFunc.showToast(mActivity, R.string.network_error, false);
		else {
			Intent intent = new Intent(mActivity,NoticesActivity.class);
			startActivity(intent);
		}
	}

	void showPlusFriendActivity() {
		Intent intent = new Intent(mActivity,RecommendedPlusFriendActivity.class);
		startActivity(intent);
	}

	void showMyPageActivity() {		
		Intent intent = new Intent(mActivity,MyPageActivity.class);
		startActivity(intent);
	}
	
	void showItemStoreActivity() {		
		Intent intent = new Intent(mActivity,ItemStoreActivity.class);
		startActivity(intent);
	}

	public void showSettingsActivity() {
		Intent intent = new Intent(mActivity,SettingsActivity.class);
		startActivity(intent);
	}
	
	public void showMyProfileActivity() {
		Intent intent = new Intent(mActivity, MyProfileActivity.class);
		startActivity(intent);
	}

	public void showStudentEventHomeActivity() {
		if (!mApp.isServerLogined())
			GlobalFunc.showToast(mActivity, R.string.network_error, false);
		else {
			Intent intent = new Intent(mActivity, StudentEventHomeActivity.class);
			startActivity(intent);
		}
	}
	
	public void showPromotionActivity() {
		if (!mApp.isServerLogined())
			GlobalFunc.showToast(mActivity, R.string.network_error, false);
		else {
			Intent intent = new Intent(mActivity, PromotionMainActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Badges are computed in getView, so notifying the adapter redraws them with fresh counts
		// each time the screen resumes.
		showNotifyCount();
	}
	
	public void showNotifyCount() {
		if (mGridAdapter != null)
			mGridAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroyView() {
		// Pairs with addObserver in onCreateView, so each created view registers exactly once and
		// unregisters when it is destroyed.
		NotificationCenter.getInstance().removeObserver(this, 90004);
		super.onDestroyView();
	}
	
	@Override 
	public void didReceivedNotification(int id, Object... args) {
		// The adapter's list is changed and refreshed only on the UI thread, so the rebuild is
		// posted there.
		if ( id == 90004 ) {
			AndroidUtility.RunOnUIThread(new Runnable() {
				@Override
				public void run() {					
					addEventButtons();
				}
			});
		}
	}
	
	/**
	 * image_id also serves as the tile's identity: the optional tiles are recognised by their
	 * drawable id rather than by position.
	 */
	private class ButtonItem
	{
		public String button_text;
		public int image_id;
		public boolean isDisable;
	}

	public class GridAdapter extends ArrayAdapter<ButtonItem>
	{
		private List<ButtonItem> m_items;
		private Context mContext;

		public GridAdapter(Activity context, List<ButtonItem> items) {
			// Resource 0 is passed because getView inflates its own row layout and never uses the
			// ArrayAdapter default.
			super(context, 0, items);
			mContext = context;
			m_items = items;
		}

		/**
		 * Replaces only the adapter's reference; callers still need notifyDataSetChanged for the
		 * grid to redraw.
		 */
		public void setItemList(List<ButtonItem> items) {
			m_items = items;
		}

		@Override
		public int getCount() {
			return m_items != null ? m_items.size() : 0;
		}

		@Override
		public ButtonItem getItem(int position) {
			return m_items != null ? m_items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// ButtonItem does not override hashCode, so the id is the object's identity hash.
			return m_items != null ? m_items.get(position).hashCode() : 0;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			final ViewHolder viewHolder;

			// Inflation and theming (background, text colour, typeface) run only for new rows.
			// Recycled rows reuse the ViewHolder stored in their tag and keep that styling.
			if(convertView == null)
			{
				LayoutInflater vi= (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = vi.inflate(R.layout.moreview_item,null,true); 

				viewHolder = new ViewHolder();
				viewHolder.mImage = (ImageView)row.findViewById(R.id.img);
				viewHolder.mText = (TextView)row.findViewById(R.id.txt);
				viewHolder.mItemLayout = row.findViewById(R.id.itemLayout);

				viewHolder.mTxtNotify = (TextView)row.findViewById(R.id.noti_img);

				Drawable tile_bg = mApp.getDrawable("thm_general_default_list_item_bg", false);
				if (tile_bg != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						row.setBackground(tile_bg);
					} else {
						row.setBackgroundDrawable(tile_bg);
					}
				}
				
				ColorStateList profile_title_font_color = mApp.getThemeColorStateList("thm_general_default_list_item_title_font_color", true);
				if (profile_title_font_color != null) {
					viewHolder.mText.setTextColor(profile_title_font_color);
				}				
				
				mApp.setMyTypeFace(viewHolder.mText);
				
				row.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder)row.getTag();
			}

			//Setting 버튼에 경우 새로운 설정이 추가된 경우에 해당 메뉴를 활성화함
			if (position == 4)
			{
				// Badges for fixed tiles come from provider notification counts keyed by section:
				// settings at 4, notices at 2, item store at 3. A failed query counts as 0 and
				// hides the badge. Every branch sets visibility explicitly, because a recycled row
				// keeps its previous state.
				int setting_count = 0;
				
				try {
					setting_count = Imps.Notifications.getNotificationCount(mActivity.getContentResolver(), "more", "setting", 0);
				} catch (Exception e) {}
				
				if (setting_count > 0)
					viewHolder.mTxtNotify.setVisibility(View.VISIBLE);
				else
					viewHolder.mTxtNotify.setVisibility(View.GONE);
			}
			else if (position == 2)
			{
				int notices_count = 0;
				
				try {
					notices_count = Imps.Notifications.getNotificationCount(mActivity.getContentResolver(), "more", "notices", 0);
				} catch (Exception e) {}
				
				if (notices_count > 0)
					viewHolder.mTxtNotify.setVisibility(View.VISIBLE);
				else
					viewHolder.mTxtNotify.setVisibility(View.GONE);
			}
			else if (position == 3)
			{
				int notices_count = 0;
				
				try {
					notices_count = Imps.Notifications.getNotificationCount(mActivity.getContentResolver(), "more", "itemstore", 0);
				} catch (Exception e) {}
				
				if (notices_count > 0)
					viewHolder.mTxtNotify.setVisibility(View.VISIBLE);
				else
					viewHolder.mTxtNotify.setVisibility(View.GONE);
			} 
			else
				viewHolder.mTxtNotify.setVisibility(View.GONE);
			
			final ButtonItem item= m_items.get(position);

			//일단 View.visible 
			viewHolder.mImage.setVisibility(View.VISIBLE);

			// The icon is reset on every bind because a recycled row may still show another tile's
			// icon; theme overrides are applied further down.
			viewHolder.mImage.setImageDrawable(mContext.getResources().getDrawable(item.image_id));

			viewHolder.mText.setText(item.button_text);
			
			// The optional tiles override the badge set above: the event tile shows it while
			// existQuestion is true, and the promotion tile shows it until the "promotion_seen"
			// preference is non-zero.
			if (item.image_id == R.drawable.more_event) {
				if(ImApp.getInstance().existQuestion)
					viewHolder.mTxtNotify.setVisibility(View.VISIBLE);
				else
					viewHolder.mTxtNotify.setVisibility(View.GONE);
			} 
			else if (item.image_id == R.drawable.more_promotion) {
				int nPromotionSeen = mPref.getInt("promotion_seen", 0);
				if (nPromotionSeen == 0)
					viewHolder.mTxtNotify.setVisibility(View.VISIBLE);
				else
					viewHolder.mTxtNotify.setVisibility(View.GONE);
			}

			if(item.isDisable)
			{
				// A zero-length AlphaAnimation with fillAfter dims the tile to 30% opacity at
				// once. The else branch restores full opacity, because rows are recycled.
				AlphaAnimation alpha = new AlphaAnimation(0.3f, 0.3f);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Tell it to persist after the animation ends
				viewHolder.mText.startAnimation(alpha);
				viewHolder.mImage.startAnimation(alpha);
				viewHolder.mItemLayout.setEnabled(false);
			}
			else
			{
				AlphaAnimation alpha = new AlphaAnimation(1.0f, 1.0f);
				alpha.setDuration(0); // Make animation instant
				alpha.setFillAfter(true); // Tell it to persist after the animation ends
				viewHolder.mText.startAnimation(alpha);
				viewHolder.mImage.startAnimation(alpha);
				viewHolder.mItemLayout.setEnabled(true);
			}

			if(item.isDisable != true)
			{
				// Clicks are handled on the inner item layout, not through the grid's item click,
				// since isEnabled reports every position as disabled to the GridView.
				viewHolder.mItemLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Positions 0–4 map to the fixed tiles. Optional tiles at 5 and above fall
						// through to default and are then matched by image_id below.
						switch (position) {
						case 0:
							//Plus Friends
							showPlusFriendActivity();
							break;
						case 1:
							//My Page
							showMyPageActivity();
							break;
						case 2:
							//Notice
							showNoticesActivity();
							break;
						case 3:
							//ItemStore
							showItemStoreActivity();
							break;
						case 4:
							//Settings Btn
							showSettingsActivity();
							break;
						default:
							//do nothing
							break;
						}

						if ( item.image_id == R.drawable.more_event ) {
							showStudentEventHomeActivity();
						} else if ( item.image_id == R.drawable.more_promotion ) {
							showPromotionActivity();
						}
					}
				}
				);
			}

			// Theme icons replace the defaults by position for fixed tiles and by image_id for
			// optional ones; a missing theme key keeps the resource icon set earlier.
			switch (position) {
			case 0:
				Drawable plus_friend_icon = mApp.getDrawable("thm_more_plus_friend_icon", true);
				if(plus_friend_icon != null)
					viewHolder.mImage.setImageDrawable(plus_friend_icon);
				break;
			case 1:
				Drawable mypage_icon = mApp.getDrawable("thm_more_my_page_icon", true);
				if(mypage_icon != null)
					viewHolder.mImage.setImageDrawable(mypage_icon);
				break;
			case 2:
				Drawable notices_icon = mApp.getDrawable("thm_more_notices_icon", true);
				if(notices_icon != null)
					viewHolder.mImage.setImageDrawable(notices_icon);
				break;
			case 3:
				Drawable store_icon = mApp.getDrawable("thm_more_itemstore_icon", true);
				if(store_icon != null)
					viewHolder.mImage.setImageDrawable(store_icon);
				break;
			case 4:
				Drawable setting_icon = mApp.getDrawable("thm_more_settings_icon", true);
				if(setting_icon != null)
					viewHolder.mImage.setImageDrawable(setting_icon);
				break;
			default:
				break;
			}
			
			if ( item.image_id == R.drawable.more_event	) {
				Drawable question_icon = mApp.getDrawable("thm_more_event_icon", true);
				if(question_icon != null)
					viewHolder.mImage.setImageDrawable(question_icon);
			} else if ( item.image_id == R.drawable.more_promotion ) {
				Drawable question_icon = mApp.getDrawable("thm_more_promotion_icon", true);
				if(question_icon != null)
					viewHolder.mImage.setImageDrawable(question_icon);
			}

			return row;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Returning false for every position stops the GridView's own selection and item
			// clicks, so only the mItemLayout listeners respond.
			return false;
		}

		/**
		 * Caches a row's child views in its tag, so rebinding skips findViewById.
		 */
		class ViewHolder
		{
			ImageView mImage;
			TextView mText;
			TextView mTxtNotify;
			View mItemLayout;
		}
	}	
}
