/*
 * Shows how many event chances the student has and lets them request one more from the server.
 * onCreate reads the provider id from preferences, takes the group info from the group-profile
 * activity held by ImApp, builds the layout and at once asks the server for the current count. The
 * button sends a separate new-chance request. Both requests run as AsyncTasks that share one
 * progress dialog and write their outcome into the same count label. The new-chance outcome is
 * shown through showErrorMessage, which reads errorString, so that field must be set before the
 * call.
 */
package com.norvaro.pica.ui.event;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.views.MessageView;

import java.util.HashMap;
import java.util.Map;

public class StudentEventChanceActivity extends BaseActivity
{
	private final String TAG = "StudentEventChanceActivity";

	Activity mActivity;
	long mProviderId;
	
	StudentEventMyGroupInfo myGroupInfo;
	
    TextView  btnGetChance;
	TextView tvCurrentChance;
	
	View viewError;
	TextView tvError;
	
	MainProgress mProgressDlg;

	/**
	 * Codes passed to showErrorMessage to choose the dialog's title and body text.
	 */
	private final int OK_SUCCESS_GET_NEW_CHANCE = 1;
	private final int ERROR_FAILD_GET_NEW_CHANCE = 2;

	final Context context = this;
	
	/**
	 * Failure reason from the server for the last new-chance request; it is set just before
	 * showErrorMessage(ERROR_FAILD_GET_NEW_CHANCE) and replaces the default message when it is
	 * non-empty.
	 */
	protected String errorString = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
		actionbar
				.setTitle(getResources().getString(R.string.str_chance));
		
		mActivity = this;
		
		mProgressDlg = new MainProgress(this);
		mProgressDlg.setMessage("");
		
		// Falls back to -1 when no provider id is stored; both requests use this id to look up
		// their connection.
		mProviderId = mPref.getLong("PicaProviderID", -1);
	
		// Requires ImApp to hold a non-null StudentEventGroupProfileActivity; otherwise the cast
		// or the field access throws here and the screen never opens.
		myGroupInfo = ((StudentEventGroupProfileActivity)ImApp.getInstance().getSEventGroupProfileActiviy()).myGroupInfo;
		
		setUI();
	}
	
	public void setUI()
	{
		setContentView(R.layout.studentevent_chance);

		tvCurrentChance = (TextView)findViewById(R.id.tvCurrentChance);
		// Shows a count of 0 until the server answers, so the label is never blank.
		tvCurrentChance.setText(getResources().
				getString(R.string.str_current_chance,"0"));
		try {
			// This only starts an AsyncTask, and its onPostExecute runs after setUI returns, so
			// the views found below are ready by the time any result is applied.
			getCurrentChance();
		}catch(Exception ex){
			ex.printStackTrace();
		}

		viewError = findViewById(R.id.viewError);
		viewError.setVisibility(View.GONE);

		tvError = (TextView)findViewById(R.id.tvError);
		
		btnGetChance = (TextView)findViewById(R.id.btnGetChance);
		
		btnGetChance.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				clickBtnGetChance();
			}
		});
	}
	
	/**
	 * Runs the query on a background thread while the progress dialog is shown; the result is
	 * applied on the UI thread.
	 */
	public void getCurrentChance()
	{
		new AsyncTask<Void, Void, Map<String, String>>(){

		IImConnection conn;

		@Override
		protected void onPreExecute() {
		super.onPreExecute();
		// Dismissing before show restarts a dialog that an earlier request may have left visible.
		if(!StudentEventChanceActivity.this.isFinishing() && mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg.setMessage("");
			mProgressDlg.show();
		}
		
		conn = ImApp.getInstance().getConnection(mProviderId);
		// The connection check runs on the UI thread. A null conn makes doInBackground skip the
		// request and return null, so when offline the user sees the network-error toast here and
		// then the operation-failed toast in onPostExecute.
		if(!(conn != null && ImApp.getInstance().isServerLogined()))
		{
			conn = null;
			GlobalFunc.showToast(mActivity, R.string.network_error, false);
		}
		}

		@Override
		protected Map<String, String> doInBackground(Void... params) {
		Map<String ,String > outParams = null;
		if(conn != null)
		{
			Map<String, String> inParams = new HashMap<String, String>();
			inParams.put("class", "event");
			inParams.put("cmd", "s_event_getchance");
			inParams.put("flag", "");
		
			DownloadData downdata = DownloadData.getInstance(conn, StudentEventChanceActivity.this);
			try {
				 // Any exception from the query or the parsing leaves outParams null, which
				 // onPostExecute treats as a failed request.
				 String []result = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
				 outParams = GlobalFunc.stringArrayToMap(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return outParams;
		}

		@Override
		protected void onPostExecute(Map<String, String> outParams) {
		super.onPostExecute(outParams);
		if(!StudentEventChanceActivity.this.isFinishing() && mProgressDlg != null) {
			mProgressDlg.hide();
		}
			
		if(outParams != null){
			 String error = outParams.get("error");
			 // An empty "error" value means success; a missing key or any text falls back to 0.
			 // Example: {error="", count="3"} shows 3, while {error="full"} shows 0.
			 if(error != null && error.equals(""))
			 {
				 String chanceCount = outParams.get("count");				
				 tvCurrentChance.setText(getResources().
				 getString(R.string.str_current_chance,chanceCount));
			 }
			 else{
				 tvCurrentChance.setText(getResources().
						 getString(R.string.str_current_chance,"0"));
			 }
		}else{
			GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
		}
		}
		}.execute();
	}
	
	public void clickBtnGetChance()
	{
		// The MessageView progress thread is stopped both before the request starts and again once
		// its result arrives.
		MessageView.stopUpDownProgressThread();

		new AsyncTask<Void, Void, Map<String, String>>(){

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(!StudentEventChanceActivity.this.isFinishing() && mProgressDlg != null) {
					mProgressDlg.setMessage("");
					mProgressDlg.show();
				}
			}
			
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				
				Map<String ,String > outParams = null;
				IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				// Unlike getCurrentChance, the connection and login check runs on the worker
				// thread; if it fails, null is returned and onPostExecute shows the
				// operation-failed toast.
				if(conn != null && ImApp.getInstance().isServerLogined())
				{
					Map<String, String> inParams = new HashMap<String, String>();
					inParams.put("class", "event");
					inParams.put("cmd", "s_event_getnewchance");
			
					DownloadData downdata = DownloadData.getInstance(conn, StudentEventChanceActivity.this);
					try {
						 String []result = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
						 outParams = GlobalFunc.stringArrayToMap(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					return outParams;
				}else{
					GlobalFunc.showToast(mActivity, R.string.network_error, false);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Map<String, String> result) {
				
				super.onPostExecute(result);
				
				MessageView.stopUpDownProgressThread();
				
				if(!StudentEventChanceActivity.this.isFinishing() && mProgressDlg != null) {
					 mProgressDlg.hide();
				}
				
				if(result != null){
					 String error = result.get("error");
					 // On success the confirmation dialog opens and the label takes the new count
					 // from the same response.
					 if(error != null && error.equals(""))
					 {
						 showErrorMessage(OK_SUCCESS_GET_NEW_CHANCE);
						 
						 String chanceCount = result.get("count");
						 
						 
						 tvCurrentChance.setText(getResources().
						 getString(R.string.str_current_chance,chanceCount));
			
					 }
					 else{ 
						 String reason = result.get("reason");
						 // Can be null when the response has no "reason"; showErrorMessage then
						 // falls back to the default failure text.
						 errorString = reason;
						 showErrorMessage(ERROR_FAILD_GET_NEW_CHANCE);
					 }
					
				}else{
					GlobalFunc.showToast(mActivity, R.string.alert_operation_failed, false);
				}
			}
			
		}.execute();
		
	}
	
	/**
	 * Builds a one-button dialog from the msgdialog layout, and res picks its title and body. For
	 * any other res value, the vericode title stays and the body keeps whatever the layout
	 * defines.
	 */
	private void showErrorMessage(int res)
	{
		final Dialog dlg = new Dialog(context);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.msgdialog);
		// A transparent window background means only what the msgdialog layout draws is visible.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
		title.setText(R.string.vericode);
		TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
		
		if(res == ERROR_FAILD_GET_NEW_CHANCE){
			title.setText(R.string.title_failed_get_chance);
			if(errorString == null || errorString.equals("")){
				content.setText(R.string.msg_failed_get_chance);
			}
			else{
				content.setText(errorString);
			}
		}
		else if(res == OK_SUCCESS_GET_NEW_CHANCE){
			title.setText(R.string.title_success_get_chance);
			content.setText(R.string.msg_success_get_chance);
		}
		
		
		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
		dlg_btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		
		// Touching outside does not close the dialog; the OK button or the back key does.
		dlg.setCanceledOnTouchOutside(false);
		
		// An exception from show, such as when the activity window is already gone, is printed
		// instead of crashing the app.
		try {
			dlg.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing here keeps the progress dialog from outliving the activity window.
		if(mProgressDlg != null) {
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

		// The Up button closes this screen, and the event is still passed on to the superclass.
		case android.R.id.home: {
			finish();
			break;
		}
		}

		return super.onOptionsItemSelected(item);
	}
}
