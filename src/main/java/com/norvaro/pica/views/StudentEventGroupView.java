/*
 * A list row that shows one event group and reacts to taps on it. After inflation, onFinishInflate
 * finds the child views once and keeps them in a ViewHolder stored as the view's tag. bind then
 * fills those views from a StudentEventGroupAdminItem and sets the row's click and long-click
 * listeners. The context must be a StudentEventGroupAdminListActivity, because the constructor
 * casts to it and reads the current user's group info from it. A tap opens registration for
 * non-students, while a student gets either an error or a confirm dialog; a long press asks the
 * activity for a delete dialog.
 */
package com.norvaro.pica.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.ui.event.StudentEventGroupAdminListActivity;
import com.norvaro.pica.ui.event.StudentEventMyGroupInfo;
import com.norvaro.pica.util.datamodel.StudentEventGroupAdminItem;
import com.norvaro.pica.global.GlobalConstrants;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint("NewApi")
public class StudentEventGroupView extends LinearLayout {
	private ViewHolder mHolder = null;

	Resources r;
	long mProviderId;
	MainProgress mProgressDlg;
	StudentEventMyGroupInfo myGroupInfo ;

	ImApp mApp;
	private Context mContext;
	private Activity mActivity;
	
	/**
	 * Both casts throw ClassCastException if this layout is inflated with a context that is not a
	 * StudentEventGroupAdminListActivity. myGroupInfo is fetched only here, once per view.
	 */
	public StudentEventGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mActivity = (Activity) mContext;
		mApp = (ImApp) mActivity.getApplication();
		r = mContext.getResources();
		// Set to -1 when no provider id is stored in preferences.
		mProviderId = mPref.getLong("PicaProviderID", -1L);
		
		mProgressDlg = new MainProgress(mContext);
		myGroupInfo = ((StudentEventGroupAdminListActivity)mActivity).getMyGroupInfo();
	}

	/**
	 * title and contents are string resource ids, which setText(int) resolves. ColorDrawable(0)
	 * makes the window background transparent, so only the msgdialog layout is drawn.
	 */
	private void showErrorMessage(int title, int contents ) {
		final Dialog dlg = new Dialog(mContext);
		
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.msgdialog);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		TextView txtTitle = (TextView) dlg.findViewById(R.id.msgtitle);
		txtTitle.setText(title);
		TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
		content.setText(contents);
		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
		dlg_btn_ok.setOnClickListener(new OnClickListener() {		@Override
			public void onClick(View v) {
				try {
					
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Tapping outside does not close the dialog, so only the OK button closes it.
		dlg.setCanceledOnTouchOutside(false);
		// show() can throw if the activity's window is already gone, so the error is printed
		// instead of crashing the list.
		try {
			dlg.show();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void onFinishInflate() {
		
		super.onFinishInflate();
		// A holder already in the tag is reused, so the findViewById lookups run only once per
		// view instance.
		mHolder = (ViewHolder) getTag();
		if (mHolder == null) {
			mHolder = new ViewHolder();

			mHolder.mAvatar  = (CircularImageView) findViewById(R.id.imgPropile);		
			mHolder.tvGroupName = (TextView) findViewById(R.id.tvGroupName);
			mHolder.tvAdminName = (TextView) findViewById(R.id.tvAdminName);
			mHolder.tvGroupID = (TextView) findViewById(R.id.tvGroupID);
			mHolder.tvMemberCount = (TextView)findViewById(R.id.tvMemberCount);
			mHolder.tvGroupPoint = (TextView)findViewById(R.id.tvGroupPoint);
			mHolder.tvComment = (TextView) findViewById(R.id.tvComment);
			mHolder.tvRootView = findViewById(R.id.rootView);
			
			setTag(mHolder);
		}
		
	}
	/**
	 * Call this only after onFinishInflate, because it reads the holder from the tag. The avatar
	 * key is the admin name joined to the server domain, for example "admin01" plus "@" plus
	 * server_domain. The listeners are set again on every bind, so a recycled row acts on its
	 * current item.
	 */
	public void bind(final StudentEventGroupAdminItem item , final boolean isStudent) {

		mHolder = (ViewHolder) getTag();
		mHolder.tvGroupName.setText(item.groupName);
		mHolder.tvAdminName.setText(item.adminNickName);
		mHolder.tvGroupID.setText(item.gid);
		// The member count is always cleared to an empty string here.
		mHolder.tvMemberCount.setText("");
		mHolder.tvGroupPoint.setText( String.valueOf(item.groupPoint));
		mHolder.tvComment.setText(item.comment);
		ImageLoader.getInstance().displayImage(item.adminName+"@"+GlobalConstrants.server_domain,  mHolder.mAvatar, ImApp.getInstance().avatar_imageloader_options);
		mHolder.setOnClickListenerConfirmBtn(mHolder.tvRootView,item.gid,item.adminName,item.adminNickName,isStudent);
		
	}
	/**
	 * This is an inner class, not a static one, so its listeners can reach the outer view's
	 * mActivity, myGroupInfo and showErrorMessage.
	 */
	class ViewHolder {
		CircularImageView mAvatar;
		TextView tvGroupName;
		TextView tvAdminName;
		TextView tvGroupID;
		TextView tvMemberCount;
		TextView tvGroupPoint;
		TextView tvComment ;
		View tvRootView, rootView;
		boolean isLongClick = false;

		public void setOnClickListenerConfirmBtn (View rootView,final String groupID, final String adminName, final String adminNickName , final boolean isStudent){

			rootView.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					
					try {
						
						// A tap acts only while isLongClick is false.
						if(!isLongClick){
							if (!isStudent){
								((StudentEventGroupAdminListActivity) mActivity).showRegister(groupID,adminName,adminNickName);
							}else{
								//학생이 그룹에 가입할 경우 두 군데 중에서 한군데만 가능
								if(myGroupInfo.myGroupID != null && !myGroupInfo.myGroupID.equals("")){
									// A non-empty myGroupID shows an error dialog. An empty string
									// opens the confirm dialog. A null myGroupID matches neither
									// branch, so the tap does nothing.
									showErrorMessage(R.string.title_alarm,R.string.msg_error_register_another_group);								
								}else if(myGroupInfo.myGroupID != null && myGroupInfo.myGroupID.equals("")){
									((StudentEventGroupAdminListActivity) mActivity).showRegisterConfirmDlg(groupID, adminName, adminNickName);
								}
								
							}
						}
					} catch (Exception e) {
						// Failures, such as a failed activity cast, are printed and then ignored.
						e.printStackTrace();
					}						
				}
			});


			// Returning true consumes the press, so Android does not also send the plain click for
			// this long press.
			rootView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {

					isLongClick = true;
					try {
						((StudentEventGroupAdminListActivity) mActivity).showDeleteDlg(groupID, adminName, adminNickName);
					} catch (Exception e) {
						e.printStackTrace();
					}		
					isLongClick = false;
					return true;
				}
			});
		}
	}

}
