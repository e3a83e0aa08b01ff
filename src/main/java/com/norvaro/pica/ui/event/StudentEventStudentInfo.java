/*
 * Asks the server, while the object is being constructed, whether a phone number and a resident
 * number belong to a student, and stores the answer in two public flags that callers read once the
 * constructor returns. The query blocks the calling thread until DownloadData returns a reply. If
 * there is no connection, no login, or the reply fails or is rejected, both flags stay false.
 */
package com.norvaro.pica.ui.event;

import android.app.Activity;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;

import java.util.HashMap;
import java.util.Map;

public class StudentEventStudentInfo{
	MainProgress mProgressDlg = null;
	long mProviderId;
	public boolean isStudent = false;
	public boolean is3Times = false;
	
	public StudentEventStudentInfo(Activity mActivity, String sPhone, String sResidentNo) {
		mProgressDlg = new MainProgress(mActivity);
		mProgressDlg.setMessage("");
		// The provider id defaults to -1 when it has not been saved, and it is then used to look
		// up the IM connection.
		mProviderId = mPref.getLong("PicaProviderID", -1);
		getStudentFlag(sPhone, sResidentNo, mActivity);
	}
	
	/**
	 * Builds a request map (class, cmd, phone, residentno), flattens it to a string array for the
	 * query, and turns the reply back into a map. The reply is kept only when it has an error
	 * entry and that entry equals the empty string. Any other reply, or any exception, leaves
	 * returnVal null.
	 */
	public void getStudentFlag(String phone, String residentno, Activity mActivity) {
		Map<String, String> returnVal = null;
		IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
		if (conn != null && ImApp.getInstance().isServerLogined()) {
			Map<String, String> is_student_map = new HashMap<String, String>(); 
			is_student_map.put("class", "event");
			is_student_map.put("cmd", "s_event_studentflag");
			is_student_map.put("phone", phone);
			is_student_map.put("residentno", residentno);
			
			DownloadData downdata = DownloadData.getInstance(conn, mActivity);
			try {
				String[] string_data = downdata.getQueryResult(GlobalFunc.mapToStringArray(is_student_map));
				returnVal = GlobalFunc.stringArrayToMap(string_data);
				if (returnVal != null) {
					String error = returnVal.get("error");
					if (error == null || !error.equals("")) {
						 returnVal = null;
					}
				}
			} catch (Exception e ) {
				e.printStackTrace();
			}
		}
		// An isstudent value of "Yes" sets isStudent and "3_times" sets is3Times. Any other value
		// leaves both flags false, so at most one flag is ever set.
		if(returnVal!= null) {
			if (returnVal.get("isstudent").equals("Yes")) {
				isStudent = true;
			} else {
				if (returnVal.get("isstudent").equals("3_times")) {
					is3Times = true;
				}
			}
		}
		
	}
	
}
