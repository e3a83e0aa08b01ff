/*
 * Loads the current member's event group from the server in the constructor through a query run on
 * the caller's thread. The result is exposed as public fields, which keep their defaults when
 * offline, when the query fails or when the server reports an error. getStudentFlag runs a
 * separate student-flag query on a background task and shows the shared progress dialog while it
 * runs. It sets isStudent once the server answers "Yes".
 */
package com.norvaro.pica.ui.event;

import android.app.Activity;
import android.os.AsyncTask;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.datamodel.EventMemberItem;
import com.norvaro.pica.views.MessageView;

import java.util.HashMap;
import java.util.Map;

public class StudentEventMyGroupInfo {
	/**
	 * Empty when no group was found; the home screen treats null or empty as having no group.
	 */
	public String myGroupID = "";
	public String myGroupName  = "";
	public String myGroupAdminName  = "";
	public String myGroupAdminNickName = "";
	public int myGroupMemberCount = 0;
	public int groupScore = 0;
	public boolean isAdmin  = false;
	public String myGroupProfileHash = "";

	public boolean isStudent  = false;
	
	/**
	 * Shared by getStudentFlag's task; created in the constructor and never dismissed here, only
	 * hidden.
	 */
	MainProgress            			mProgressDlg;
	long                    			mProviderId;	
	
	public StudentEventMyGroupInfo(Activity mActivity) {
		mProgressDlg = new MainProgress(mActivity);
		mProgressDlg.setMessage("");

		mProviderId = mPref.getLong("PicaProviderID", -1);
		getMyGroupInfo(mActivity);
	}
	
	/**
	 * Fields change only when the response carries an "error" value that is exactly empty. On
	 * success any key missing from the response leaves the matching String field null, because
	 * Map.get returns null.
	 */
	public void getMyGroupInfo(Activity mActivity) {
		Map<String, String> outParams = null;

		IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
		if (conn != null && ImApp.getInstance().isServerLogined()) {
			Map<String, String> inParams = new HashMap<String, String>();
			inParams.put("class", "event");
			inParams.put("cmd", "s_event_groupinfo_by_member");
			// The phone parameter is sent empty for this query.
			inParams.put("phone", "");

			DownloadData downdata = DownloadData.getInstance(conn, mActivity);
			
			try {
				String[] result = downdata.getQueryResult(GlobalFunc
						.mapToStringArray(inParams));
				outParams = GlobalFunc.stringArrayToMap(result);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (outParams != null) {
			String error = outParams.get("error");
			if (error != null && error.equals("")) {
				myGroupID = outParams.get("groupid");
				myGroupName = outParams.get("groupname");
				myGroupAdminName = outParams.get("adminname");
				myGroupAdminNickName = outParams.get("nickname");
				myGroupProfileHash = outParams.get("profilehash");
				String memberCountText = outParams.get("membercount");
				if(memberCountText != null) {
					// membercount and groupScore must be decimal integer text when present; absent
					// keys keep the previous values.
					myGroupMemberCount = Integer.valueOf(memberCountText);
				}
				
				String groupScoreText = outParams.get("groupScore");
				if(groupScoreText != null) {
					groupScore = Integer.valueOf(groupScoreText);
				}
								
				// A success response must include isAdmin; only the exact value "Yes" makes the
				// member an admin.
				if( outParams.get("isAdmin").equals("Yes"))
					isAdmin = true;
				else
					isAdmin = false;
			}
		}
	}
		
	/**
	 * Returns at once after starting the task, so isStudent is updated later on the UI thread. It
	 * is only ever set to true, never reset to false.
	 */
	public void getStudentFlag(
			final String phone, final String rNo, final Activity mActivity) {

		MessageView.stopUpDownProgressThread();

		AsyncTask<Void, EventMemberItem, Map<String, String>> task = new AsyncTask<Void, EventMemberItem, Map<String, String>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (mProgressDlg != null) {
					mProgressDlg.setMessage("");
					mProgressDlg.show();
				}
			}

			@Override
			protected Map<String, String> doInBackground(Void... params) {
				Map<String, String> outParams = null;
				
				IImConnection conn = ImApp.getInstance().getConnection(
						mProviderId);
				if (conn != null && ImApp.getInstance().isServerLogined()) {
				
				    Map<String, String> inParams = new HashMap<String, String>();
					inParams.put("class", "event");
					inParams.put("cmd", "s_event_studentflag");
					inParams.put("phone", phone);
					inParams.put("residentno", rNo );

					DownloadData downdata = DownloadData.getInstance(conn, mActivity);
					try {
						String[] result = downdata.getQueryResult(GlobalFunc
								.mapToStringArray(inParams));
						outParams = GlobalFunc.stringArrayToMap(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					GlobalFunc.showToast(mActivity,
							R.string.network_error, false);
				}

				return outParams;
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				if (mProgressDlg != null) {
					mProgressDlg.hide();
				}

				if (result != null) {
					String error = result.get("error");
					if (error != null && error.equals("")) {						
						// An exact "Yes" is required; an error response or any other answer leaves
						// isStudent as it was.
						if( result.get("isstudent").equals("Yes") )
							isStudent = true;
					}
				}
			}
		};

		task.execute();
	}
	
}
