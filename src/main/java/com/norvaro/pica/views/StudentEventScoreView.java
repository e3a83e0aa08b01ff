/*
 * A row in the group score ranking, showing rank, avatar, names and points. It caches its child
 * views in a ViewHolder tag the same way the group list row does, but it sets no listeners. bind
 * stores the caller's own group id and names in fields, fills the texts, and then styles the row
 * by rank. First place hides the number and shows mAvatar, second and third show the number on
 * green, and any lower rank shows it on light gray. Last, the row for the caller's own group gets
 * green name and point text.
 */
package com.norvaro.pica.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.util.datamodel.StudentEventGroupAdminItem;
import com.norvaro.pica.global.GlobalConstrants;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint("NewApi")
public class StudentEventScoreView extends LinearLayout {
	private ViewHolder mHolder = null;

	Resources r;
	long mProviderId;
	MainProgress mProgressDlg;
	/**
	 * The constructor sets these to empty strings, and each bind overwrites them.
	 */
	String myGroupID,myAdminName,myAdminNickName;

	ImApp mApp;
	private Context mContext;
	private Activity mActivity;
	
	/**
	 * Needs an Activity context because of the cast, but unlike the group row it does not need a
	 * particular activity class.
	 */
	public StudentEventScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mActivity = (Activity) mContext;
		mApp = (ImApp) 	mActivity.getApplication();
		r = mContext.getResources();
		mProviderId = mPref.getLong("PicaProviderID", -1L);
		
		mProgressDlg = new MainProgress(mContext);
		
		myGroupID ="";
		myAdminName = "";
		myAdminNickName ="";
	}


	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onFinishInflate() {
		
		super.onFinishInflate();
		mHolder = (ViewHolder) getTag();
		if (mHolder == null) {
			mHolder = new ViewHolder();

			mHolder.profileImgView  = findViewById(R.id.profileImgView);
			// There are two avatar views. imgProfile receives the loaded image, while mAvatar only
			// has its visibility switched by rank.
			mHolder.mAvatar  = (CircularImageView) findViewById(R.id.imgPropile);		
			mHolder.imgProfile  = (CircularImageView) findViewById(R.id.imgProfile);		
			mHolder.tvRank  = (TextView) findViewById(R.id.tvRank);		
			mHolder.tvGroupName = (TextView) findViewById(R.id.tvGroupName);
			mHolder.tvAdminName = (TextView) findViewById(R.id.tvAdminName);
			mHolder.tvGroupID = (TextView) findViewById(R.id.tvGroupID);
			mHolder.tvMemberCount = (TextView)findViewById(R.id.tvMemberCount);
			mHolder.tvGroupPoint = (TextView)findViewById(R.id.tvGroupPoint);
			mHolder.tvComment = (TextView) findViewById(R.id.tvComment);
			mHolder.tvRootView = findViewById(R.id.lyt_item);
			
			setTag(mHolder);
		}
		
	}
	/**
	 * myGid must not be null, because myGroupID.equals is called on it at the end.
	 */
	public void bind(final StudentEventGroupAdminItem item , String myGid, String myName, String myNickName,final boolean isStudent) {

		myGroupID = myGid;
		myAdminName = myName;
		myAdminNickName = myNickName;
		
		mHolder = (ViewHolder) getTag();
		// item.rank counts from zero, so a rank of 0 is shown as "1".
		mHolder.tvRank.setText(String.valueOf(item.rank+1));
		ImageLoader.getInstance().displayImage(item.adminName+"@"+GlobalConstrants.server_domain,  mHolder.imgProfile, ImApp.getInstance().avatar_imageloader_options);
		mHolder.tvGroupName.setText(item.groupName);
		mHolder.tvAdminName.setText(item.groupName);
		mHolder.tvGroupID.setText(item.gid);
		mHolder.tvMemberCount.setText("");
		// The point value is inserted into a resource format string instead of being shown bare.
		mHolder.tvGroupPoint.setText( getResources().getString(R.string.str_scorefragment_point, String.valueOf(item.groupPoint)));
		mHolder.tvComment.setText(item.comment);

		//rank 1,2,3
		mHolder.mAvatar .setVisibility(GONE);
		// Views are recycled, so the shared state is reset here first, and each branch below then
		// sets the rest.
		mHolder.tvGroupName .setVisibility(GONE);
		mHolder.tvComment  .setVisibility(GONE);
		mHolder.profileImgView.setBackgroundColor(mActivity.getResources().getColor(R.color.green_color));
		// The branch is chosen from the rank text just shown. For example, item.rank 2 is shown as
		// "3" and takes the middle branch.
		if(mHolder.tvRank.getText().equals("1")){			
			mHolder.tvRank.setVisibility(GONE);
			mHolder.mAvatar .setVisibility(VISIBLE);
			mHolder.tvRank.setBackgroundColor(mActivity.getResources().getColor(R.color.green_color));
			mHolder.tvAdminName.setTextColor(Color.LTGRAY);
			mHolder.tvGroupPoint.setTextColor(Color.LTGRAY);
		}else if(mHolder.tvRank.getText().equals("2") || mHolder.tvRank.getText().equals("3")){
			mHolder.tvRank.setVisibility(VISIBLE);
			mHolder.tvRank.setTextColor(Color.WHITE);
			mHolder.tvRank.setBackgroundColor(mActivity.getResources().getColor(R.color.green_color));
			mHolder.tvAdminName.setTextColor(Color.LTGRAY);
			mHolder.tvGroupPoint.setTextColor(Color.LTGRAY);	
		}else{
			mHolder.tvRank.setVisibility(VISIBLE);
			mHolder.mAvatar .setVisibility(GONE);
			mHolder.tvRank.setTextColor(Color.WHITE);
			mHolder.tvRank.setBackgroundColor(Color.LTGRAY);
			mHolder.tvAdminName.setTextColor(Color.LTGRAY);
			mHolder.tvGroupPoint.setTextColor(Color.LTGRAY);
		}
		
		// This runs after the rank styling, so the green colour for the caller's own group
		// replaces the light gray set above.
		if(myGroupID.equals(item.gid)){
			mHolder.tvAdminName.setTextColor(mActivity.getResources().getColor(R.color.green_color));
			mHolder.tvGroupPoint.setTextColor(mActivity.getResources().getColor(R.color.green_color));
		}
	}
	class ViewHolder {
		View profileImgView;
		CircularImageView mAvatar;
		CircularImageView imgProfile;
		TextView tvRank;
		TextView tvGroupName;
		TextView tvAdminName;
		TextView tvGroupID;
		TextView tvMemberCount;
		TextView tvGroupPoint;
		TextView tvComment ;
		View tvRootView, rootView;
		
	}

}
