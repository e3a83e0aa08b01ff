/*
 * Builds the group settings screen: a notification switch, a leave row for members, and rename and
 * change-admin rows for admins. The switch state is kept in the default shared preferences under
 * BlockFlag, where 0 means on and -1 means off. It is mirrored into the notification flag of the
 * provider settings map for provider 1, which onCreateView opens and onDestroyView closes. Row
 * actions hand off to the host StudentEventGroupProfileActivity, which also supplies the group
 * info, so the fragment works only inside that activity. An optional theme restyles the
 * background, dividers, text color and row backgrounds.
 */
package com.norvaro.pica.ui.event;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.views.ChatListFilterView;

@SuppressLint("NewApi")
public class SettingFragment extends SherlockFragment implements View.OnClickListener {
	View setting_view;
	ToggleButton btnOnOff;
	View alert_view;
	View request_view;
	View change_view;
	View changeAdmin_view;
	View leave_view;
	
	ImApp mApp;
	SharedPreferences preferences;
	 ChatListFilterView mFilterView = null;
	StudentEventMyGroupInfo myGroupInfo;
	Activity mActivity;
	TextView requestAlam;
	/**
	 * Opened over the provider settings cursor in onCreateView and released in onDestroyView; the
	 * switch listener writes the notification flag through it.
	 */
	Imps.ProviderSettings.QueryMap settings;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = this.getActivity();
		myGroupInfo = ((StudentEventGroupProfileActivity)mActivity).myGroupInfo;
		setting_view = inflater.inflate(R.layout.studentevent_settting_fragment,container,false);

		ContentResolver cr = mActivity.getContentResolver();
		// Reads the name and value columns of provider 1's settings.
		Cursor pCursor = cr.query(Imps.ProviderSettings.CONTENT_URI, new String[] {
                "name",
                "value"
        	}, "provider=?",
            new String[]{Long.toString(1)}, null);

		settings = new Imps.ProviderSettings.QueryMap(pCursor, cr, 1, false, null);
		alert_view = setting_view.findViewById(R.id.layout_alarm);
		alert_view.setOnClickListener(this);

		btnOnOff = (ToggleButton) setting_view.findViewById(R.id.btnOnOff);
		preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

		// A missing BlockFlag counts as 0 and shows the switch on; any other value shows it off.
		if(preferences.getInt("BlockFlag", 0) == 0)
			btnOnOff.setChecked(true);
		else 
			btnOnOff.setChecked(false);

		requestAlam = (TextView)setting_view.findViewById(R.id.request_alarm);
		requestAlam.setText(mActivity.getResources().getString(R.string.title_alarm));
		// The preference and the provider setting are updated together so both follow the switch;
		// commit writes the preference synchronously.
		btnOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
				SharedPreferences.Editor editor = preferences.edit();
				if(btnOnOff.isChecked()){
					editor.putInt("BlockFlag",0);
					settings.setEnableNotification(true);
				}
				else{
					editor.putInt("BlockFlag", -1);
					settings.setEnableNotification(false);
				}
				editor.commit();
			}
		});

			// These rows are looked up before resetUI runs below, because resetUI changes their
			// visibility.
			leave_view = setting_view.findViewById(R.id.layout_leave);
			
			request_view = setting_view.findViewById(R.id.request_leave);
			request_view.setOnClickListener(this);
			
			change_view = setting_view.findViewById(R.id.layout_changename);
			change_view.setOnClickListener(this);
			
			changeAdmin_view = setting_view.findViewById(R.id.layout_changeadmin);
			changeAdmin_view.setOnClickListener(this);
			

		// Must be set before drawThemeDrawable, which reads every theme resource through it.
		mApp = (ImApp)mActivity.getApplication();
		drawThemeDrawable();
		resetUI();
		return setting_view;
	}

	@Override
	public void onDestroyView() {
		if (settings != null) {
			settings.close();
			settings = null;
		}
		super.onDestroyView();
	}

	public void resetUI(){
		// Re-reads the group info from the activity, so calling this again picks up a changed
		// admin role.
		myGroupInfo = ((StudentEventGroupProfileActivity)mActivity).myGroupInfo;
		
		
		// Admins see the rename and change-admin rows but not the leave row; members see only the
		// leave row.
		if(myGroupInfo.isAdmin){
			leave_view.setVisibility(View.GONE);
			change_view.setVisibility(View.VISIBLE);
			changeAdmin_view.setVisibility(View.VISIBLE);
		}else {
			leave_view.setVisibility(View.VISIBLE);
			change_view.setVisibility(View.GONE);
			changeAdmin_view.setVisibility(View.GONE);
		}
	}
	
	@TargetApi(16)
	private void drawThemeDrawable() {
		Drawable drawable;

		// Without a themed background none of the other theme resources are applied either.
		drawable = mApp.getDrawable("thm_find_bg", true);
		// 테마 배경이 없으면 나머지 테마도 적용하지 않음
		if (drawable != null) {
			// setBackground exists only from API 16; older versions fall back to
			// setBackgroundDrawable.
			if (android.os.Build.VERSION.SDK_INT >= 16)
				setting_view.setBackground(drawable);
			else
				setting_view.setBackgroundDrawable(drawable);

			drawable = mApp.getDrawable("thm_general_default_divider_line", false);
			if (drawable != null) {
				if(android.os.Build.VERSION.SDK_INT >= 16){
					setting_view.findViewById(R.id.divider1).setBackground(drawable);
					setting_view.findViewById(R.id.divider2).setBackground(drawable);
					setting_view.findViewById(R.id.divider3).setBackground(drawable);
					setting_view.findViewById(R.id.divider4).setBackground(drawable);
				}else{
					setting_view.findViewById(R.id.divider1).setBackgroundDrawable(drawable);
					setting_view.findViewById(R.id.divider2).setBackgroundDrawable(drawable);
					setting_view.findViewById(R.id.divider3).setBackgroundDrawable(drawable);
					setting_view.findViewById(R.id.divider4).setBackgroundDrawable(drawable);
				}
			}
			ColorStateList colorStateList;

			colorStateList = mApp
					.getThemeColorStateList(
							"thm_general_default_list_item_title_font_color",
							true);
			// The themed title color is applied only to the alarm row's text.
			if (colorStateList != null)	((TextView)setting_view.findViewById(R.id.request_alarm)).setTextColor(colorStateList);
			
			drawable = mApp.getDrawable("thm_general_default_list_item_bg", false);
			if (drawable != null) {
				if (android.os.Build.VERSION.SDK_INT >= 16)
					alert_view.setBackground(drawable);
				else
					alert_view.setBackgroundDrawable(drawable);
			}

			drawable = mApp.getDrawable("thm_general_default_list_item_bg", false);
			if (drawable != null) {
				if (android.os.Build.VERSION.SDK_INT >= 16)
					leave_view.setBackground(drawable);
				else
					leave_view.setBackgroundDrawable(drawable);
			}
			
			// The same drawable object is set on both the rename row and the change-admin row.
			drawable = mApp.getDrawable("thm_general_default_list_item_bg", false);
			if (drawable != null) {
				if (android.os.Build.VERSION.SDK_INT >= 16){
					change_view.setBackground(drawable);
					changeAdmin_view.setBackground(drawable);
				}else{
					change_view.setBackgroundDrawable(drawable);
					changeAdmin_view.setBackgroundDrawable(drawable);
				}
			}
		}
		
	}
	@Override
	public void onClick(View v) {
		final Dialog dlg;
		Button dlg_btn_ok;
		
		switch (v.getId()) {
		case R.id.layout_alarm:
			// Tapping anywhere on the alarm row flips the switch, which runs the same change
			// listener as touching the switch itself.
			btnOnOff.setChecked((!btnOnOff.isChecked())?true:false);
			break;
		case R.id.layout_changename:
			((StudentEventGroupProfileActivity)mActivity).showChangeNameView();
			break;
		case R.id.layout_changeadmin:
			((StudentEventGroupProfileActivity)mActivity).showChangeAdminView();
			break;
		case R.id.request_leave:
			// An admin cannot leave while other members remain and gets an error dialog instead. A
			// lone admin, or any member, goes to the activity's delete confirmation.
			if(myGroupInfo.isAdmin && myGroupInfo.myGroupMemberCount > 1){
				dlg = new Dialog(mActivity);
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dlg.setContentView(R.layout.msgdialog);
				// A transparent window background lets the dialog layout supply its own look.
				dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				((TextView) dlg.findViewById(R.id.msgtitle))
						.setText(R.string.msg_title_error);
				((TextView) dlg.findViewById(R.id.msgcontent))
						.setText(R.string.msg_error_leave_admin);
				dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
				dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							dlg.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				// Only the OK button closes the dialog; the back key and touches outside it are
				// ignored.
				dlg.setCancelable(false);
				dlg.setCanceledOnTouchOutside(false);
				// Skipped when the activity is finishing, since the dialog would have no live
				// window to attach to.
				if (!mActivity.isFinishing())
					dlg.show();
			}else {
				try {
					((StudentEventGroupProfileActivity)mActivity).showDeleteConfirmDlg();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			break;

		default:
			break;
		}
	}
}
