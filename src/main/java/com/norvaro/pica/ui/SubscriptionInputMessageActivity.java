/*
 * Shows a screen where the user edits a greeting and sends a friend subscription request to the
 * contact held in the static contact field. A caller must set contact and mProviderId before
 * starting it. onCreate finishes at once when contact is null, and onDestroy clears both fields.
 * On the next button, doRequest first reads the contact's subscription state from the contacts
 * provider into contact.sub_type. It then either shows a dialog naming that state or passes the
 * greeting to the connection's contact list manager; the screen closes right after, or once the
 * dialog is dismissed.
 */
package com.norvaro.pica.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IContactListManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.Contact;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalFunc;

public class SubscriptionInputMessageActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set by the caller before launch and read by onCreate and doRequest; being static, it is
	 * shared by every instance and reset to null in onDestroy.
	 */
	public static Contact contact=null;
	/**
	 * Provider whose connection carries the request; doRequest does nothing unless it is at least
	 * 1, and onDestroy resets it to 0.
	 */
	public static long mProviderId=0;
	EditText editName;
	private  Button  mBtnNext;
	/**
	 * Shows the current length against a fixed limit of 60 characters.
	 */
	TextView txt_len;
	private boolean mErrorShown = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription_input_message);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		mBtnNext = (Button) findViewById(R.id.btn_next);
	    mBtnNext.setOnClickListener(this);
	    
	    txt_len=(TextView)findViewById(R.id.txt_len);
		editName=(EditText)findViewById(R.id.editName);
		editName.addTextChangedListener(new TextWatcher() {
			 
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
 
			}
			 
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			 
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including the setText in onCreate, so the counter and
				// button follow the text: 12 characters shows "12/60" and enables next, while an
				// empty field disables it.
				int len=s.length();
				String str=Integer.toString(len)+"/60";
				txt_len.setText(str);
				
				if(len>0)
					mBtnNext.setEnabled(true);
			    else
				    mBtnNext.setEnabled(false);
			}
			 
		});
		
		
		// Without a contact there is nothing to greet, so the screen closes; the watcher is
		// already attached but no default text is set.
		if(contact==null)
			finish();
		else
		{
			// Fills the default greeting with the contact's name and puts the cursor at the end so
			// typing appends to it.
			editName.setText(getResources().getString(R.string.greeting_default_msg, contact.getName()));
			editName.setSelection(editName.getText().length());
			actionbar.setHomeButtonEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
			setActionBarTitle(getString(R.string.title_greeting));
			
			
			//capture touch to hide the soft keyboard
			findViewById(R.id.rootView).setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// Touches on the root view hide the keyboard; returning false lets the touch
					// go on to other handlers.
					try {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
				
			});
		}
		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		
		return super.onCreateOptionsMenu(menu);

		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	   int id = item.getItemId();
	   switch(id)
	   {
	      case android.R.id.home:
	     
	    	 // Up navigation closes the screen; the item is still passed to the base class.
	    	 finish();
	    
	    	 break;
	      default:
	         break;
	   }
	  
	  return super.onOptionsItemSelected(item);
   }
	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		 
		 case R.id.btn_next:
		 {
			 // The screen closes after doRequest whether the request was sent or failed; when the
			 // dialog is shown, it closes once the dialog is dismissed.
			 doRequest();
			 if (!mErrorShown)
				finish();
		 }
		 break;
		 }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
		// Clears the shared launch fields so a later launch cannot reuse a stale contact.
		contact = null;
		mProviderId = 0;
	}
	
	private void doRequest()
	{
		// The subscription state is refreshed first because it decides whether a request is sent;
		// a null connection ends the method with no message.
		if(contact!=null&&mProviderId>=1)
		{
			//check contact status by address before request subscription
			checkContactType(contact.getAddress().getAddress(),contact);
			
			String greeting=editName.getText().toString();
			
			ImApp mApp = (ImApp)getApplication();
			IImConnection conn = mApp.getConnection(mProviderId);								

			if (conn != null)
			{
				//the contact status was set by checkContactType
				if(contact.sub_type!=0)
				{
					 
					try {
						showErrorMessage(contact.sub_type);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else
				{
					try
				      {
					     IContactListManager contactListMgr = conn.getContactListManager();
					     
					     if (contactListMgr != null)
					     {   					    	 
					    	 contactListMgr.requestSubscription(contact,greeting);
					    	 // The success toast follows only a request call that did not throw; a
					    	 // null manager shows no toast at all.
					    	 GlobalFunc.showToast(this, R.string.friend_profile_alert_request_successed, false);									     
					     }					     			     
	        
				      }
				      catch (Exception e)
				      {
				    	  e.printStackTrace();

				    	  GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
				      }
				}
			
			}
		}
		
	}
	
	/**
	 * Looks up the contact row by username and copies its subscription state into
	 * contact.sub_type, which doRequest reads right after. When a row exists, state 3 also copies
	 * the stored subscription message into the contact's greeting, and a non-null nickname
	 * replaces its name. When no row matches, sub_type becomes 0 so a request can be sent.
	 */
	private void checkContactType(String address,Contact contact)
    {
        int sub_type;
        Cursor cursor;
        ContentResolver resolver;
        resolver = getContentResolver();
        cursor =
                resolver.query(Imps.Contacts.CONTENT_URI, new String[] {
                    "subscriptionType", "nickname", "subscriptionMessage"
                }, "username=?", new String[] { String.valueOf(address) }, null);
        
        // Only the first matching row is used.
        if ((cursor != null) && cursor.moveToFirst()) {
            sub_type = cursor.getInt(0);
            String nickName = cursor.getString(1);
            String greeting = cursor.getString(2);

            contact.sub_type = sub_type;
            if (sub_type == 3) {
                contact.setGreeting(greeting);
            }
            if(nickName!=null)
            	contact.setName(nickName);
        } else {
            contact.sub_type=0;
        }

        // The cursor is closed on both the found and not-found paths.
        if (cursor != null)
            cursor.close();        
	
	}
	
	/**
	 * Builds a titleless alert naming the existing state: 4, 3 and 2 each pick a message, and any
	 * other value leaves the content text as the layout sets it.
	 */
	private void showErrorMessage(final int sub_type) throws Exception
	{
		
	    final Dialog dlg = new Dialog(this);
	    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dlg.setContentView(R.layout.msgdialog);
	    // A transparent window background lets the dialog layout's own drawing show.
	    dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	    	    
	    TextView txt_msgtitle= (TextView)dlg.findViewById(R.id.msgtitle);
	    txt_msgtitle.setText(R.string.alert);
	    
		TextView txt_msgcontent= (TextView)dlg.findViewById(R.id.msgcontent);
		
	    if(sub_type==4)
      	  txt_msgcontent.setText(R.string.already_friend);
	    else if(sub_type==3)
	    	 txt_msgcontent.setText(R.string.already_receive);
	    else if(sub_type==2)
	    	 txt_msgcontent.setText(R.string.already_sent);
	    
		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
		
		dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
				     dlg.dismiss();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				

			}
		});

		// A touch outside does not close the dialog, leaving the OK button to dismiss it.
		dlg.setCanceledOnTouchOutside(false);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});

		// Showing is skipped once the activity is finishing, since the dialog needs a live window.
		if (this != null && !this.isFinishing())
		{
			dlg.show();
			mErrorShown = true;
		}
		
		
	}
}
