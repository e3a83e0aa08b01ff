/*
 * Lists the members of the event group shown by the hosting StudentEventGroupProfileActivity.
 * onCreateView builds the list and header labels, then starts loadData only when the server is
 * logged in and a provider id is stored. loadData sends a "getmemberinfo" query through
 * DownloadData on a worker thread. On the UI thread it parses the reply into EventMemberItem rows,
 * updates the group id, the member count and the activity's tab title, and then calls the
 * PostFragment's prepareShowGroupChat. Loading the members is therefore the step that starts the
 * group chat setup.
 */
package com.norvaro.pica.ui.event;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.datamodel.EventMemberItem;
import com.norvaro.pica.views.EventMemberView;
import com.norvaro.pica.views.MessageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class MemberFragment extends SherlockFragment  implements View.OnClickListener {

	ImApp mApp;
	View member_fragment_view;
	ListView lvMembers;
	TextView tvGroupId, tvMemberCount;
	/**
	 * Created empty in onCreateView and filled only by loadData's onPostExecute.
	 */
	ListAdapter mAdapter;
	
	MainProgress mProgressDlg;
	/**
	 * Read from preferences with -1 as the default when no provider id is stored, so any value
	 * that is not positive skips loading.
	 */
	long mProviderId;
	
	StudentEventMyGroupInfo myGroupInfo;
	
	Activity mActivity;

	public MemberFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The later casts to StudentEventGroupProfileActivity mean this fragment must be hosted by
		// that activity, or they throw ClassCastException.
		mActivity = (Activity) getActivity();
		mApp = (ImApp) mActivity.getApplication();

		member_fragment_view = inflater.inflate(R.layout.event_members_activity, container, false);

		lvMembers = (ListView) member_fragment_view.findViewById(R.id.lvMembers);
		
		tvGroupId = (TextView) member_fragment_view.findViewById(R.id.tvGroupId); 
		tvMemberCount = (TextView) member_fragment_view.findViewById(R.id.tvMemberCount); 
		
		tvGroupId.setText("Группын дугаар:");
		// The count stays at 0 until loadData's result arrives.
		tvMemberCount.setText("Гишүүдийн тоо: " + 0);
				
		mAdapter = new ListAdapter(this);		
		lvMembers.setAdapter(mAdapter);
		
		mProgressDlg = new MainProgress((StudentEventGroupProfileActivity)mActivity);
		mProgressDlg.setMessage("");

		mProviderId = mPref.getLong("PicaProviderID", -1);
		
		myGroupInfo = ((StudentEventGroupProfileActivity)mActivity).myGroupInfo;
		
		// Both conditions must hold. Otherwise the list stays empty and only the network error
		// toast is shown.
		if(ImApp.getInstance().isServerLogined() && mProviderId > 0)
			loadData();
		else
			GlobalFunc.showToast(mActivity, R.string.network_error, false);
		
		drawThemeDrawable();

		return member_fragment_view;
	}
	
	@TargetApi(16)
	private void drawThemeDrawable() {
	}
	
	/**
	 * Holds the parsed EventMemberItem rows in arrival order. addItem does not notify the
	 * ListView, so the caller must call notifyDataSetChanged after a batch of additions.
	 */
	public class ListAdapter extends BaseAdapter {

		List<EventMemberItem> mData;

		public ListAdapter(MemberFragment memberFragment) {
			mData = new ArrayList<EventMemberItem>();
		}

		public void addItem(EventMemberItem item) {
			mData.add(item);
		}

		public void removeAll() {
			mData.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (mData == null) ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return (mData == null) ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {

			EventMemberView v = null;

			if (convertView != null) {
				// A recycled row is cast straight back, so the root of the event_member_view
				// layout must be an EventMemberView.
				v = (EventMemberView) convertView;
			} else {
				v = (EventMemberView) mActivity.getLayoutInflater().inflate(R.layout.event_member_view, parent, false);
			}

			EventMemberItem entity = null;

			try {
				if (mData != null && mData.size() > 0)
					entity = mData.get(i);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// entity stays null when the list is empty or the index lookup fails, and the row is
			// then returned without being rebound.
			if (entity != null)
				v.bind(entity);

			return v;
		}

	}

	@Override
	public void onClick(View v) {

	}
	
	public void loadData() {
		
		MessageView.stopUpDownProgressThread();
		
		// Re-read on each load so the latest value held by the activity is used.
		myGroupInfo = ((StudentEventGroupProfileActivity)mActivity).myGroupInfo;

		new AsyncTask<Void, EventMemberItem, Map<String, String>>() {
			
			@Override
			protected void onPreExecute() {
				
				super.onPreExecute();

				if (!mActivity.isFinishing()) {
					
					if (mProgressDlg != null) {
						mProgressDlg.show();
					}
				}
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {

				Map<String, String> result = null;
				
				IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				
				if(conn != null && ImApp.getInstance().isServerLogined()){
					Map<String, String> inParams = new HashMap<String, String>();

					// The query carries only the command name. No group id is sent from here.
					inParams.put("cmd", "getmemberinfo");

					DownloadData downdata = DownloadData.getInstance(conn, mActivity);

					try {
						String queryData[] = downdata.getQueryResult(GlobalFunc.mapToStringArray(inParams));
						result = GlobalFunc.stringArrayToMap(queryData);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return result;
			}
			
			@Override
			protected void onProgressUpdate(EventMemberItem... values) {
				
				super.onProgressUpdate(values);
				
				mAdapter.addItem(values[0]);
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {

				super.onPostExecute(result);
				
				if(mProgressDlg != null)
					mProgressDlg.dismiss();
				
				if(mActivity != null){
					
					// Clearing before refilling keeps a repeated loadData from duplicating rows.
					mAdapter.removeAll();
					
					if(result != null){
						
						String strGroupId = result.get("groupid");
						
						if(strGroupId != null)
							tvGroupId.setText("Группын дугаар: " + strGroupId);

						String strMemberList = result.get("memberinfo");
						
						if(strMemberList != null) {
							
							// Entries are separated by ":::" and fields by "^^^". Carets are
							// escaped because split takes a regex. For example,
							// "p1^^^Ann^^^5:::p2^^^Bo" gives two entries: the first becomes phone
							// p1, name Ann, mark 5, and the second has only two fields.
							String[] arrayMemberList = strMemberList.split(":::");

							if(arrayMemberList != null) {
								
								for(int i=0; i<arrayMemberList.length; i++) {
									
									String[] arrayMemberInfo = arrayMemberList[i].split("\\^\\^\\^"); 
									
									// An entry is added only when it has exactly three fields, so
									// "p2^^^Bo" in the example above is dropped.
									if(arrayMemberInfo != null && arrayMemberInfo.length == 3) {
										
										EventMemberItem item = new EventMemberItem();
										
										item.phoneNumber = arrayMemberInfo[0];
										item.name = arrayMemberInfo[1];
										
										try {
											// If the mark is not an integer, the error is logged
											// and the item is still added with whatever mark
											// EventMemberItem already holds.
											item.mark = Integer.valueOf(arrayMemberInfo[2]);
										}catch(Exception e) {
											
											DebugConfig.error("MemberFragment", "loadData/mark", e);
										}

										mAdapter.addItem(item);
									}
								}
								
								// The count is the number of ":::" entries, including any dropped
								// by the three-field check. In the example above it shows 2 while
								// the list has one row.
								tvMemberCount.setText("Гишүүдийн тоо: " + String.valueOf(arrayMemberList.length));
								
								((StudentEventGroupProfileActivity)mActivity).setTabTitle(1, String.valueOf(arrayMemberList.length));
								
								// call prepare group chat
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((StudentEventGroupProfileActivity)mActivity).getPostFragment().prepareShowGroupChat();
									}
								});
							}
						}
					}
					
					// A null result covers a missing connection, a logged-out server and a failed
					// query alike.
					if(result == null)
						GlobalFunc.showToast(mActivity, R.string.network_error, false);

					// Needed because addItem does not notify. Without it the new rows would not
					// appear.
					mAdapter.notifyDataSetChanged();
				}
			}
			
		}.execute();
	}

}
