/*
 * Lets the user buy chips: plus and minus buttons set a count from 1 to 100, the shown price is
 * the count times 550, and confirming sends one Base64-encoded SMS per chip to a fixed number. A
 * second dialog takes a four-digit secret number and submits it on a background task, and success
 * reloads the balance. getChipCount fetches the balance off the main thread at start when an api
 * key is held and again from the refresh menu item. strApiKey is read once in onCreate and shared
 * by every request and message.
 */
package com.norvaro.pica.ui.mypage;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.R;
import com.norvaro.pica.app.AndroidUtility;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.views.CircularImageView;

public class PurchaseChipActivity extends BaseActivity implements OnClickListener {
	
	View btnBuyChips;
	TextView tvMyChipsCount;
	TextView tvInputSecretNumber;
	TextView tvChargeMoney;
	ImageView ivMinus, ivPlus;
	/**
	 * Kept between 1 and 100 by the minus and plus handlers; starts at 1 so the first price shown
	 * is 550.
	 */
	int nChargeCount = 1;
	MainProgress mMainProgress;
	/**
	 * Read once in onCreate; when null no balance fetch starts there, though refresh and the other
	 * actions still use the field as it is.
	 */
	String strApiKey;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.charge_chip_activity);
     
        actionbar.setHomeButtonEnabled(true);   
        actionbar.setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.title_charge_chip_activity));
                
        
        
        btnBuyChips = findViewById(R.id.btnBuyChips);
        btnBuyChips.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					// The current count is passed by value, so a dialog already open keeps the
					// count it was opened with.
					showConfirmDialog(1, nChargeCount);	
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		});
        
        tvMyChipsCount = (TextView)findViewById(R.id.tvMyChipsCount);
        tvInputSecretNumber = (TextView)findViewById(R.id.tvInputSecretNumber);
        tvInputSecretNumber.setOnClickListener(this);
        tvChargeMoney = (TextView)findViewById(R.id.tvChargeMoney);
        ivMinus = (ImageView)findViewById(R.id.ivMinus);
        ivPlus = (ImageView)findViewById(R.id.ivPlus);
        // The price is count times 550, e.g. a count of 3 shows 1650.
        tvChargeMoney.setText(String.valueOf(nChargeCount * 550));
        ivMinus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// At 1 the tap does nothing, so the count never drops below one.
				if (nChargeCount != 1) {
					nChargeCount--;
					tvChargeMoney.setText(String.valueOf(nChargeCount * 550));
				}					
			}
		});
        ivPlus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops at 100, so the largest price shown is 55000.
				if (nChargeCount < 100) {
					nChargeCount++;
					tvChargeMoney.setText(String.valueOf(nChargeCount * 550));
				}					
			}
		});
        TextView tvDesc1 = (TextView)findViewById(R.id.txtDesc1);
        // The same 550 is passed as the format argument of the description string.
        tvDesc1.setText(getResources().getString(R.string.str_purcharse_description1, 550));
        mMainProgress = new MainProgress(this);
        mMainProgress.setMessage(getResources().getString(R.string.please_wait_momment));
        
        strApiKey = ImApp.getInstance().api_key;
        if (strApiKey != null)
        	getChipCount();
        
    }

    private void getChipCount() {
    	// The chip query runs in doInBackground off the UI thread; onPostExecute then writes the
    	// label on the UI thread.
    	new AsyncTask<Void, Void, Integer[]>() {
			
			@Override
			protected Integer[] doInBackground(Void... params) {
				Integer[] result = ImApp.getInstance().getMyChips(strApiKey);
				return result;
			}
			@Override
			protected void onPostExecute(Integer[] result) {				
				// Only result[0] is used, times 550 with the currency sign appended, e.g. 4 shows
				// 2200 and the sign; a null result shows 0.
				if (result != null)
					tvMyChipsCount.setText(String.valueOf(result[0] * 550) + "\u20ae");
				else
					tvMyChipsCount.setText("0\u20ae");
			}
		}.execute();    	    	
    }
    
    @Override
    public void onClick(View v) {
    	if(v.getId() == R.id.tvInputSecretNumber){
    		showInputSecretNumberDlg();
    	}
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.chargechip_menu, menu); 
        // The refresh icon is swapped for the themed drawable only when both the menu item and the
        // drawable exist.
        MenuItem refreshMenu = menu.findItem(R.id.action_refresh_option);
		if (refreshMenu != null) {
			Drawable drawable = ImApp.getInstance().getDrawable("thm_action_bar_refresh_icon", true);
			if (drawable != null)
				refreshMenu.setIcon(drawable);
		}
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
        case android.R.id.home:
            finish();            
            break;
        case R.id.action_refresh_option:
        	// Re-fetches the balance with the current strApiKey, whether or not onCreate did.
        	getChipCount();
        	break;
        default:
            break;
        }
       
        return super.onOptionsItemSelected(item);
    }
    
    private void chargeChipBySecretNumber(final String num) {    	
    	new AsyncTask<Void, Void, String>() {
    		@Override
    		protected void onPreExecute() {
    			try {
    				// The progress dialog is shown on the UI thread before the request; a failure
    				// to show is logged and the request still runs.
    				mMainProgress.show();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
			@Override
			protected String doInBackground(Void... params) {
				String result = ImApp.getInstance().chargeChipBySecretNumber(strApiKey, num);
				return result;
			}
			@Override
			protected void onPostExecute(String result) {				
				// Only the exact reply "Y" counts as success and triggers a balance reload; null
				// or any other text shows the failure toast.
				if (result != null && result.equals("Y")) {
					GlobalFunc.showToast(PurchaseChipActivity.this, R.string.str_successfully_charged, false);
					getChipCount();
				} else {
					GlobalFunc.showToast(PurchaseChipActivity.this, R.string.alert_operation_failed, false);
				}
				// Hidden after either outcome, so the progress dialog never outlives the request.
				try {
					mMainProgress.hide();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
    }
    
    /**
     * Builds a title-less confirm dialog; the OK handler sends the charge messages and Cancel only
     * closes it.
     */
    private void showConfirmDialog(int res, final int chipNum) throws Exception{
    	final Dialog dlg = new Dialog(this);
    	dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dlg.setContentView(R.layout.msgdialog);    	
    	// A ColorDrawable of color 0 is fully transparent, so only the layout's own background
    	// shows.
    	dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    	
    	TextView tvTitle = (TextView) dlg.findViewById(R.id.msgtitle);
    	tvTitle.setText(R.string.confirm);
    	TextView tvMsg = (TextView) dlg.findViewById(R.id.msgcontent);
    	tvMsg.setText(R.string.confirm_send_charge_sms);    	
    	
    	Button dlg_btn_ok = (Button)dlg.findViewById(R.id.btn_ok);
    	dlg_btn_ok.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					// The dialog closes before sending, and a dismiss failure is logged without
					// stopping the messages.
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// one charge SMS per chip: "apiKey:::count:::index", Base64-encoded
				for (int i = 1; i<=chipNum; i++) {
					// With key K and chipNum 3 the texts are "K:::3:::1", "K:::3:::2" and
					// "K:::3:::3", each encoded before sending.
					String msg = strApiKey + ":::" + String.valueOf(chipNum) + ":::" + String.valueOf(i);
					msg = GlobalFunc.convertStringToBase64(msg);
					GlobalFunc.sendSMS("155115", msg);
				}
				
			}
		});
		Button dlg_btn_cancel = (Button)dlg.findViewById(R.id.btn_cancel);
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
		// Back and outside touches are both blocked, so only OK or Cancel closes the dialog.
		dlg.setCancelable(false);
    	dlg.setCanceledOnTouchOutside(false);    	
    	
    	// Shows only while the activity is not finishing, since showing on a closing window can
    	// fail.
    	if(!PurchaseChipActivity.this.isFinishing()){
        	dlg.show();
        }		
	}
    private void showInputSecretNumberDlg(){
		if (this == null) 			
			return;
		if (isFinishing()) {
			return;
		}
    	final Dialog dlg = new Dialog(this);
    	dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dlg.setContentView(R.layout.friend_edit_name_dlg);
    	dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    	TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
		title.setText(R.string.str_input_secret_number);
		//profile image
		CircularImageView profileImg = (CircularImageView)dlg.findViewById(R.id.profileImg);
		profileImg.setVisibility(View.GONE);
		//description
		TextView tvDesc = (TextView)dlg.findViewById(R.id.description);
		tvDesc.setText(getResources().getString(R.string.str_input_secret_number_desc));
    	
    	final EditText editText = (EditText)dlg.findViewById(R.id.edit_input_name);
    	// Digits only, capped at four characters by the length filter.
    	editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    	int maxLength = 4;
    	InputFilter[] fArray = new InputFilter[1];
    	fArray[0] = new InputFilter.LengthFilter(maxLength);
    	editText.setFilters(fArray);
    	
    	View bodyLayout = dlg.findViewById(R.id.body_layout);
    	LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)bodyLayout.getLayoutParams();
    	// The body's left margin is set to 10 dp, converted to pixels by AndroidUtility.
    	param.leftMargin = AndroidUtility.dp(10);
    	bodyLayout.setLayoutParams(param);
    	
    	Button dlg_btn_ok = (Button)dlg.findViewById(R.id.btn_ok);
    	Button dlg_btn_cancel = (Button)dlg.findViewById(R.id.btn_cancel);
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
				// Empty input does nothing and the dialog stays open.
				if(editText.getText() == null || editText.getText().toString().equals("")){
					
				}else{
					// Only exactly four digits submit, so "123" is ignored; the dialog closes
					// before the background charge starts.
					if (editText.getText().toString().length() == 4) {
						try {
							dlg.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						chargeChipBySecretNumber(editText.getText().toString());
					}
				}
			}
		});
    	// Outside touches do not close it, but setCancelable is left unchanged here, so back can
    	// still dismiss it.
    	dlg.setCanceledOnTouchOutside(false);
    	try {
    		dlg.show();	
    	} catch (Exception e) {
			e.printStackTrace();
		}    	   	
    }
}
