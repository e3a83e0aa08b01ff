/*
 * Deletes the signed-in account on the server and then wipes and restarts the app. The submit
 * button runs deleteAccount, which reads the stored account and provider ids, gets or creates the
 * IM connection, and sends a delete_account command through its find-friend manager. A reply
 * without an "error" key opens a confirmation dialog whose OK button calls resetApp; anything else
 * shows a failure toast. resetApp stops the service, clears the launcher badge, clears app data
 * and the database, and schedules a restart.
 */
package com.norvaro.pica.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.global.GlobalFunc;

import java.util.HashMap;
import java.util.Map;

public class DeleteAccountActivity extends BaseActivity implements View.OnClickListener{
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.deleteaccount);
    	actionbar.setHomeButtonEnabled(true);
    	actionbar.setDisplayHomeAsUpEnabled(true);
    	setActionBarTitle(getString(R.string.delete_account));
    	findViewById(R.id.btn_submit).setOnClickListener(this);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
      	return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
        		finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		int nId = v.getId();
		
		if(nId == R.id.btn_submit){
			deleteAccount();
		}
	}
	
	private void showErrorMessage(){
		if (this == null || isFinishing())
			return;
		
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.msgdialog);
		// A color of 0 is fully transparent, so only the msgdialog layout's own background is
		// visible.
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		
		((TextView) dlg.findViewById(R.id.msgtitle)).setText(R.string.account_deleted);
		((TextView) dlg.findViewById(R.id.msgcontent)).setText(R.string.deletedAccount);
		
		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
		dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissal errors are swallowed so resetApp still runs.
				try{
					dlg.dismiss();
				}catch(Exception e){
					e.printStackTrace();
				}
				resetApp();
			}
		});
		
		// Touching outside does not close the dialog, so the OK button is the normal way to reach
		// resetApp.
		dlg.setCanceledOnTouchOutside(false);

		dlg.show();
	}
	
	private void deleteAccount(){
		// Both ids default to -1; any value below 1 means no account is stored and the method
		// returns without feedback.
		long mAccountId = mPref.getLong("PicaAccountID", -1);
		long mProviderId = mPref.getLong("PicaProviderID", -1);
		if(mAccountId < 1 || mProviderId < 1){
			return;
		}
		// Reuses an open connection for the provider, else creates one; a creation failure is only
		// logged and mConn stays null.
		IImConnection mConn = ((ImApp)getApplication()).getConnection(mProviderId);
		if(mConn == null){
			try {
				mConn = ((ImApp)getApplication()).createConnection(mProviderId,
						mAccountId);
			} catch (Exception ex) {
				DebugConfig.error("GB.ImApp", "error creating connection", ex);
			}
		}
		
		Map<String, String> inParams = new HashMap<String, String>();
        inParams.put("class", "picaaccount");
        inParams.put("cmd", "delete_account");
        
        Map<String, String> outParams = null;
        try{
            // The command map is flattened to a string array for setQueryForResult and the reply
            // converted back. A null mConn or any exception leaves outParams null, which leads to
            // the failure toast.
            outParams = GlobalFunc.stringArrayToMap(mConn.getFindFriendManager().setQueryForResult(GlobalFunc.mapToStringArray(inParams)));
        }catch(Exception e) {
            e.printStackTrace();
        }
		// Success means a reply exists and carries no "error" key; the returned values themselves
		// are not read.
		if(outParams != null && !outParams.containsKey("error")){
			showErrorMessage();
		}else{
			GlobalFunc.showToast(this, R.string.del_failed, true);
		}
	}
	
	private void resetApp(){
		try {
			mApp.stopService();  
			mApp.onTerminate();
        } catch (Exception e) {
        	DebugConfig.debug(this.getClass().getName(), "DeleteActivity.java / resetApp() / Exception : " + e.toString());
        }
		
        // Broadcasts a badge count of 0 for this package, but only when a launcher class name is
        // found.
        Intent intentBadge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intentBadge.putExtra("badge_count", 0);
		intentBadge.putExtra("badge_count_package_name", this.getPackageName());
		String launcherClassName = GlobalFunc.getLauncherClassName(this);
		if(launcherClassName != null){
			intentBadge.putExtra("badge_count_class_name", launcherClassName);
			this.sendBroadcast(intentBadge);
		}
		
		// Data and database are cleared only after the service is stopped and the app terminated,
		// then a restart is scheduled.
		mApp.clearApplicationData();
		mApp.truncateDatabase();
		mApp.restartAppSoon(this); 
	}
}
