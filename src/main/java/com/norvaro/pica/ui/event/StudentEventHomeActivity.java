/*
 * Builds the student event home screen as a grid of four buttons and routes taps to the event
 * screens. resetUI assembles the buttons: a group-profile or create-group entry chosen by whether
 * a group id came back, an admin-list entry badged with the invite count, a gift entry and a help
 * entry. resetUI runs on create, on every resume and when an invite broadcast arrives. Each run
 * rebuilds StudentEventMyGroupInfo and re-queries the invite count through direct server calls,
 * then installs a fresh adapter. GridAdapter reads the activity's inviteCount field, both to draw
 * the badge and to refuse opening the admin list when it is zero or less.
 */
package com.norvaro.pica.ui.event;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.AndroidUtility;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.ui.PrivacyActivity;
import com.norvaro.pica.views.MessageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudentEventHomeActivity extends BaseActivity implements
		NotificationCenter.NotificationCenterDelegate {

	/**
	 * Number of invite-list entries from the latest getInviteCount call, refreshed only by
	 * resetUI; a tap on the admin-list item reads whatever value the last refresh left.
	 */
	int inviteCount;
	/**
	 * Rebuilt on every resetUI; its myGroupID decides whether the first button is group profile or
	 * create group.
	 */
	StudentEventMyGroupInfo myGroupInfo;

	/**
	 * image_id doubles as the item's key: getView compares it against drawable ids to pick the
	 * badge, the screen opened on tap and the themed icon override.
	 */
	public class ButtonItem {
		public int image_id;
		public String button_text;
		/**
		 * When true getView attaches no click listener; resetUI leaves it false, so every built
		 * item is tappable.
		 */
		public boolean isDisable;
	}

	public static final String BROADCAST_HAS_STUDENTEVENT_INVITE = "STUDENTEVENT_INVITE";
	private final int ERROR_NO_INIVITE_LIST = 100;

	/**
	 * Shows a modal message dialog that only its OK button can close; any code other than
	 * ERROR_NO_INIVITE_LIST yields a blank title and body.
	 */
	private void showErrorMessage(int ii) {
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.msgdialog);
		// A zero ARGB color is fully transparent, so only the layout's own shape shows behind the
		// dialog.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
		TextView content = (TextView) dlg.findViewById(R.id.msgcontent);

		switch (ii) {
		case ERROR_NO_INIVITE_LIST:
			title.setText(R.string.title_alarm);
			content.setText(R.string.msg_no_invite_list);
			break;
		default:
			title.setText("");
			content.setText("");
			break;
		}

		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
		dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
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
		// Showing a dialog on an activity that is finishing can fail because its window is going
		// away, so the dialog is skipped then.
		if (!isFinishing())
			dlg.show();
	}

	/**
	 * Item count and items come from m_items rather than from the ArrayAdapter's own storage, so
	 * these overrides must stay in step with each other.
	 */
	public class GridAdapter extends ArrayAdapter<ButtonItem> {
		class ViewHolder {
			ImageView mImage;
			TextView mText;
			View mItemLayout;
			TextView mTxtNotify;
		}

		private Context mContext;
		private List<ButtonItem> m_items;

		public GridAdapter(Activity context, List<ButtonItem> items) {
			super(context, 0, items);
			mContext = context;
			m_items = items;
		}

		/**
		 * Only swaps the reference; the caller must call notifyDataSetChanged for the grid to
		 * redraw.
		 */
		public void setItemList(List<ButtonItem> items) {
			m_items = items;
		}

		/**
		 * A null list is reported as an empty grid instead of failing.
		 */
		public int getCount() {
			return null != m_items ? m_items.size() : 0;
		}

		public ButtonItem getItem(int position) {
			return null != m_items ? m_items.get(position) : null;
		}

		public long getItemId(int position) {
			// ButtonItem does not override hashCode, so ids are identity hashes and change each
			// time resetUI builds new items.
			return null != m_items ? m_items.get(position).hashCode() : 0;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;

			// Inflation, theming and font setup run only for a new row; recycled rows reuse the
			// ViewHolder stored in the tag and skip this work.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.studentevent_home_item,
						null, true);

				viewHolder = new ViewHolder();

				viewHolder.mImage = (ImageView) convertView
						.findViewById(R.id.img);
				viewHolder.mText = (TextView) convertView.findViewById(R.id.txt);
				viewHolder.mItemLayout = convertView
						.findViewById(R.id.itemLayout);
				viewHolder.mTxtNotify = (TextView) convertView.findViewById(R.id.noti_img);

				Drawable drwa = mApp.getDrawable("thm_general_default_list_item_bg", false);
				if(drwa != null)
				{
					// setBackground exists from API 16; older devices fall back to the deprecated
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						convertView.setBackground(drwa);
					else
						convertView.setBackgroundDrawable(drwa);
				}
				ColorStateList cl = mApp.getThemeColorStateList("thm_general_default_list_item_title_font_color", true);
				if(cl != null)
				{
					viewHolder.mText.setTextColor(cl);
				}

				mApp.setMyTypeFace(viewHolder.mText);

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ButtonItem item = m_items.get(position);

			viewHolder.mImage.setVisibility(View.VISIBLE);
			// Default icon from resources; the themed lookup further down replaces it when the
			// theme supplies one.
			viewHolder.mImage.setImageDrawable(mContext.getResources().getDrawable(item.image_id));
			viewHolder.mText.setText(item.button_text);

			// Only the group admin list item shows a badge with the invite count
			if (item.image_id == R.drawable.studentevent_create_group_icon) {
				viewHolder.mTxtNotify.setVisibility(View.GONE);
			} else if (item.image_id == R.drawable.studentevent_group_profile_icon) {
				viewHolder.mTxtNotify.setVisibility(View.GONE);
			} else if (item.image_id == R.drawable.studentevent_add_member_icon) {
				if (inviteCount > 0) {
					viewHolder.mTxtNotify.setVisibility(View.VISIBLE);
					viewHolder.mTxtNotify.setText(String.valueOf(inviteCount));
				} else {
					viewHolder.mTxtNotify.setVisibility(View.GONE);
				}
			}else if (item.image_id == R.drawable.studentevent_gift_icon) {
				viewHolder.mTxtNotify.setVisibility(View.GONE);
			}else if (item.image_id == R.drawable.studentevent_info_icon) {
				viewHolder.mTxtNotify.setVisibility(View.GONE);
			}

			// The listener goes on the inner item layout, and isEnabled returns false, so the
			// GridView's own item clicks are off and this listener handles taps.
			if (!item.isDisable) {
				viewHolder.mItemLayout
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// While not logged in to the server, a tap only shows a network
								// error toast and opens nothing.
								if (!mApp.isServerLogined()) {
									GlobalFunc.showToast(mContext,
											R.string.network_error, false);
								} else {
									Intent intent = null;
									if (item.image_id == R.drawable.studentevent_create_group_icon) {
										intent = new Intent(
												mContext,
												StudentEventCreateGroupActivity.class);
									} else if (item.image_id == R.drawable.studentevent_group_profile_icon) {
										intent = new Intent(
												mContext,
												StudentEventGroupProfileActivity.class);
									} else if (item.image_id == R.drawable.studentevent_add_member_icon) {
										// With no invites the admin list is not opened; the user
										// gets the no-invite-list dialog instead.
										if (inviteCount <= 0) {
											showErrorMessage(ERROR_NO_INIVITE_LIST);
											return;
										}
										intent = new Intent(
												mContext,
												StudentEventGroupAdminListActivity.class);
									}else if (item.image_id == R.drawable.studentevent_gift_icon) {
										intent = new Intent(
												mContext,
												StudentEventGroupGiftActivity.class);
									}else if (item.image_id == R.drawable.studentevent_info_icon) {
										intent = new Intent(
												mContext,
												PrivacyActivity.class);
										intent.putExtra("event", "event");
									}
									// The constructor only accepts an Activity, so this cast
									// holds; the home reference is set again before leaving and is
									// cleared by back or the home button.
									ImApp.getInstance().setSEventHomeActivity( (Activity)mContext );
									mContext.startActivity(intent);
								}
							}
						});
			}

			// Themed icons override the defaults when present; the admin-list item uses the
			// groupadmin_list theme key, although its drawable is named add_member.
			if (item.image_id == R.drawable.studentevent_create_group_icon){
				Drawable drwa = mApp.getDrawable("thm_studentevent_create_group_icon", true);
				if(drwa != null)
				{
					viewHolder.mImage.setImageDrawable(drwa);
				}
			}
			else if (item.image_id == R.drawable.studentevent_group_profile_icon){
				Drawable drwa = mApp.getDrawable("thm_studentevent_group_profile_icon", true);
				if(drwa != null)
				{
					viewHolder.mImage.setImageDrawable(drwa);
				}
			}
			else if (item.image_id == R.drawable.studentevent_add_member_icon){
				Drawable drwa = mApp.getDrawable("thm_studentevent_groupadmin_list_icon", true);
				if(drwa != null)
				{
					viewHolder.mImage.setImageDrawable(drwa);
				}
			}
			else if (item.image_id == R.drawable.studentevent_gift_icon){
				Drawable drwa = mApp.getDrawable("thm_studentevent_gift_icon", true);
				if(drwa != null)
				{
					viewHolder.mImage.setImageDrawable(drwa);
				}
			}
			else if (item.image_id == R.drawable.studentevent_info_icon){
				Drawable drwa = mApp.getDrawable("thm_studentevent_info_icon", true);
				if(drwa != null)
				{
					viewHolder.mImage.setImageDrawable(drwa);
				}
			}

			return convertView;
		}

		/**
		 * Disabling every position stops GridView selection and click handling, leaving taps to
		 * the per-item listener above.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}

	/**
	 * Read from the PicaProviderID preference, -1 when unset; used to look up the IM connection.
	 */
	long mProviderId;
	GridView mGridView;

	MenuItem helpMenu;

	MainProgress mProgressDlg;

	List<ButtonItem> mList;
	GridAdapter mGridAdapter;

	/**
	 * Only the invite action triggers a rebuild; the friend-list reload action is also registered
	 * but is ignored here.
	 */
	public class UpdaterBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			DebugConfig.error("ddd", "-------------------StudentEventHomeActivity-UpdaterBroadcastReceiver---action="+action);
			if (action != null && action.equals(BROADCAST_HAS_STUDENTEVENT_INVITE)) {
					resetUI();
			}

		}
	}

	public static final String BROADCAST_FRIEND_LIST_RELOAD = "com.norvaro.pica.FRIEND_LIST_RELOAD";
	UpdaterBroadcastReceiver updateBroadcaseReceiver = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MessageView.stopUpDownProgressThread();

		// Must be set before any server query below, since both the question query and resetUI
		// look up the connection by this id.
		mProviderId = mPref.getLong("PicaProviderID", -1);

		IImConnection conn = mApp.getConnection(mProviderId);
		if(conn != null){
			Map<String, String> inParams = new HashMap<String, String>();
			Map<String, String> outParams = null;
			// A response of "1" sets the app-wide existQuestion flag to true and any other value
			// sets it to false; a failed query leaves the flag unchanged.
			inParams.put("cmd", "existsquestion");
			try {
				String[] result = conn.getFindFriendManager().getQueryResult(GlobalFunc.mapToStringArray (inParams));
				outParams = GlobalFunc.stringArrayToMap(result);
			}catch (Exception e){
				e.printStackTrace();
			}

			if(outParams != null){
				String existsquestion = outParams.get("existsquestion");
				if(existsquestion != null && existsquestion.equals("1")){
					ImApp.getInstance().existQuestion = true;
				}else{
					ImApp.getInstance().existQuestion = false;
				}
			}
		}

		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setTitle(getString(R.string.student_event_name));

		setContentView(R.layout.studentevent_home);

		// Created before resetUI runs, because getInviteCount shows the dialog only when it is
		// non-null.
		mProgressDlg = new MainProgress(this);
		mProgressDlg.setMessage("");

		// resetUI below builds another instance, so the group info query runs twice during
		// onCreate.
		myGroupInfo = new StudentEventMyGroupInfo(StudentEventHomeActivity.this);

		IntentFilter filter = new IntentFilter(BROADCAST_FRIEND_LIST_RELOAD);
		filter.addAction(BROADCAST_HAS_STUDENTEVENT_INVITE);
		updateBroadcaseReceiver = new UpdaterBroadcastReceiver();
		// Paired with unregisterReceiver in onDestroy, which also nulls the field so a second call
		// does not unregister again.
		this.registerReceiver(updateBroadcaseReceiver, filter);

		resetUI();

		// Same id as the removeObserver call in onDestroy; the two must match for the observer to
		// be dropped.
		NotificationCenter.getInstance().addObserver(this, 90003);

		ImApp.getInstance().setSEventHomeActivity(this);
	}

	/**
	 * Rebuilds the group info, the invite count and a four-item list in a fixed order, then sets a
	 * new adapter. For example, if myGroupID is "" the first item is create group, followed by
	 * admin list, gift and help.
	 */
	public void resetUI(){
		myGroupInfo = new StudentEventMyGroupInfo(StudentEventHomeActivity.this);

		inviteCount = getInviteCount();

		mGridView = (GridView) findViewById(R.id.gridView);

		mList = new ArrayList<ButtonItem>();
		ButtonItem itemCreateGroup = new ButtonItem();
		ButtonItem itemGroupAdminList = new ButtonItem();
		ButtonItem itemGift = new ButtonItem();

		ButtonItem gridItem = new ButtonItem();

		// A null or empty id both mean the member has no group.
		if (myGroupInfo.myGroupID != null
				&& !myGroupInfo.myGroupID.equals("")) {
			gridItem.image_id = R.drawable.studentevent_group_profile_icon;
			gridItem.button_text = getResources().getString(
					R.string.student_event_group_profile);
		} else {
			gridItem.image_id = R.drawable.studentevent_create_group_icon;
			gridItem.button_text = getResources().getString(
					R.string.student_event_create_group);
		}
		mList.add(gridItem);
		
		itemGroupAdminList.image_id = R.drawable.studentevent_add_member_icon;
		itemGroupAdminList.button_text = getResources().getString(
				R.string.student_event_groupadmin_list);
		mList.add(itemGroupAdminList);
		
		itemGift.image_id = R.drawable.studentevent_gift_icon;
		itemGift.button_text = getResources().getString(
				R.string.student_event_gift);
		mList.add(itemGift);

		// A new instance is required, because the first gridItem object is already held in the
		// list.
		gridItem = new ButtonItem();
		gridItem.image_id = R.drawable.studentevent_info_icon;
		gridItem.button_text = getResources().getString(R.string.help);
		mList.add(gridItem);

		// A new adapter replaces the old one on each call instead of using setItemList, so no
		// notifyDataSetChanged is needed here.
		mGridAdapter = new GridAdapter(StudentEventHomeActivity.this, mList);
		mGridView.setAdapter(mGridAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) {
		boolean result = super.onCreateOptionsMenu(aMenu);

		return result;
	}

	/**
	 * Shows the progress dialog, asks the server for the invite list and counts its
	 * ":::"-separated entries in "groupinfo". For example, "a:::b:::c" gives 3, while an empty or
	 * missing value, a failed query or no connection gives 0. When offline it also shows a network
	 * error toast.
	 */
	public int getInviteCount() {
		int count = 0;
		// Dismissing first resets a dialog that may still be on screen from an earlier call before
		// it is shown again.
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg.setMessage("");
			mProgressDlg.show();
		}

		Map<String, String> outParams = null;

		IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
		if (conn == null || !ImApp.getInstance().isServerLogined()) {
			GlobalFunc.showToast(this, R.string.network_error, false);
		} else {
			Map<String, String> inParams = new HashMap<String, String>();
			inParams.put("cmd", "s_event_invitelist");

			DownloadData downdata = DownloadData.getInstance(conn, this);

			try {
				String[] result = downdata.getQueryResult(GlobalFunc
						.mapToStringArray(inParams));
				outParams = GlobalFunc.stringArrayToMap(result);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (mProgressDlg != null) {
			mProgressDlg.hide();
		}

		if (outParams != null) {
			String strGroupAdminList = outParams.get("groupinfo");

			if (strGroupAdminList != null && !strGroupAdminList.equals("")) {
				// String.split drops trailing empty pieces, so "a:::b:::" counts as 2, while a
				// leading separator such as ":::a" counts as 2.
				String[] arrayGroupAdminList = strGroupAdminList.split(":::");
				if (arrayGroupAdminList != null)
					count = arrayGroupAdminList.length;
			}
 		}
		return count;
	}

	public void showStudentEventGroupProfileActivity() {
		if (!mApp.isServerLogined()) {
			GlobalFunc.showToast(this, R.string.network_error, false);
		} else {
			Intent intent = new Intent(this, StudentEventGroupProfileActivity.class);
			startActivity(intent);
		}
	}

	public void showStudentEventGroupAdminListActivity() {
		if (!mApp.isServerLogined()) {
			GlobalFunc.showToast(this, R.string.network_error, false);
		} else {
			Intent intent = new Intent(this, StudentEventGroupAdminListActivity.class);
			startActivity(intent);
		}
	}
	public void showStudentEventGroupGiftActivity() {
		if (!mApp.isServerLogined()) {
			GlobalFunc.showToast(this, R.string.network_error, false);
		} else {
			Intent intent = new Intent(this, StudentEventGroupGiftActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		resetUI();

		showNotifyCount();
	}

	/**
	 * Asks the current adapter to redraw so badges reflect inviteCount; the adapter may be null
	 * only before resetUI has run.
	 */
	public void showNotifyCount() {

		if (mGridAdapter != null) {
			mGridAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Undoes what onCreate registered: the receiver, the progress dialog and observer 90003.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updateBroadcaseReceiver != null) {
			unregisterReceiver(updateBroadcaseReceiver);
			updateBroadcaseReceiver = null;
		}
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		NotificationCenter.getInstance().removeObserver(this, 90003);
	}

	/**
	 * Clears the app-wide home activity reference before finishing; super is not called, so
	 * finish() alone closes the screen.
	 */
	@Override
	public void onBackPressed() {
		ImApp.getInstance().setSEventHomeActivity( null );
		finish();
	}

	/**
	 * Home clears the app-wide reference and finishes, help opens the event help screen, and both
	 * cases still fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			ImApp.getInstance().setSEventHomeActivity( null );
			finish();
			break;
		case R.id.action_event_help:
			showEventHelpActivity();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void didReceivedNotification(int id, Object... args) {

		if (id == 90003) {
			AndroidUtility.RunOnUIThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	/**
	 * Opens the same help screen as the grid's info item, including the "event" extra, and only
	 * when logged in.
	 */
	public void showEventHelpActivity() {
		if (!mApp.isServerLogined()) {
			GlobalFunc.showToast(this, R.string.network_error, false);
		} else {
			Intent intent = new Intent(this, PrivacyActivity.class);
			intent.putExtra("event", "event");
			startActivity(intent);
		}
	}
}
