/*
 * Requests a password reset for an email address. onCreate obtains or creates the IImConnection
 * from the IDs stored in mPref, pre-fills the email field from the "EMAIL" extra, and wires the
 * verify button and the touch listener that hides the keyboard. On verify, onClick checks the
 * server login and validates the email pattern. It then sends a "pica_password_forgot" query with
 * the email and the app locale through the connection. A result of "ok" shows a toast and closes
 * the screen; other results mark the label red and open an error dialog.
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
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.global.GlobalFunc;

import java.util.HashMap;
import java.util.Map;

public class PicaAccountPasswordForgotActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Starts as the caller's extra and is overwritten with the field's current text on each verify
	 * press before being sent.
	 */
	private String mPicaEmail;
	
	//Views
    private TextView mLbl_email, btn_verify;
    private EditText mEmail;
	
    //IImConnection
  	private IImConnection conn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picaaccount_pwdforgot);
		
		actionbar.setHomeButtonEnabled(true);
    	actionbar.setDisplayHomeAsUpEnabled(true);    	
    	setActionBarTitle(getString(R.string.forgot_pwd));
    	
    	//Get current connection
    	long mAccountId  = mPref	.getLong("PicaAccountID", 0L);
  		long mProviderId = mPref	.getLong("PicaProviderID", 0L);
      		
    	initConnection(mAccountId,mProviderId);
    	    	
    	mLbl_email = (TextView) findViewById(R.id.lbl_email);
    	mEmail = (EditText) findViewById(R.id.txt_email);  
			
    	/* Receive the email passed by the caller */
		Intent in = getIntent();
		// The caller must start this activity with extras; without any, getExtras() returns null
		// and this line throws.
		mPicaEmail = in.getExtras().getString("EMAIL");
		mEmail.setText(mPicaEmail);
    	
    	btn_verify = (TextView) findViewById(R.id.btn_verify);
    	btn_verify.setOnClickListener(this);
    	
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
	
	//Initializing im connection
  	private void initConnection(long accountId, long providerId) {
  		// Same lookup-then-create order as the other account screens, but through mApp; on failure
  		// conn stays null.
  		conn = mApp.getConnection(providerId); 
  		
  		if (conn == null) {
  			try {
  				conn = mApp.createConnection(providerId, accountId);
  			} catch (Exception e) {
  				DebugConfig.error("GB.ImApp", "error creating connection", e);
  			}
  		}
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
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_verify) {
			if (!mApp.isServerLogined()) {
				GlobalFunc.showToast(PicaAccountPasswordForgotActivity.this, R.string.network_error, false);
			}else{				
				// Falls back to "mn" when no locale is stored, and the value is sent as the "lang"
				// parameter.
				String lang = mPref.getString("app_locale", "mn");
				mPicaEmail = mEmail.getText().toString();
			
				// An address that fails the pattern check turns the label into a red error
				// message, and no request is sent.
				if(!GlobalFunc.isValidEmail(mEmail.getText())){ //validate for email pattern
					mLbl_email.setText(R.string.invalid_email_content);
					mLbl_email.setTextColor(getResources().getColor(R.color.red));
				}else{
					Map<String, String> inParams = new HashMap<String, String>();        	
	        		inParams.put("class", "picaaccount");
	        		inParams.put("cmd", "pica_password_forgot");
	        		inParams.put("email", mPicaEmail);
	        		inParams.put("lang", lang);
	            	inParams.put("resource", "yes");
	            	Map<String, String> outParams = null;
					// When the query throws, a network-error toast appears and outParams stays
					// null, so the block below is skipped.
					try{
						outParams = GlobalFunc.stringArrayToMap(conn.getFindFriendManager().setQueryForResult(GlobalFunc.mapToStringArray(inParams)));
					}catch(Exception e){
						e.printStackTrace();
						GlobalFunc.showToast(PicaAccountPasswordForgotActivity.this, R.string.network_error, false);
					}
					// A reply that has an "error" key shows nothing further; only replies without
					// one reach the result check.
					if(outParams != null && !outParams.containsKey("error")){ 
						String result = outParams.get("result");							
						if(result.equals("ok")){
							GlobalFunc.showToast(PicaAccountPasswordForgotActivity.this, R.string.sent_pwd, false);
							finish();
						}else{
							// Any result other than "ok" turns the label red and opens dialog code
							// 2, the not-an-email message.
							mLbl_email.setTextColor(getResources().getColor(R.color.red));
							try{
								showErrorMessage(2);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Builds a titleless dialog with a transparent background and the "sorry" title text. Code 3
	 * shows the too-many-times text and code 2 the not-an-email text; this class only passes 2.
	 * Outside touches do not close it, only the OK button does.
	 */
	private void showErrorMessage(int res) throws Exception 
    {
        final Dialog dlg = new Dialog(this);
				
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.msgdialog);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView msgtitle 	= (TextView) dlg.findViewById(R.id.msgtitle);
        msgtitle.setText(R.string.sorry);
		TextView content 	= (TextView) dlg.findViewById(R.id.msgcontent);
		if(res == 3){
			content.setText(R.string.more_times);
		}else if(res == 2){
			content.setText(R.string.not_email);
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
