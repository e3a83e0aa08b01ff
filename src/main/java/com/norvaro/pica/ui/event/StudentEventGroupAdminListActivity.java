/*
 * Shows the list of student-event groups inviting this user, lets the user prove student status,
 * and then join or delete an invite. loadData fetches the "s_event_invitelist" reply and parses it
 * into StudentEventGroupAdminItem rows in a BaseAdapter. Each row's view can call showRegister,
 * which saves the chosen group in the sel* fields and reveals the lytReg form. The form's confirm
 * button sends a ten-character resident number via clickBtnConfirm; a positive reply opens
 * showRegisterConfirmDlg, whose OK sends "s_event_insertmembers" and moves on to the group profile
 * screen. Every server call runs in an AsyncTask that shows and hides the shared mProgressDlg.
 */
package com.norvaro.pica.ui.event;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.util.datamodel.EventMemberItem;
import com.norvaro.pica.util.datamodel.StudentEventGroupAdminItem;
import com.norvaro.pica.views.CircularImageView;
import com.norvaro.pica.views.MessageView;
import com.norvaro.pica.views.StudentEventGroupView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity keeps the student-check result in myStudentInfo and the user's own group in
 * myGroupInfo for the list rows and the join dialog.
 */
public class StudentEventGroupAdminListActivity extends BaseActivity {
    /**
     * Set to this in onCreate so anonymous listeners and AsyncTasks can reach the activity without
     * a qualified this.
     */
    StudentEventGroupAdminListActivity mActivity;
    ListView lvGroupAdmins;
    /**
     * The single list adapter; loadData clears and refills it, and the receiver reloads it again.
     */
    ListAdapter mAdapter;
    /**
     * One shared progress dialog for every request in this class; each task checks isFinishing and
     * null before showing or hiding it.
     */
    MainProgress mProgressDlg;
    /**
     * Provider id from preferences, -1 when unset; data is loaded in onCreate only when it is
     * positive.
     */
    long mProviderId;


	/**
	 * The receiver is registered for this action too, but onReceive ignores it and reloads only on
	 * the invite action.
	 */
	public static final String BROADCAST_FRIEND_LIST_RELOAD = "com.norvaro.pica.FRIEND_LIST_RELOAD";
	public static final String BROADCAST_HAS_STUDENTEVENT_INVITE = "STUDENTEVENT_INVITE";

    /**
     * Registration form, hidden at start and after a successful check; showRegister makes it
     * visible.
     */
    View lytReg;
    TextView lblDesc1;
    TextView lblDesc2;
    EditText editResidentNo;
    TextView btnConfirm;
	TextView btnOK;
	/**
	 * Current texts of the two spinners, set by their selection listeners and put at the front of
	 * the resident number.
	 */
	String kiril1, kiril2;
    /**
     * These codes only pick the title and text that showErrorMessage puts in its dialog; they are
     * never sent to the server.
     */
    private final int ERROR_WRONG_RESIDENTNO=1;
    private final int ERROR_FAILED_REGISTER=5;
    private final int OK_SUCCESS_REGISTER= 6;  
    private final int ERROR_FAILED_REGISTER_3TIMES=7;
    /**
     * Looked up in onCreate but not read anywhere else in this class; the spinners feed kiril1 and
     * kiril2 instead.
     */
    EditText txtKiril1, txtKiril2;
    Spinner spKiril1, spKiril2;
    
	
    /**
     * Held in a field so onDestroy can unregister the same instance registered in onCreate.
     */
    UpdaterBroadcastReceiver updateBroadcaseReceiver = null;
	/**
	 * Any invite broadcast triggers a full list reload, so a new invite shows up while the screen
	 * is open.
	 */
	public class UpdaterBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			DebugConfig.error("ddd","-------------------SEHome-UpdaterBroadcastReceiver---action="+action);
			
			// Checking action for null first keeps a broadcast with no action from throwing here.
			if(action!=null&&action.equals(BROADCAST_HAS_STUDENTEVENT_INVITE))
					loadData();	
			
				
		}
	}
	
    /**
     * Backs lvGroupAdmins with a plain list of rows; the Context argument is unused.
     */
    private class ListAdapter extends BaseAdapter 
    {
        /**
         * Created once and never reassigned, so the null checks below never fire; addItem does not
         * notify, so callers must call notifyDataSetChanged after adding.
         */
        List<StudentEventGroupAdminItem> mData = new ArrayList<StudentEventGroupAdminItem>();
        public ListAdapter(Context context) {
        }

        /**
         * Appends without refreshing the ListView; loadData adds a whole batch and notifies once
         * at the end.
         */
        public void addItem(StudentEventGroupAdminItem item) {
            mData.add(item);
        }
        
        /**
         * Clears and notifies at once, so the list goes empty before the new rows are parsed in.
         */
        public void removeAll() {
            mData.clear();
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            // Returns 0 for an empty list, so the ListView asks for no views until loadData adds
            // rows.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row, which must be a StudentEventGroupView since only that layout is
         * inflated here; otherwise inflates studentevent_group_view without attaching it to the
         * parent.
         */
        @Override()
        public View getView(int position, View convertView, ViewGroup parent) {
            StudentEventGroupView view = null;

            if (convertView != null) {
                view = (StudentEventGroupView) convertView;
            } else {
                view = (StudentEventGroupView) StudentEventGroupAdminListActivity.this.getLayoutInflater().inflate(
                        R.layout.studentevent_group_view, parent, false);
            }
            // A position past the list end is caught and logged, and the row is then returned
            // unbound rather than crashing the list.
            StudentEventGroupAdminItem item = null;
            try{
            	if(mData != null && mData.size() > 0) {
            		item = mData.get(position);
            	}
            } catch(Exception e) {
            	e.printStackTrace();
            }
            // The row gets the student flag as well, which lets row views behave differently once
            // the resident-number check has passed.
            if(item != null) { 
            	view.bind(item, myStudentInfo.isStudent);           
            }
            return view;
        }
    }

	/**
	 * Gives outside code, such as the row views, the user's group info; that object is built in
	 * onCreate with this activity.
	 */
	public StudentEventMyGroupInfo getMyGroupInfo() {
		return myGroupInfo;
	}
	/**
	 * Its myGroupID decides whether showRegisterConfirmDlg offers to join; an empty or null id
	 * means the user has no group yet.
	 */
	public StudentEventMyGroupInfo myGroupInfo = null;
	/**
	 * Built in onCreate with empty strings; clickBtnConfirm sets isStudent and is3Times on it from
	 * the server reply.
	 */
	StudentEventStudentInfo myStudentInfo=null;
  /**
   * Shows a modal message with one OK button for one of the four result codes; any other code
   * keeps the vericode title and the layout's own content text.
   */
  private void showErrorMessage(final int res) {
  
	  final Dialog dlg = new Dialog(this);
      dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dlg.setContentView(R.layout.msgdialog);
      dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

      TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
      // Default title, replaced below when res matches a known code.
      title.setText(R.string.vericode);
      TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
      // The checks are separate ifs, not else-ifs, but the codes differ, so at most one branch
      // runs.
      if(res==ERROR_WRONG_RESIDENTNO) {
	      title.setText(R.string.title_wrong_residentno);
	      content.setText(R.string.msg_wrong_residentno);
      }
    
      if(res==ERROR_FAILED_REGISTER) {
	      title.setText(R.string.title_failed_register);
	      content.setText(R.string.msg_failed_register);
      }
      if(res==ERROR_FAILED_REGISTER_3TIMES) {
	      title.setText(R.string.title_failed_register);
	      content.setText(R.string.msg_content_user_overflowed);
      }
      // The success code reuses this error dialog so success and failure look alike.
      if(res==OK_SUCCESS_REGISTER) {
      	title.setText(R.string.title_successed_register);
          content.setText(R.string.msg_successed_register);
      }

      // dismiss and show are wrapped in try blocks, so a dialog shown while the window is gone
      // only logs a stack trace.
      Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
      dlg_btn_ok.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
              try {
                  dlg.dismiss();
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
      });

      // Only the OK button can close it, since outside taps are ignored.
      dlg.setCanceledOnTouchOutside(false);
      try {
          dlg.show();
      } catch (Exception e) {
          e.printStackTrace();
      }

  }
	/**
	 * Lets row views reach the registration layout, for example to check or change its visibility.
	 */
	public View getLytReg()
	{
		return lytReg;
	}
    /**
     * Wires the list, the registration form and the broadcast receiver, then loads the invites
     * only if the server session and provider id are valid.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Stops MessageView's progress thread before setting up this screen; every request path
    	// below does the same.
    	MessageView.stopUpDownProgressThread();
        super.onCreate(savedInstanceState);
        mActivity = this;

        // The action bar's home button is handled in onOptionsItemSelected, which resets the home
        // screen and finishes.
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(mActivity.getResources().getString(R.string.student_event_groupadmin_list));
      
        this.setContentView(R.layout.studentevent_group_adminlist_activity);

        this.lvGroupAdmins = (ListView) this.findViewById(R.id.lvGroupAdmins);
         
        // The adapter starts empty; loadData fills it asynchronously.
        mAdapter = new ListAdapter(this);
        lvGroupAdmins.setAdapter(mAdapter);
        
        // Both actions go into one filter so one receiver handles both.
        IntentFilter filter = new IntentFilter(BROADCAST_FRIEND_LIST_RELOAD);
        filter.addAction(BROADCAST_HAS_STUDENTEVENT_INVITE);
        updateBroadcaseReceiver = new UpdaterBroadcastReceiver();
        // The receiver is registered in onCreate and unregistered in onDestroy.
        registerReceiver(updateBroadcaseReceiver, filter);
        // Starts hidden; showRegister shows it for a chosen group, and btnOK or a successful check
        // hides it.
        lytReg = findViewById(R.id.lytReg);
        lytReg.setVisibility(View.GONE);
    	// Both spinners share one adapter built from the kiril_array resource, so they offer the
    	// same choices.
    	txtKiril1= (EditText) findViewById(R.id.txtKiril1);
    	txtKiril2= (EditText) findViewById(R.id.txtKiril2);
    	spKiril1= (Spinner) findViewById(R.id.spKiril1);
    	spKiril2= (Spinner) findViewById(R.id.spKiril2);
    	
    	// Create an ArrayAdapter using the string array and a default spinner layout   	
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.kiril_array, android.R.layout.simple_spinner_item);
    	// The closed spinner uses simple_spinner_item and the open list uses the dropdown layout.
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spKiril1.setAdapter(adapter);
    	spKiril2.setAdapter(adapter);

    	// The ""+ makes kiril1 a plain String; clearing the selection sets it to an empty string,
    	// which shortens the resident number.
    	spKiril1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    		{

    			@Override
    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    				kiril1=""+parent.getItemAtPosition(position).toString();
    			}   
    			            
    			@Override
    			public void onNothingSelected(AdapterView<?> parent) {
    			    kiril1="";
    			}});

    	// Mirrors the first spinner and feeds the second part of the resident number.
    	spKiril2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    		{

    			@Override
    			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    				kiril2=""+parent.getItemAtPosition(position).toString();
    			}   
    			             
    			@Override
    			public void onNothingSelected(AdapterView<?> parent) {
    			    kiril2="";
    			}});
    
    	lblDesc1=(TextView) findViewById(R.id.lblDesc1);
    	lblDesc2=(TextView) findViewById(R.id.lblDesc2);
        editResidentNo=(EditText) findViewById(R.id.editResidentNo);
        btnConfirm=(TextView) findViewById(R.id.btnConfirm);
        // Builds the resident number as spinner1 + spinner2 + typed text and sends it only if it
        // is exactly 10 characters; for example, two one-character choices need eight typed
        // characters, and anything else gives the wrong-number dialog.
        btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String rNo=kiril1+kiril2+editResidentNo.getText();
				// rNo comes from concatenation and cannot be null, so only the length check
				// decides here.
				if(rNo!=null&&rNo.length()==10)
					clickBtnConfirm(rNo);
				else
					showErrorMessage(ERROR_WRONG_RESIDENTNO);
				
			}
		});
        // OK only hides the form and sends nothing.
        btnOK=(TextView) findViewById(R.id.btnOk);
        btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lytReg.setVisibility(View.GONE);
			}
		});
        
        // Built once here and reused by every task; onDestroy dismisses it.
        mProgressDlg = new MainProgress(this);
        mProgressDlg.setMessage("");
        
      
        // Defaults to -1 when the preference is missing, which fails the positive check below and
        // shows the network error toast instead of loading.
        mProviderId = mPref.getLong("PicaProviderID", -1);
		
		// Both info objects must exist before any row is bound, since getView reads
		// myStudentInfo.isStudent.
		myGroupInfo = new StudentEventMyGroupInfo(this);
		myStudentInfo = new StudentEventStudentInfo(this,"","");
		if (ImApp.getInstance().isServerLogined() && (mProviderId > 0)) 
			loadData();	
		
		else
			GlobalFunc.showToast(mActivity, R.string.network_error,false);
		
		// Runs whether or not loading started; removeNotifyCount checks the login state itself.
		removeNotifyCount();
    }
    /**
     * Unregisters first so a late broadcast cannot start loadData during teardown, then dismisses
     * the shared progress dialog.
     */
    @Override
    protected void onDestroy() {
        if (updateBroadcaseReceiver != null) {
            unregisterReceiver(updateBroadcaseReceiver);
            updateBroadcaseReceiver = null;
        }
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
        }
        super.onDestroy();
    }
    /**
     * Marks the latest notice as seen by saving last_notices_id under "notices_id_key" and
     * clearing the "event"/"adminlist" notification count; it does nothing when logged out or when
     * no notice id is above 0.
     */
    public void removeNotifyCount()
	{
		if(mApp.isServerLogined()&&mApp.last_notices_id>0){
			mPref.putLong("notices_id_key", mApp.last_notices_id);
			Imps.Notifications.removeNotificationCount(cr, "event", "adminlist",0);
		}
	}  
    /**
     * Sends the resident number with "s_event_studentflag" and, on a positive answer, goes
     * straight into the join dialog for the group saved by showRegister.
     */
    public void clickBtnConfirm(final String rNo)
    {
    	MessageView.stopUpDownProgressThread();
    	AsyncTask<Void, EventMemberItem, Map<String, String>> task;
        
        // Progress is shown in onPreExecute on the UI thread and hidden in onPostExecute,
        // bracketing the background query.
        task = new AsyncTask<Void, EventMemberItem, Map<String, String>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if((!StudentEventGroupAdminListActivity.this.isFinishing())&&(StudentEventGroupAdminListActivity.this.mProgressDlg!=null)) {
                	mProgressDlg.setMessage("");
                 StudentEventGroupAdminListActivity.this.mProgressDlg.show();
                }
               
            }

            @Override
            protected Map<String, String> doInBackground(Void... params) {
                // Stays null when there is no connection, the session is gone or the query throws;
                // onPostExecute then skips parsing and shows a failure dialog based on the stored
                // flags.
                Map<String, String> outParams = null;
                IImConnection conn = ImApp.getInstance().getConnection(mProviderId);

                // Reads the connection and login state again on the worker thread, since either
                // can change after the click.
                if (conn == null || !ImApp.getInstance().isServerLogined()) {
                	GlobalFunc.showToast(mActivity, R.string.network_error,false);

                } else {
                	// The request is a key/value map flattened by GlobalFunc.mapToStringArray;
                	// "phone" is sent empty and only "residentno" carries the user's input.
                	Map<String, String> inParams = new HashMap<String, String>();
                    inParams.put("class", "event");
                    inParams.put("cmd", "s_event_studentflag");
                    inParams.put("phone", "");
                    inParams.put("residentno", rNo);
                    
                  	// getQuery reads a result, unlike setQueryForResult, which the join and delete
                  	// paths use.
                  	DownloadData downdata = DownloadData.getInstance(conn,mActivity);
                
                    try {
                        // The reply string array is turned back into a map; the keys read below
                        // are "error" and "isstudent".
                        String[] result = downdata.getQueryResult(GlobalFunc.mapToStringArray(inParams));
                        outParams = GlobalFunc.stringArrayToMap(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
                }

                return outParams;
            }

            @Override
            protected void onPostExecute(Map<String, String> result) {
                super.onPostExecute(result);
            
                // An "error" key that is present and empty means success; a missing or non-empty
                // error means failure, and the only failure value told apart is "3_times".
                if (result != null) {
                   	String error  = result.get("error");
                   	// This method only ever sets is3Times and isStudent to true, so a flag set by
                   	// an earlier attempt carries over to the dialogs chosen below.
                   	if(error ==null||!error.equals("") ) {
                   		if(error !=null&& error.equals("3_times") ) {
                   			myStudentInfo.is3Times=true;
                   		}
                   	} else {
                   		
                   		 // Only the exact string "Yes" marks the user a student; any other value
                   		 // leaves the flag as it was.
                   		 String isStudent  = result.get("isstudent");
                   		if(isStudent.equals("Yes")) {
                   			myStudentInfo.isStudent=true;
                   		}
                   	}
                }
                
                // Picks the dialog: failed, failed because of "3_times", or success; success also
                // hides the form and opens the join dialog.
                if (!myStudentInfo.isStudent) {
                	if (!myStudentInfo.is3Times)
		         		showErrorMessage(ERROR_FAILED_REGISTER);
		          	else
		          		showErrorMessage(ERROR_FAILED_REGISTER_3TIMES);		
                } else {
                	// The success dialog and the join dialog are both shown, so the success
                	// message sits beside the join prompt.
                	showErrorMessage(OK_SUCCESS_REGISTER);
                	lytReg.setVisibility(View.GONE);  
                	     	
                	try
                	{
    			     	// Uses the group saved by the last showRegister call; the try block logs
    			     	// any exception from building the dialog.
    			     	showRegisterConfirmDlg(selGroupID,selAdminName,selAdminNickName);
            	 	} 
                	catch (Exception e ) {
            		e.printStackTrace();
            		}	
                }
                // The progress dialog is hidden here only after the result dialogs are queued.
                if((!StudentEventGroupAdminListActivity.this.isFinishing())&&(StudentEventGroupAdminListActivity.this.mProgressDlg!=null))
                	mProgressDlg.hide();
                  
            }
        };

        // Runs with the default AsyncTask executor; nothing cancels it if the activity finishes
        // first.
        task.execute();
    }
  
    /**
     * Home goes back: it resets the event home screen's UI if that activity is still registered in
     * ImApp, then finishes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        switch (id) 
        {
        	// After the finish, the switch still falls through to super, so the base class also
        	// sees the home item.
        	case android.R.id.home: {
				StudentEventHomeActivity hActivity = (StudentEventHomeActivity)ImApp.getInstance().getSEventHomeActivity();
				if(hActivity !=null) {
					hActivity.resetUI();
				}
							
				finish();
				break;
        	}
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Fetches the invite list with "s_event_invitelist" and rebuilds the adapter from the
     * "groupinfo" reply; called from onCreate, the broadcast receiver and after each join or
     * delete attempt.
     */
    public void loadData() {

    	MessageView.stopUpDownProgressThread();
    	AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>> task;
        
        task = new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Hiding before showing resets the dialog if an earlier task left it open.
                if((!StudentEventGroupAdminListActivity.this.isFinishing())&&(StudentEventGroupAdminListActivity.this.mProgressDlg!=null)) {
                	   mProgressDlg.hide();
                    StudentEventGroupAdminListActivity.this.mProgressDlg.show();
                }
               
            }

            @Override
            protected Map<String, String> doInBackground(Void... params) {
                Map<String, String> outParams = null;
                IImConnection conn = ImApp.getInstance().getConnection(mProviderId);

                // With no connection or session, the task returns null at once and onPostExecute
                // leaves the list empty.
                if (conn == null || !ImApp.getInstance().isServerLogined()) {
                    return null;
                } else {
                    // Only "cmd" is sent; unlike the other requests, this one has no "class"
                    // entry.
                    Map<String, String> inParams = new HashMap<String, String>();
                    inParams.put("cmd", "s_event_invitelist");
                     
                    DownloadData downdata = DownloadData.getInstance(conn,StudentEventGroupAdminListActivity.this);
                 
                    try {
                        String[] result = downdata.getQueryResult(GlobalFunc.mapToStringArray(inParams));
                        
                        outParams = GlobalFunc.stringArrayToMap(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return outParams;
            }

            // Would add one row per published item, but doInBackground never calls
            // publishProgress, so all rows come from onPostExecute.
            @Override
            protected void onProgressUpdate(StudentEventGroupAdminItem... values) {
                super.onProgressUpdate(values);
            
                    StudentEventGroupAdminListActivity.this.mAdapter.addItem(values[0]);
             
            }

            // Parses "groupinfo" as entries split by ":::", each with seven "^^^" fields in the
            // order given in the loop comment.
            @Override
            protected void onPostExecute(Map<String, String> result) {
                super.onPostExecute(result);
                if((!StudentEventGroupAdminListActivity.this.isFinishing())&&(StudentEventGroupAdminListActivity.this.mProgressDlg!=null))
                	mProgressDlg.hide();
                // The list is cleared before parsing, so a failed or null reply leaves it empty
                // rather than stale.
                mAdapter.removeAll();
                if (result != null) {
                    String strGroupAdminList = result.get("groupinfo");
                    
                    String[] arrayGroupAdminList = null;
                    // A reply without "groupinfo" gives no array and so no rows.
                    if (strGroupAdminList !=null)
                    	arrayGroupAdminList = strGroupAdminList.split(":::");
                    
                    if(arrayGroupAdminList !=null) {
	                    // each entry: gid^^^groupName^^^adminName^^^adminNickName^^^memberCount^^^answers^^^groupPoint
	                    for(int i=0; i< arrayGroupAdminList.length; i++)
	                    {
	                        // The caret is escaped because split takes a regex; String.split also
	                        // drops trailing empty strings, so an entry whose groupPoint field is
	                        // empty yields six parts and is skipped below.
	                        String[] arrayGroupAdminInfo = arrayGroupAdminList[i].split("\\^\\^\\^");
	                        
	                        // Any entry without exactly seven fields is dropped whole; for
	                        // example, "g1^^^Alpha^^^adm^^^Nick^^^5^^^a^^^30" passes, but one with
	                        // an extra field does not.
	                        if(arrayGroupAdminInfo == null || arrayGroupAdminInfo.length != 7) {
	                        	
	                            continue;
	                        }
	                        
	                        // Fields 0 to 3 are copied as strings; the nickname is then replaced
	                        // when it is unusable.
	                        StudentEventGroupAdminItem item = new StudentEventGroupAdminItem();
	                        item.gid = arrayGroupAdminInfo[0];
	                        item.groupName = arrayGroupAdminInfo[1];
	                        item.adminName = arrayGroupAdminInfo[2];
	                        item.adminNickName = arrayGroupAdminInfo[3];
	                        
	                        // An empty nickname or the literal text "null" shows the localized
	                        // unknown string instead.
	                        if(arrayGroupAdminInfo[3].equals("") || arrayGroupAdminInfo[3].equals("null")) {                		
	                            item.adminNickName = mActivity.getResources().getString(R.string.str_unknown);
	                		}
	                        
	                        // A memberCount below 20 marks the group open to register and 20 or
	                        // more marks it full; for example, 5 gives str_maybe_register and 20
	                        // gives str_is_full.
	                        try {
		                        // If the count is not an integer, the error is logged, comment
		                        // stays unset and memberCount keeps the item's default.
		                        item.memberCount = Integer.valueOf(arrayGroupAdminInfo[4]);
		                        if(item.memberCount<20)
		                        	item.comment=mActivity.getResources().getString(R.string.str_maybe_register);
		                        else
		                        	item.comment=mActivity.getResources().getString(R.string.str_is_full);
	                        } catch(Exception e) {
	                        	DebugConfig.error("StudentEventGroupAdminItem", "loadData/memberCount", e);
	                        }
	                        // answers is kept as raw text; it is not parsed here.
	                        item.answers = arrayGroupAdminInfo[5];
	                        
	                        // A groupPoint that is not an integer is logged and skipped without
	                        // dropping the row.
	                        try {
	                        	 item.groupPoint = Integer.valueOf(arrayGroupAdminInfo[6]);
	                        } catch(Exception e) {
	                        	DebugConfig.error("StudentEventGroupAdminItem", "loadData/groupPoint", e);
	                        }
	   
	                        // Added without notify; the single notifyDataSetChanged below redraws
	                        // once for all rows.
	                        mAdapter.addItem(item);
	                    }
                    }
                                
                }
                
                // Runs whether or not the reply was null, so the cleared list is always redrawn.
                mAdapter.notifyDataSetChanged();                               
            }
        };

        task.execute();	    	 
	}
	    
    /**
     * Asks to delete the invite for groupID and, on OK, sends "s_event_deletegroupinvite";
     * adminName is not used, and adminNickName only fills the title.
     */
    public void showDeleteDlg(final String groupID,final String adminName,final String adminNickName) throws Exception
	{
    	final Dialog dlg = new Dialog(mActivity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.confirm_dialog);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
      
        // The confirm title is formatted with the admin's nickname as its argument.
        title.setText(mActivity.getString(R.string.title_confirm_delete_studnetgroupinvite,adminNickName));
        
        // The profile image only gets a 5-unit white border; no image is set here.
        CircularImageView profileImg = (CircularImageView) dlg.findViewById(R.id.profileImg);
        profileImg.setBorderWidth(5);
        profileImg.setBorderColor(getResources().getColor(R.color.white));
        
        TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
        
        // The confirm text is loaded once and kept final for the dialog.
        final String confirm_str = mActivity.getString(R.string.msg_confirm_delete_studnetgroupinvite);
      
        content.setText(confirm_str);

        Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
        Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
        dlg_btn_cancel.setVisibility(View.VISIBLE);

        // Cancel closes the dialog and sends nothing.
        dlg_btn_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    dlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The OK handler checks the session, starts the delete task and then closes the dialog, so
        // the result arrives later as a toast and a list reload.
        dlg_btn_ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	MessageView.stopUpDownProgressThread();
                // When logged out, OK closes the dialog with a network toast and sends no request.
                if (!((ImApp) mActivity.getApplication()).isServerLogined()) {
                  GlobalFunc.showToast(mActivity, R.string.network_error,false);
                    try {
                        dlg.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }             
                
                // A missing connection shows a service error and returns before the dialog is
                // dismissed, so the dialog stays open.
                try {
                    ImApp mApp = (ImApp) mActivity.getApplication();
                    IImConnection conn = mApp.getConnection(mProviderId);
                    
                    if (conn == null) {
                    		GlobalFunc.showToast(mActivity, R.string.service_error,false);
                        return;
                    }
                    
                    // This task's onPostExecute reloads the list whatever the result.
                    AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>> task;
                    
                    task = new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>()
                    {

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();

                            if((!mActivity.isFinishing())&&(mProgressDlg!=null)) {
                            	mProgressDlg.setMessage("");
                                mProgressDlg.show();
                            }
                           
                        }

                        @Override
                        protected Map<String, String> doInBackground(Void... params) {
                            Map<String, String> outParams = null;
                            // The connection is looked up again on the worker thread, so a
                            // connection dropped after the click still leads to the null result
                            // path.
                            IImConnection conn = ImApp.getInstance().getConnection(mProviderId);

                            if (conn == null || !ImApp.getInstance().isServerLogined()) {
                             	GlobalFunc.showToast(mActivity, R.string.network_error,false);

                                return null;
                            } else {
                                // The delete request sends only the group id under
                                // "class"="event".
                                Map<String, String> inParams = new HashMap<String, String>();
                                inParams.put("class", "event");
                                inParams.put("cmd", "s_event_deletegroupinvite");
                                inParams.put("groupid", groupID);
                                
                                DownloadData downdata = DownloadData.getInstance(conn,mActivity);
                                
                                try {
                                    // setQueryForResult is used here, as for the join request,
                                    // rather than getQueryResult.
                                    String[] result = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
                                    
                                    outParams = GlobalFunc.stringArrayToMap(result);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            return outParams;
                        }

                       

                        @Override
                        protected void onPostExecute(Map<String, String> result) {
                            super.onPostExecute(result);
                            if((!mActivity.isFinishing())&&(mProgressDlg!=null))
                            	mProgressDlg.hide();
                      
                            // Same convention as the student check: only an empty "error" value
                            // counts as success.
                            if (result != null) {
                            	
                            	String error  = result.get("error");
                            	// A missing or non-empty error gives the delete-failed toast; the
                            	// list is reloaded in both cases.
                            	if(error ==null ||!error.equals("") ) {
                            		GlobalFunc.showToast(mActivity, R.string.del_failed,false);
                            	} else {
                            		GlobalFunc.showToast(mActivity, R.string.msg_success_delete_groupinvite,false);
                            	}
                            	
                            	// Reloading rebuilds the list, so a deleted invite drops out of
                            	// the list.
                            	mActivity.loadData();
                            } else {
                            	// A null result, from no connection or a failed query, is reported
                            	// as a failed delete.
                            	GlobalFunc.showToast(mActivity, R.string.del_failed,false);
                            	mActivity.loadData();
                            }
                            
                        }
                    };

                    task.execute();
                   
                } catch (Exception e) {
                    DebugConfig.error("StudentEventGroupView", "invite", e);
                }
                
                try {
                    dlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Outside taps are ignored, so only Cancel or OK closes the dialog.
        dlg.setCanceledOnTouchOutside(false);
        
        dlg.show();
    }
    /**
     * Offers to join groupID as a new member; when the user already has a group (non-empty
     * myGroupID), it shows nothing and returns.
     */
    public void showRegisterConfirmDlg(final String groupID,final String adminName,final String adminNickName) throws Exception
	{
    	// The same empty-group check runs again on OK, since myGroupID may change while the dialog
    	// is open.
    	if (myGroupInfo.myGroupID == null ||
    			myGroupInfo.myGroupID.equals(""))	{
    		final Dialog dlg = new Dialog(mActivity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.confirm_dialog);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
      
        title.setText(mActivity.getString(R.string.title_confirm_register_studnetgroup,adminNickName));
        
        CircularImageView profileImg = (CircularImageView) dlg.findViewById(R.id.profileImg);
        profileImg.setBorderWidth(5);
        profileImg.setBorderColor(getResources().getColor(R.color.white));
        
        TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
        
        final String confirm_str = mActivity.getString(R.string.msg_confirm_register_studnetgroup);
      
        content.setText(confirm_str);

        Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
        Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
        dlg_btn_cancel.setVisibility(View.VISIBLE);

        dlg_btn_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    dlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dlg_btn_ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	MessageView.stopUpDownProgressThread();
                if (!((ImApp) mActivity.getApplication()).isServerLogined()) {
                  	GlobalFunc.showToast(mActivity, R.string.network_error,false);

                    try {
                        dlg.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } 
                // If the user got a group meanwhile, OK just closes the dialog without a request.
                if(myGroupInfo.myGroupID == null || myGroupInfo.myGroupID.equals(""))
                {
                	try {
                        ImApp mApp = (ImApp) mActivity.getApplication();
                        IImConnection conn = mApp.getConnection(mProviderId);
                        
                        if (conn == null) {
                        	GlobalFunc.showToast(mActivity, R.string.service_error,false);
                            return;
                        }
                        
                        // On success this task leaves the screen; on any failure it reloads the
                        // list so counts and full states refresh.
                        AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>> task;
                        
                        task = new AsyncTask<Void, StudentEventGroupAdminItem, Map<String, String>>()
                        {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                if((!mActivity.isFinishing())&&(mProgressDlg!=null)) {
                                	mProgressDlg.setMessage("");
                                    mProgressDlg.show();
                                }
                               
                            }

                            @Override
                            protected Map<String, String> doInBackground(Void... params) {
                                Map<String, String> outParams = null;
                                // As with the other tasks, a connection or session lost before the
                                // query gives null, and onPostExecute then does nothing beyond
                                // hiding progress.
                                IImConnection conn = ImApp.getInstance().getConnection(mProviderId);

                                if (conn == null || !ImApp.getInstance().isServerLogined()) {
                                 	GlobalFunc.showToast(mActivity, R.string.network_error,false);

                                    return null;
                                } else {
                                    // The join request sends the chosen group id with
                                    // "s_event_insertmembers".
                                    Map<String, String> inParams = new HashMap<String, String>();
                                    inParams.put("class", "event");
                                    inParams.put("cmd", "s_event_insertmembers");
                                    inParams.put("groupid", groupID);
                                    
                                    DownloadData downdata = DownloadData.getInstance(conn,mActivity);
                                    
                                    try {
                                        String[] result = downdata.setQueryForResult(GlobalFunc.mapToStringArray(inParams));
                                        
                                        outParams = GlobalFunc.stringArrayToMap(result);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                return outParams;
                            }

                           

                            @Override
                            protected void onPostExecute(Map<String, String> result) {
                                super.onPostExecute(result);
                                
                                if((!mActivity.isFinishing())&&(mProgressDlg!=null))
                                	mProgressDlg.hide();
                                // A null result shows nothing and keeps the screen as it is.
                                if (result != null) {

                                	String error  = result.get("error");
                                	// Any non-empty or missing error counts as failure; only
                                	// "fulled" gets its own message, and every other failure shows
                                	// the network error text.
                                	if(error ==null ||!error.equals("") ) {
                                		// A full group gets its own toast and a reload, so the row
                                		// can show the full comment.
                                		if(error !=null&& error.equals("fulled") ) {
                                			
                                		GlobalFunc.showToast(mActivity, R.string.str_group_was_fulled,false);
                                			mActivity.loadData();
                                		} else {
                                			GlobalFunc.showToast(mActivity, R.string.network_error,false);
                                			mActivity.loadData();
                                		}
                                	} else {
                                		
                                		
                                		// On success the home screen's UI is reset so it reflects
                                		// the new group when the user returns to it.
                                		StudentEventHomeActivity hActivity = (StudentEventHomeActivity)ImApp.getInstance().getSEventHomeActivity();
                            			if(hActivity !=null) {
                            				hActivity.resetUI();
                            			}
                            	     	// finish is called before the next start, so this list is
                            	     	// not left on the back stack; mActivity is still used for
                            	     	// the start.
                            	     	mActivity.finish();
                                		
                            			// Opens the group profile screen; the groupID argument is
                            			// not put in the intent.
                            			showStudentEventGroupProfileActivity(groupID);
                                	}
                                }
                                
                            }
                        };

                        task.execute();
                       
                    } catch (Exception e) {
                        DebugConfig.error("StudentEventGroupView", "invite", e);
                    }
                } 
                
                // Runs for every path that reaches here, after the task starts or is skipped; the
                // early service-error return above does not reach it.
                try {
                    dlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Shown only inside the empty-group branch, so with a group no dialog appears at all.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    	}
	}
	/**
	 * The group chosen by the last showRegister call; the student-check success path reads these
	 * to open the join dialog.
	 */
	String selGroupID, selAdminName, selAdminNickName;
	/**
	 * Remembers which group's row asked to register and reveals the resident-number form; the
	 * form's confirm button later uses these values.
	 */
	public void showRegister(String groupID, String adminName, String adminNickName) 
	{
		 selGroupID = groupID;
		 selAdminName = adminName;
		 selAdminNickName = adminNickName;
		 lytReg.setVisibility(View.VISIBLE);
	}
	
	/**
	 * When logged in, starts the group profile activity with an intent that has no extras;
	 * otherwise only a network error toast appears.
	 */
	public void showStudentEventGroupProfileActivity(String groupID) {
        
        
        // mApp comes from BaseActivity; its login state is checked again here because this can run
        // after an async reply.
        if (!mApp.isServerLogined()) {
            // server is NOT logged in
            GlobalFunc.showToast(mActivity, R.string.network_error, false);
          
  
        } else {
                
                // No flags are set on the intent, so the new screen opens on top of the current
                // task.
                Intent intent = new Intent(mActivity, StudentEventGroupProfileActivity.class);
                
                mActivity.startActivity(intent);
               
            
            
        }
    }

}
