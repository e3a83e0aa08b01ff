/*
 * Lets a signed-in user set a new account password. onCreate binds the two password fields, reads
 * the account ID, provider ID and encryption key from mPref, and obtains or creates the
 * IImConnection that later requests use. When the submit button is pressed, onClick first requires
 * a server login, then validates the input with checkPwd and encrypts the password with EncDecDes.
 * It then sends a "pica_account_password" query through the connection's find-friend manager. Only
 * a reply whose result is "ok" stores the password locally through saveData, returns RESULT_OK to
 * the caller and closes the screen.
 */
package com.norvaro.pica.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.EncDecDes;

import java.util.HashMap;
import java.util.Map;

public class PicaAccountPasswordActivity extends BaseActivity implements View.OnClickListener {
	private EditText mPassword,mrePassword;
	/**
	 * Activity reference used as the Context of the error dialogs built in showErrorMessage.
	 */
	final Context context = this;
	/**
	 * Filled in onCreate and read only when onClick builds the EncDecDes instance.
	 */
	private String mKey = null;
	/**
	 * Set from the field on each submit; saveData reads this value, so it must be assigned before
	 * saveData runs.
	 */
	private String mPicaPassword;
	private String mrePicaPassword;
	
	//IImConnection
	private IImConnection conn;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picaaccount_password);
		
		actionbar.setHomeButtonEnabled(true);
    	actionbar.setDisplayHomeAsUpEnabled(true);    	
    	setActionBarTitle(getString(R.string.change_pwd));
    	
    	mPassword = (EditText) findViewById(R.id.txt_pwd);
    	mrePassword = (EditText) findViewById(R.id.txt_repwd);
    	
    	mPassword.requestFocus();
    	
    	// confirm button
    	findViewById(R.id.btn_submit).setOnClickListener(this);
		
		// XMPP account details
		long mAccountId  = mPref	.getLong("PicaAccountID", 0L);
		long mProviderId = mPref	.getLong("PicaProviderID", 0L);
		mKey = mPref				.getString("encryption_key", "");
		
		// Any touch on the root view hides the soft keyboard; returning false leaves the event
		// unconsumed, so normal touch handling continues.
		findViewById(R.id.rootView).setOnTouchListener(new View.OnTouchListener(){
    		@Override
			public boolean onTouch(View v, MotionEvent event) {
    			try{
    				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    		    }catch(Exception e){
    		    	e.printStackTrace();
    		    }
				return false;
			}    		
        });
		
		initConnection(mAccountId,mProviderId);
	}
	
	//create Option Menu
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Reuses the connection already open for this provider and creates one only if none exists; a
     * creation failure is logged and leaves conn null.
     */
    private void initConnection(long accountId, long providerId) {
		conn = ((ImApp)getApplication()).getConnection(providerId);
		if (conn == null) {
			try {
				conn = ((ImApp)getApplication()).createConnection(providerId, accountId);
			} catch (Exception e) {
				DebugConfig.error("GB.ImApp", "error creating connection", e);
			}
		}
	}
    private boolean isEmpty(String inString)
    {
        if ((inString == null) || (inString.length() == 0))
            return true;
        return false;
    }
    /**
     * Counts the characters for which Character.isDigit is true, for example "abc123" gives 3;
     * null or empty input gives 0.
     */
    private int getNumberDigits(String inString)
    {
    	int numDigits = 0;
        if (isEmpty(inString))
            return numDigits;            
        int length = inString.length();
        for (int i=0;i<length;i++) {
            if (Character.isDigit(inString.charAt(i))) {
                numDigits++;
            }
        }
        return numDigits;
    }
    /**
     * Requires at least 6 characters and a mix of digits and non-digits, for example "abcdef" (0
     * digits) and "123456" (all digits) fail while "abc123" passes. The mismatch check runs only
     * when the length is sufficient, and it runs even after the mix check fails, so both dialogs
     * can appear for one submit.
     */
    private boolean checkPwd(String password,String repwd) 
    {
    	boolean ok = true;
    	//checking the password
    	if(password.length() < 6){//checking the password length
    		ok = false;
    		try{
    			showErrorMessage(2);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}else{// checking the password parts
    		int numDigits = getNumberDigits(password);
    		if((numDigits == 0) || (numDigits == password.length())){
    			ok = false;
    			try{
        			showErrorMessage(2);
        		}catch(Exception e){
        			e.printStackTrace();
        		}
    		}
    		
    		if(!password.equals(repwd)){//checking the re-password
    			ok = false;
    			try{
        			showErrorMessage(1);
        		}catch(Exception e){
        			e.printStackTrace();
        		}
    		}
    	}
    	return ok;
    }
    /**
     * Code 1 shows the mismatch text and code 2 the weak-password text; any other code leaves the
     * layout's default text. The dialog has no title and a transparent window background so that
     * only the layout draws. It can be closed only with its OK button, because outside touches are
     * ignored.
     */
    private void showErrorMessage(int res) throws Exception 
    {
        final Dialog dlg = new Dialog(context);
				
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.msgdialog);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
		if(res == 1){
			content.setText(R.string.pwdNotMatch);
		}else if(res == 2){
			content.setText(R.string.pwdWeek);
		}
		Button dlg_btn_ok 	= (Button) 	dlg.findViewById(R.id.btn_ok);       
        dlg_btn_ok.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try{
					dlg.dismiss();
				}catch(Exception e){
					e.printStackTrace();
				}
			}        	
        });
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_submit){//When submit button is clicked
			// Nothing is read or sent while the server is not logged in; only the network-error
			// toast appears.
			if (!mApp.isServerLogined()) {
				GlobalFunc.showToast(PicaAccountPasswordActivity.this, R.string.network_error, false);
			}else{
				mPicaPassword 	 = mPassword.getText().toString();
				mrePicaPassword	 = mrePassword.getText().toString();
				
				if(checkPwd(mPicaPassword, mrePicaPassword)){//checking the password and re-password
					String enc_password; 
					// If encryption fails, the method logs the error, shows a toast and returns
					// before any request is sent.
					try{// encrypt the password
						EncDecDes encDec = new EncDecDes(mKey);
						enc_password = encDec.encrypt(mPicaPassword);
				 	}catch (Exception e) {
						DebugConfig.error(getClass().getName(), "enc dec exception " + e.toString());
						GlobalFunc.showToast(PicaAccountPasswordActivity.this, R.string.alert_operation_failed, false);
						return;
					}
					// The map is flattened with mapToStringArray, and the reply array is turned
					// back into a map. onClick uses the return value directly, so it waits for the
					// reply.
					Map<String, String> inParams = new HashMap<String, String>();
					inParams.put("class", "picaaccount");
					inParams.put("cmd", "pica_account_password");
					inParams.put("password", enc_password);
					inParams.put("resource", "yes");
					Map<String, String> outParams = null;
					try{
						outParams = GlobalFunc.stringArrayToMap(conn.getFindFriendManager().setQueryForResult(GlobalFunc.mapToStringArray(inParams)));					
					}catch(Exception e){
						e.printStackTrace();
						GlobalFunc.showToast(PicaAccountPasswordActivity.this, R.string.alert_operation_failed, false);
						return;
					}
					// A null reply or one that has an "error" key, and any result other than "ok",
					// leave the screen open with no message.
					if(outParams != null && !outParams.containsKey("error")){
						String result = outParams.get("result");
						if(result.equals("ok")){
							saveData();				
							GlobalFunc.showToast(PicaAccountPasswordActivity.this, R.string.pwd_changed, true);
							// An empty intent only carries RESULT_OK back to the caller.
							Intent intent = new Intent(); 
							setResult(RESULT_OK, intent); 
							finish();
						}
					}
				}
			}
		}
	}
	/**
	 * Stores the password as typed, not the encrypted form sent to the server, by passing cr to
	 * DatabaseUtils.
	 */
	private void saveData(){
		DatabaseUtils.insertOrUpdateUserEmailPwd(cr, mPicaPassword);         	 	 
	}
}
