/*
 * Runs a two-step form in which the user first confirms eligibility with the server and then
 * creates a club group. The confirm button joins both spinner selections and the typed number into
 * one 10-character value and sends it in a background request. The reply sets flags on
 * myStudentInfo, and resetUI reads its isStudent flag to decide which half of the form is enabled.
 * The create button sends the club name, and when a group id comes back the home activity is
 * refreshed, this screen closes and the group profile opens. Both requests share mProviderId,
 * mProgressDlg and the same result dialog.
 */
package com.norvaro.pica.ui.event;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.util.datamodel.EventMemberItem;
import com.norvaro.pica.views.MessageView;

import java.util.HashMap;
import java.util.Map;

public class StudentEventCreateGroupActivity extends BaseActivity{
	
	/**
	 * Log tag; nothing in this class reads it.
	 */
	private final String TAG = "StudentEventCreateGroupActivity";
	
	View lytConfirm;
	EditText txtKiril1;
	EditText txtKiril2;
	Spinner spKiril1;
	Spinner spKiril2;
	TextView lblDesc1;
	TextView lblDesc2;
	EditText editResidentNo;
	TextView btnConfirm;
	/**
	 * Text of the current spinner selections, written by the spinner listeners and joined into the
	 * value sent by the confirm button; set to "" when nothing is selected.
	 */
	String kiril1;
	String kiril2;
	EditText editClubName;
	TextView btnCreate;
	
	/**
	 * Built in onCreate; nothing else in this class reads it.
	 */
	StudentEventMyGroupInfo myGroupInfo;
	MainProgress mProgressDlg;
	/**
	 * Id of the IM connection both requests use; -1 when the preference is absent.
	 */
	long mProviderId;
	/**
	 * Its isStudent flag decides which step of the form is active, and its is3Times flag picks
	 * which failure message is shown.
	 */
	StudentEventStudentInfo myStudentInfo;

	
	/**
	 * Result codes passed to showErrorMessage, each selecting a title and message pair.
	 */
	private final int ERROR_WRONG_RESIDENTNO = 1;
	private final int ERROR_WRONG_CLUBNAME = 2;
	private final int ERROR_CANT_CREATE_GROUP = 3;
	private final int OK_SUCCESS_CREATE_GROUP = 4;
	private final int ERROR_FAILED_REGISTER = 5;
	private final int OK_SUCCESS_REGISTER = 6;
	private final int ERROR_FAILED_REGISTER_3TIMES = 7;
	
	private final int ERROR_USER_OVERFLOWED = -1;
	private final int ERROR_USER_DELETED = -2;
	private final int ERROR_USER_REPORTED = -3;
	private final int ERROR_CONNECTION = -4;
	
	/**
	 * Activity reference captured by the anonymous listeners and used as the dialog context.
	 */
	final Context context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		MessageView.stopUpDownProgressThread();
		
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true); 
		actionbar.setTitle(getResources().getString(R.string.student_event_create_group));
		
		mProgressDlg = new MainProgress(this);
		mProgressDlg.setMessage("");
			
		mProviderId = mPref.getLong("PicaProviderID",-1L);
		
		myGroupInfo = new StudentEventMyGroupInfo(this);
		// Fresh state for each screen, so the form opens on whichever step the flags' initial
		// values select.
		myStudentInfo = new StudentEventStudentInfo(this,"","");
		setUI();
	}
	
	public void setUI()
	{

		setContentView(R.layout.studentevent_create_group);
		
		// Touching outside the inputs hides the soft keyboard
		findViewById(R.id.rootView).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(
				  Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				catch (Exception e){					
					e.printStackTrace();
				}
				// Returning false leaves the touch unconsumed, so the rest of the touch handling
				// still receives the event.
				return false;
			}

		});
		
		lytConfirm = findViewById(R.id.lytConfirm);
		txtKiril1 = (EditText)findViewById(R.id.txtKiril1);
		txtKiril2 = (EditText)findViewById(R.id.txtKiril2);
		spKiril1 = (Spinner)findViewById(R.id.spKiril1);
		spKiril2 = (Spinner)findViewById(R.id.spKiril2);
		// One adapter serves both spinners, so both offer the same choices.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.kiril_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spKiril1.setAdapter(adapter);
		spKiril2.setAdapter(adapter);
				
		spKiril1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
				// The string concatenation guarantees kiril1 holds a String copy of the selected
				// item.
				kiril1 = ""+parent.getItemAtPosition(position).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				kiril1 = "";
			}
		});
		
		spKiril2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
				kiril2 = ""+parent.getItemAtPosition(position).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				kiril2 = "";
			}
		});
		
		lblDesc1 = (TextView)findViewById(R.id.lblDesc1);
		lblDesc2 = (TextView)findViewById(R.id.lblDesc2);
		editResidentNo = (EditText)findViewById(R.id.editResidentNo);
		btnConfirm = (TextView)findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Example: if each spinner item is one character, the typed part must be exactly 8
				// characters to reach the required length of 10; any other total shows the
				// wrong-number dialog and sends nothing.
				String rNo = kiril1 + kiril2 + editResidentNo.getText();
				if(rNo == null || rNo.length() != 10) {
					showErrorMessage(ERROR_WRONG_RESIDENTNO);
				}
				else {					
					clickBtnConfirm(rNo);
				}
			}
			
		});
	 
		editClubName = (EditText)findViewById(R.id.editClubName);
		btnCreate = (TextView)findViewById(R.id.btnCreate);
		btnCreate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String name = editClubName.getText().toString();
				// An empty club name is rejected locally and never reaches the server.
				if(name == null || name.length() == 0) {
					showErrorMessage(ERROR_WRONG_CLUBNAME);
				}
				else {
					clickBtnCreate(name);
				}
			}
			
		});

		// Applies the enabled and visible state for the current value of myStudentInfo.isStudent.
		resetUI();
	}
	
	/**
	 * Sends the s_event_creategroup command with the given name and, on success, hands off to the
	 * group profile.
	 */
	public void clickBtnCreate(final String clubName) {
		
		MessageView.stopUpDownProgressThread();
		
		new AsyncTask<Void, EventMemberItem, Map<String,String>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// The progress dialog is shown only while the activity is alive, so it is never
				// attached to a closing window.
				if (!isFinishing() && mProgressDlg != null) {
					mProgressDlg.setMessage("");
					mProgressDlg.show();
				}
			}

			@Override
			protected Map<String,String> doInBackground(Void... params) {
				Map<String,String> outParams = null;
				
				// With no connection or no server login, doInBackground returns null and
				// onPostExecute treats this as a failed creation.
				IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				if(conn!=null && ImApp.getInstance().isServerLogined()) {
					
					Map<String,String> inParams = new HashMap<String,String>();
					inParams.put("class", "event");
					inParams.put("cmd","s_event_creategroup");
					inParams.put("name", clubName);
				
					DownloadData downdata = DownloadData.getInstance(conn, (Context)StudentEventCreateGroupActivity.this);
					
					try {
						// The key/value map is flattened to a string array for DownloadData and
						// the reply converted back; an exception leaves outParams null.
						String result[] =  downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
						outParams =  GlobalFunc.stringArrayToMap(result);						
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else{
					GlobalFunc.showToast(getApplicationContext(), R.string.network_error, false);
					return null;
				}
				
				return outParams;
			}

			@Override
			protected void onPostExecute(Map<String,String> result) {
				super.onPostExecute(result);
				
				if (!isFinishing() && mProgressDlg != null) {
					mProgressDlg.hide();
				}
				
				String error = null;
				String groupID = "";
				
				// Success needs an "error" key equal to "" plus a non-empty "groupid". Example:
				// {error="", groupid="12"} opens the profile, while {error="busy"} leaves groupID
				// as "" and shows ERROR_CANT_CREATE_GROUP.
				if(result!=null && (error = result.get("error")) != null && error.equals("")) {
					groupID = result.get("groupid");
				}
				
				if(groupID != null && groupID.length() != 0) {
					
					// Refreshes the home screen, if one is registered, so it reflects the new
					// group.
					StudentEventHomeActivity hActivity = (StudentEventHomeActivity)ImApp.getInstance().getSEventHomeActivity();
					if(hActivity != null) {
						hActivity.resetUI();
					}
					
					// Finishing first takes this form off the back stack, so leaving the profile
					// does not return here.
					finish();
					showStudentEventGroupProfileActivity(groupID);
				}
				else {
					showErrorMessage(ERROR_CANT_CREATE_GROUP);
				}
			}
		}.execute();
	}
	
	/**
	 * Sends the joined value as residentno in an s_event_studentflag query and updates
	 * myStudentInfo from the reply.
	 */
	public void clickBtnConfirm(final String rNo) {
		
		MessageView.stopUpDownProgressThread();
		
		new AsyncTask<Void, EventMemberItem, Map<String,String>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (!isFinishing() && mProgressDlg != null) {
					mProgressDlg.setMessage("");
					mProgressDlg.show();
				}
			}

			@Override
			protected Map<String,String> doInBackground(Void... params) {
				Map<String,String> outParams = null;
				
				IImConnection conn = ImApp.getInstance().getConnection(mProviderId);
				if(conn!=null && ImApp.getInstance().isServerLogined()) {
					
					Map<String,String> inParams = new HashMap<String,String>();
					inParams.put("class", "event");
					inParams.put("cmd","s_event_studentflag");
					inParams.put("phone", "");
					inParams.put("residentno", rNo);
					
					DownloadData downdata = DownloadData.getInstance(conn, (Context)StudentEventCreateGroupActivity.this);
					
					try {
						// Uses getQueryResult, while group creation uses setQueryForResult.
						String result[] =  downdata.getQueryResult(GlobalFunc.mapToStringArray(inParams));
						outParams = GlobalFunc.stringArrayToMap(result);
						
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else{
					GlobalFunc.showToast(getApplicationContext(), R.string.network_error, false);
					return null;
				}
				
				return outParams;
			}

			@Override
			protected void onPostExecute(Map<String,String> result) {
				super.onPostExecute(result);
				String error = null;
				
				// The flags are only ever set to true here, so a true value from an earlier reply
				// stays in effect after later ones.
				if(result!=null && (error = result.get("error")) != null && error.equals("")) {
					if(result.get("isstudent").equals("Yes")) {
						myStudentInfo.isStudent = true;
					} else if(result.get("isstudent").equals("3_times")) {
						myStudentInfo.is3Times = true;
					}
				}
				
				// A null reply or a non-empty error leaves the flags unchanged, so the outcome
				// depends on their current values.
				if(myStudentInfo.isStudent == false) {
					if(myStudentInfo.is3Times == false)
						showErrorMessage(ERROR_FAILED_REGISTER);
					else
						showErrorMessage(ERROR_FAILED_REGISTER_3TIMES);
				}
				else {
					showErrorMessage(OK_SUCCESS_REGISTER);
				}
				// After a successful confirmation this switches the form to the club-creation
				// step.
				resetUI();
				
				if (!isFinishing() && mProgressDlg != null) {
					mProgressDlg.hide();
				}
			}
		}.execute();
	}
	
	/**
	 * Builds a new untitled dialog with a transparent background for each call; despite the name
	 * it also shows the success messages.
	 */
	private void showErrorMessage(int res) {
		final Dialog dlg = new Dialog(context);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.msgdialog);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
		// Default title, kept only when res matches none of the branches below.
		title.setText(R.string.vericode);
		TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
		
		if(res == ERROR_WRONG_RESIDENTNO) {
			title.setText(R.string.title_wrong_residentno);
			content.setText(R.string.msg_wrong_residentno);
		}
		else if(res == ERROR_WRONG_CLUBNAME) {
			title.setText(R.string.title_invalidclubname);
			content.setText(R.string.msg_invalidclubname);
		}
		else if(res == ERROR_CANT_CREATE_GROUP) {
			title.setText(R.string.title_invalidcreategroup);
			content.setText(R.string.msg_invalidcreategroup);
		}
		else if(res == OK_SUCCESS_CREATE_GROUP) {
			title.setText(R.string.title_successcreategroup);
			content.setText(R.string.msg_successcreategroup);
		}
		else if(res == ERROR_FAILED_REGISTER) {
			title.setText(R.string.title_failed_register);
			content.setText(R.string.msg_failed_register);
		}
		else if(res == ERROR_FAILED_REGISTER_3TIMES)
		{
			// Shares the register-failure title but uses the overflow message text.
			title.setText(R.string.title_failed_register);
			content.setText(R.string.msg_content_user_overflowed);
		}
		else if(res == OK_SUCCESS_REGISTER) {
			title.setText(R.string.title_successed_register);
			content.setText(R.string.msg_successed_register);
		}
		
		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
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

		// The dialog can be closed only with its OK button.
		dlg.setCanceledOnTouchOutside(false);
		// Showing can throw if the activity window is no longer valid, so failures are logged
		// rather than allowed to crash.
		try {
			dlg.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	public void resetUI() {
		// isEnable is true while eligibility is unconfirmed; the confirm controls follow it and
		// the club controls take the opposite, so only one step can be used at a time.
		boolean isEnable = false;
		if(myStudentInfo.isStudent == false) {
			isEnable = true;
		}
		
		txtKiril1.setEnabled(isEnable);
		txtKiril2.setEnabled(isEnable);
		spKiril1.setEnabled(isEnable);
		spKiril2.setEnabled(isEnable);
		editResidentNo.setEnabled(isEnable);
		btnConfirm.setEnabled(isEnable);
		 
		editClubName.setEnabled(!isEnable);
		btnCreate.setEnabled(!isEnable);
		
		
		 // Once confirmed, the confirm layout and both description labels are hidden and the
		 // create button gets the active background.
		 if(myStudentInfo.isStudent) {
			lytConfirm.setVisibility(View.GONE);
				
			lblDesc1.setVisibility(View.GONE);
			lblDesc2.setVisibility(View.GONE);
				
			// setBackgroundColor receives the colour that the resource id resolves to.
			btnConfirm.setBackgroundColor(getResources().getColor(R.color.gray_color));
			btnCreate.setBackgroundResource(R.drawable.plus_friend_profile_add_btn);
			
			editClubName.setFocusable(true);
		}
		else {
			lytConfirm.setVisibility(View.VISIBLE);
			
			lblDesc1.setVisibility(View.VISIBLE);
			lblDesc2.setVisibility(View.VISIBLE);
			
			btnConfirm.setBackgroundResource(R.drawable.plus_friend_profile_add_btn);
			btnCreate.setBackgroundColor(getResources().getColor(R.color.gray_color));
			
			spKiril1.setFocusable(true);
		}
	}
	
	/**
	 * Opens the group profile with an intent that carries no extras, or shows a network toast when
	 * the server login is gone.
	 */
	public void showStudentEventGroupProfileActivity(String groupID) {
		if(!mApp.isServerLogined()) { 
			GlobalFunc.showToast(this,R.string.network_error, false);
		}        
		else {
			Intent intent = new Intent(StudentEventCreateGroupActivity.this,StudentEventGroupProfileActivity.class);
			startActivity(intent);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy(){
		// The progress dialog is dismissed before the activity is torn down so its window does not
		// outlive the activity.
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		super.onDestroy();
		
		// Unregisters this activity from NotificationCenter under id 90003.
		NotificationCenter.getInstance().removeObserver(this,90003);
	}
	
	/**
	 * Refreshes the home screen before closing; super.onBackPressed is not called, and finish()
	 * closes the screen instead.
	 */
	@Override
	public void onBackPressed() {
		StudentEventHomeActivity hActivity = (StudentEventHomeActivity)ImApp.getInstance().getSEventHomeActivity();
		if(hActivity != null) {
			hActivity.resetUI();
		}
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId(); 
		switch (id) {
			// The action-bar home button behaves like back: it refreshes the home screen and
			// closes this activity.
			case android.R.id.home: {
				StudentEventHomeActivity hActivity = (StudentEventHomeActivity)ImApp.getInstance().getSEventHomeActivity();
				if(hActivity != null) {
					hActivity.resetUI();
				}
				finish();
				break;
			}
			default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
