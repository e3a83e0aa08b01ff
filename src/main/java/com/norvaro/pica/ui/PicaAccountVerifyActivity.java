/*
 * Confirms the user's stored email address with a code. onCreate loads the email from the local
 * database, shows it, obtains or creates the IImConnection, and reads the encryption key from
 * mPref. onClick serves three views. Verify encrypts the entered code and sends it with the email
 * as "pica_email_confirm"; an "ok" result marks the email as logged in and returns RESULT_OK. Send
 * asks the server for a new code through "pica_email_send". Change-email returns RESULT_OK with a
 * CHANGE_EMAIL extra, which lets the caller tell it apart from a successful verify.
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

public class PicaAccountVerifyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Loaded once in onCreate and sent unchanged with both the verify and the resend requests.
	 */
	private String mPicaEmail;
	private String mKey;
    
	//Views
    private TextView mEmail, btn_verify;
    private EditText mVericode;
    
    //IImConnection
  	private IImConnection conn;
	
	/**
	 * Activity reference used as the Context of the dialogs built in showMessage.
	 */
	final Context context = this;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picaaccount_verify);
		
		actionbar.setHomeButtonEnabled(true);
    	actionbar.setDisplayHomeAsUpEnabled(true);    	
    	setActionBarTitle(getString(R.string.pica_account));
    	
    	//Fill current user email
    	mPicaEmail = DatabaseUtils.getUserEmail(cr);
 		// A missing email becomes "", so the text view and both requests get a non-null value.
 		if(mPicaEmail == null){
 			mPicaEmail = "";
 		}
 		
    	//Get current connection
    	long mAccountId  = mPref	.getLong("PicaAccountID", 0L);
  		long mProviderId = mPref	.getLong("PicaProviderID", 0L);
      		
    	initConnection(mAccountId,mProviderId);
    	    	
    	mEmail = (TextView) findViewById(R.id.txt_email);
    	mEmail.setText(mPicaEmail);    
    	
    	mVericode = (EditText) findViewById(R.id.txt_vericode);
    	
    	findViewById(R.id.btn_send).setOnClickListener(this);
    	((TextView) findViewById(R.id.txt_changeEmail)).setOnClickListener(this);
    	
    	btn_verify = (TextView) findViewById(R.id.btn_verify);
    	btn_verify.setOnClickListener(this);
    	
    	// Read here and used only when the verify branch builds the EncDecDes instance.
    	mKey = mPref.getString("encryption_key", "");
    	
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
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_verify) {//When verify button is clicked		
			if (!mApp.isServerLogined()) {
				GlobalFunc.showToast(PicaAccountVerifyActivity.this, R.string.network_error, false);
			}else{				
				// Holds the plain code typed by the user until the encryption step replaces it
				// with the encrypted form.
				String enc_password = mVericode.getText().toString();
				// Codes shorter than 6 characters open dialog code 3 and are never sent; for
				// example "12345" is rejected and "123456" goes on.
				if(enc_password.length() < 6){//checking the Verification Code
					try{
						showMessage(3);
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					// If encryption fails, the method logs the error, shows a toast and returns
					// before any request.
					try{// encrypt the verification code
						EncDecDes encDec = new EncDecDes(mKey);
						enc_password = encDec.encrypt(enc_password);
				 	}catch (Exception e) {
						DebugConfig.error(getClass().getName(), "enc dec exception " + e.toString());
						GlobalFunc.showToast(PicaAccountVerifyActivity.this, R.string.alert_operation_failed, false);
						return;
					}
					Map<String, String> inParams = new HashMap<String, String>();        	
	        		inParams.put("class", "picaaccount");
	        		inParams.put("cmd", "pica_email_confirm");
	        		inParams.put("email", mPicaEmail);
	        		inParams.put("password", enc_password);
	            	inParams.put("resource", "yes");
	            	Map<String, String> outParams = null;
					try{
						// If this call throws, the toast is shown and outParams stays null, so no
						// result handling follows.
						outParams = GlobalFunc.stringArrayToMap(conn.getFindFriendManager().setQueryForResult(GlobalFunc.mapToStringArray(inParams)));
					}catch(Exception e){
						e.printStackTrace();
						GlobalFunc.showToast(PicaAccountVerifyActivity.this, R.string.alert_operation_failed, false);
					}
					// A reply that has an "error" key shows nothing. A null or non-"ok" result
					// opens dialog code 2, the code-mismatch message.
					if(outParams != null && !outParams.containsKey("error")){ 
						String result = outParams.get("result");							
						if(result != null && result.equals("ok")){
							// Update user email is logined yes
							DatabaseUtils.insertOrUpdateUserEmailLogined(cr,"yes");
							Intent intent = new Intent(); 
							setResult(RESULT_OK, intent); 
							finish();
						}else{
							try{
								showMessage(2);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				}
			}
		}else if(v.getId() == R.id.btn_send){//When resend button is clicked
			// The resend branch follows the same login check, then sends the stored email and the
			// locale, which defaults to "mn".
			if (!mApp.isServerLogined()) {
				GlobalFunc.showToast(PicaAccountVerifyActivity.this, R.string.network_error, false);
			}else{				
				String lang = mPref.getString("app_locale", "mn");
				Map<String, String> inParams = new HashMap<String, String>();        	
        		inParams.put("class", "picaaccount");
        		inParams.put("cmd", "pica_email_send");
        		inParams.put("email", mPicaEmail);
        		inParams.put("lang", lang);
            	inParams.put("resource", "yes");
            	Map<String, String> outParams = null;
            	try{
					outParams = GlobalFunc.stringArrayToMap(conn.getFindFriendManager().setQueryForResult(GlobalFunc.mapToStringArray(inParams)));
				}catch(Exception e){
					DebugConfig.warn("pica_create", "sending faild");
					DebugConfig.error(getClass().getName(), "PicaAccountCreateActivity.java / Sending failed");
					GlobalFunc.showToast(PicaAccountVerifyActivity.this, R.string.alert_operation_failed, false);
				}
				// Unlike the verify branch, this check does not test for an "error" key. Only a
				// result of "ok" opens dialog code 1, and every other reply stays silent.
				if(outParams != null){
					String result = outParams.get("result");							
					if(result != null && result.equals("ok")){
						try{
							showMessage(1);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		}else if (v.getId() == R.id.txt_changeEmail) {//When change email text is clicked
			// The CHANGE_EMAIL extra is the only difference from the verify result, which sends an
			// empty intent with the same RESULT_OK code.
			Intent intent = new Intent();
        	intent.putExtra("CHANGE_EMAIL",true);
			setResult(RESULT_OK, intent); 
			finish();
		}
		
	}
	/**
	 * Code 1 shows the code-sent texts, code 2 the mismatch texts and code 3 the invalid-code
	 * texts; any other code leaves the layout defaults. The titleless, transparent dialog closes
	 * only through its OK button.
	 */
	private void showMessage(int res) throws Exception 
    {
        final Dialog dlg = new Dialog(context);
				
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.msgdialog);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
		TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
		if(res == 1){
			title.setText(R.string.alert);
			content.setText(R.string.sendEmailCode);
		}else if(res == 2){
			title.setText(R.string.title_novericode);
			content.setText(R.string.noMatchVericode);
		}else if(res == 3){
			title.setText(R.string.invalid_code);
			content.setText(R.string.input_correctCode);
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

}
