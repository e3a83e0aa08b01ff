/*
 * Lists the other members of the student event group, fetched from the server, in a ListView
 * backed by the inner ListAdapter. setUI inflates the layout and attaches a fresh adapter. When
 * the user is logged in and the provider id is positive, it also starts loadData. Because onResume
 * also calls setUI, the layout is rebuilt and the list fetched again on every resume, including
 * the first start. loadData parses the "memberinfo" string into EventMemberItem rows and leaves
 * out the user's own phone number. doFinish tells the group-profile activity to resetUI before
 * closing this screen.
 */
package com.norvaro.pica.ui.event;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.util.datamodel.EventMemberItem;
import com.norvaro.pica.views.EventMemberView;
import com.norvaro.pica.views.MessageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudentEventChangeAdminActivity extends BaseActivity {

	Activity mActivity;

	ListView lvMembers;

	ListAdapter mAdapter;

	/**
	 * Read from preferences with -1 as the default, which setUI treats as not ready to load.
	 */
	long mProviderId;
	
	public StudentEventMyGroupInfo myGroupInfo;
	
	MainProgress mProgressDlg;

	final Context context = this;
	
	protected String errorString = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
		actionbar
				.setTitle(getResources().getString(R.string.str_change_admin));

		mActivity = this;

		mProgressDlg = new MainProgress(this);
		mProgressDlg.setMessage("");

		mProviderId = mPref.getLong("PicaProviderID", -1);

		// Same precondition as onCreate's other reads: ImApp must hold a non-null
		// StudentEventGroupProfileActivity, or this line throws.
		myGroupInfo = ((StudentEventGroupProfileActivity)ImApp.getInstance().getSEventGroupProfileActiviy())
				.myGroupInfo;

		setUI();
	}

	public void setUI() {
		setContentView(R.layout.event_members_activity);

		lvMembers = (ListView) findViewById(R.id.lvMembers);
		// A new adapter on each call discards the rows of an earlier load along with the old
		// adapter.
		mAdapter = new ListAdapter(this);
		lvMembers.setAdapter(mAdapter);

		// Loads only when both checks pass; otherwise the list stays empty and a network-error
		// toast appears.
		if (ImApp.getInstance().isServerLogined() && mProviderId > 0) {
			loadData();
		} else {
			GlobalFunc.showToast(mActivity, R.string.network_error, false);
		}

		drawThemeDrawable();
	}

	@TargetApi(16)
	private void drawThemeDrawable() {
	}

	public void loadData() {
		MessageView.stopUpDownProgressThread();

		new AsyncTask<Void, EventMemberItem, Map<String, String>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				if (!mActivity.isFinishing() && mProgressDlg != null) {
					mProgressDlg.hide();
					mProgressDlg.show();
				}
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {

				Map<String, String> outParams = null;
				IImConnection conn = ImApp.getInstance().getConnection(
						mProviderId);
				// Without a logged-in connection this returns null, and onPostExecute turns that
				// into the network-error toast.
				if (conn != null && ImApp.getInstance().isServerLogined()) {
					Map<String, String> inParams = new HashMap<String, String>();
					inParams.put("cmd", "getmemberinfo");

					DownloadData downdata = DownloadData.getInstance(conn,
							mActivity);
					try {
						// An exception from the query or the parsing leaves outParams null, which
						// is handled the same way as having no connection.
						String[] result = downdata
								.getQueryResult(GlobalFunc
										.mapToStringArray(inParams));
						outParams = GlobalFunc.stringArrayToMap(result);

					} catch (Exception e) {
						e.printStackTrace();
					}

					return outParams;
				}

				return null;
			}

			@Override
			protected void onProgressUpdate(EventMemberItem... values) {
				super.onProgressUpdate(values);

				mAdapter.addItem(values[0]);

			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);

				if (mActivity != null) {
					if (!mActivity.isFinishing() && mProgressDlg != null) {
						mProgressDlg.hide();
					}

					// Rows are cleared before parsing, so a reload replaces the list instead of
					// appending to it.
					mAdapter.removeAll();

					if (result != null) {
						// The user's own phone number, compared with the first field of each entry
						// so the user is left out of the list.
						String myUserName = DatabaseUtils
								.getUserPhone(getContentResolver());

						String strMemberList = result.get("memberinfo");
						if (strMemberList != null) {
							String[] arrayMemberList = strMemberList
									.split(":::");
							if (arrayMemberList != null) {
								for (int i = 0; i < arrayMemberList.length; i++) {

									// Each entry must split into exactly three fields (phone,
									// name, mark), or it is skipped. Example:
									// "111^^^Ann^^^2:::222^^^Bob^^^x" with own number 111 yields
									// one row, Bob, whose mark fails to parse.
									String[] arrayMemberInfo = arrayMemberList[i]
											.split("\\^\\^\\^");

									/**
									 * 1. PhoneNumber 2. name 3. mark;
									 */

									if (arrayMemberInfo != null &&
											arrayMemberInfo.length == 3) {
										
										if(arrayMemberInfo[0].equals(myUserName)){
											continue;
										}
										
										EventMemberItem item = new EventMemberItem();
										item.phoneNumber = arrayMemberInfo[0];
										item.name = arrayMemberInfo[1];

										// A non-numeric mark is logged, and the item is still
										// added with mark left at its constructed value.
										try {
											item.mark = Integer
													.valueOf(arrayMemberInfo[2]);
										} catch (Exception e) {
											DebugConfig.error("MemberFragment",
													"loadData/mark", e);
										}

										mAdapter.addItem(item);
									}
								}
							}
						}

					}

					// Only a null result shows a toast; a response with no "memberinfo" leaves an
					// empty list without any message.
					if(result == null)
						GlobalFunc.showToast(mActivity, R.string.network_error, false);

					// One notification after all rows are added, because addItem does not notify
					// by itself.
					mAdapter.notifyDataSetChanged();

				}
			}

		}.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		setUI();
	}

	@Override
	protected void onDestroy() {

		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {

		int id = item.getItemId();
		switch (id) {

		case android.R.id.home: {
			finish();
			break;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks the group-profile activity, if ImApp still holds one, to rebuild its UI before this
	 * screen closes.
	 */
	public void doFinish()
	{
		Activity activity = ImApp.getInstance().getSEventGroupProfileActiviy();
		if (activity != null)
			((StudentEventGroupProfileActivity) activity).resetUI();
		
		finish();
	}
	
	/**
	 * Keeps the rows in memory. addItem does not notify, so callers must call notifyDataSetChanged
	 * after adding, while removeAll notifies at once.
	 */
	public class ListAdapter extends BaseAdapter {

		List<EventMemberItem> mData = new ArrayList<EventMemberItem>();

		public ListAdapter(MemberFragment memberFragment) {
		}

		public ListAdapter(StudentEventChangeAdminActivity estudentEventMyProfileActivity) {
		}

		public void addItem(final EventMemberItem item) {
			mData.add(item);
		}

		public void removeAll() {
			mData.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData == null ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids do not stay tied to a member across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			EventMemberView view = null;

			// A recycled row is cast straight to EventMemberView, which holds because every row is
			// inflated from event_member_view below.
			if (convertView != null)
				view = (EventMemberView) convertView;
			else {
				LayoutInflater inflater = mActivity.getLayoutInflater();

				int layoutResourceId = R.layout.event_member_view;

				view = (EventMemberView) inflater.inflate(layoutResourceId,
						parent, false);
			}

			EventMemberItem item = null;

			try {
				// When the list is empty, the row view is returned without being bound to any
				// item.
				if (mData != null && mData.size() > 0)
					item = mData.get(position);
			} catch (Exception e) {
				item = null;
				e.printStackTrace();
			}

			if (item != null)
				view.bind(item);

			return view;
		}
	}
}
