/*
 * Drives the phone-number verification screen that follows registration: it loads the stored phone
 * and credentials, asks the server for or checks a six-digit code, and on success signs the
 * account in and routes to the next screen. Every server request goes through sendData, whose kind
 * is set by mToken and whose extra key/value pairs sit in vtoken and vtokenValue. Its reply is
 * then dispatched in onPostExecute to createAccount, conflictAccount or showErrorMessage. Sign-in
 * results arrive through the SignInHelper listener, which runs a profile-loading task and picks
 * the next activity. An SMS receiver, registered only while resumed, can fill in and submit the
 * code automatically.
 */
package com.norvaro.pica.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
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
import com.norvaro.pica.app.ImPluginHelper;
import com.norvaro.pica.app.SignInHelper;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.plugin.xmpp.XmppConnection;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.BitmapUtil;
import com.norvaro.pica.util.PicaApiUtility;

import java.util.Map;
import java.util.Vector;

/**
 * Shared mutable fields carry state between the UI callbacks, the background tasks and the SMS
 * receiver; all of them are read and written on the main thread except inside doInBackground
 * bodies.
 */
public class VerifyActivity extends BaseActivity {

    private String mPhone;
    /**
     * Request kind for the next sendData call: "joinRequest" asks for a code, "veriCode" submits
     * one, "newRegisterOK" confirms taking over an account. onPostExecute reads this field when
     * the reply arrives, so it must not change between sending and completion.
     */
    private String mToken;
    private String mTokenValue;
    Uri mAccountUri;
    /**
     * Outcome of code verification, used after login to choose the next screen; "otherJoined"
     * leads to the account login screen, every other value to profile creation.
     */
    private String veriType;
    private String pass;
    private String enc_pass;

    private long mAccountId = 0L;
    private long mProviderId = 0L;
    /**
     * Parallel lists of extra parameter names and values passed to signinAccount; index i of
     * vtoken pairs with index i of vtokenValue, so both are always cleared and appended together.
     */
    private Vector<String> vtoken;
    private Vector<String> vtokenValue;
    private Handler customHandler;
    /**
     * One-shot gate for the SMS receiver: it is cleared on the first received SMS and set again
     * only when a result or conflict dialog is dismissed or a takeover fails, so at most one
     * message is processed per attempt.
     */
    private boolean bNeedRevSMS;

    /**
     * Only one request task is kept; sendData cancels the previous one before starting another,
     * and onDestroy cancels the last.
     */
    private AsyncTask<String, Void, String> mCreateAccountTask = null;
    private MainProgress dialog;
    /**
     * Guards the sign-in listener so a repeated "connected" state starts the profile task only
     * once per code submission; btnNext resets it before each submission.
     */
    private boolean isLoggedIn;
    final boolean rememberPass;
    private String mUserName;
    private SignInHelper mSignInHelper;
    private String mDomain;
    final Context context;
    /**
     * Set to false when the server reports error -1, after which pressing resend no longer
     * restarts the countdown.
     */
    private boolean bResend;
    private int mPort;
    private String m_imei;
    private String m_phone_format;
    /**
     * True only for a "reJoin" result, telling the post-login task to download the existing
     * profile and photo.
     */
    private boolean needAccountDownload;

    /**
     * Request code checked in onActivityResult; a matching OK result closes this screen.
     */
    private final int REQUEST_SIGN_IN = 2;

    EditText mEditCert;
    /**
     * Seconds left before resend is allowed; counts down from 60 in updateTimerThread.
     */
    int mTime;
    TextView txt_time;
    Button btnResend, btnNext, mBtnSignIn;

    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Sets the defaults the flow starts from: a "newJoin" verification, SMS reception armed,
     * resend allowed, and a main-thread Handler for the countdown.
     */
    public VerifyActivity() {
        super();
        rememberPass = true;
        mUserName = "";
        mDomain = "";
        mPort = 0;
        needAccountDownload = false;
        veriType = "newJoin";
        mCreateAccountTask = null;
        // Kept so inner listeners and dialogs can use the activity as their Context.
        context = this;
        isLoggedIn = false;
        vtoken = new Vector<String>();
        vtokenValue = new Vector<String>();
        customHandler = new Handler();
        bNeedRevSMS = true;
        bResend = true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        // The progress dialog is created before any early finish so onDestroy and the tasks can
        // always refer to it.
        super.onCreate(icicle);
        dialog = new MainProgress(this);

        // check phone number
        mPhone = DatabaseUtils.getUserPhone(getContentResolver());
        // Without a stored phone there is nothing to verify, so the screen closes at once.
        if (mPhone == null || TextUtils.isEmpty(mPhone)) {
            finish();
            return;
        }


        m_phone_format = mPref.getString("PHONE_NUMBER_FORMAT", "");
        mUserName = mPhone;
        pass = mPref.getString("plan_password" ,"");
        enc_pass = mPref.getString("enc_password" ,"");
        ImPluginHelper helper = ImPluginHelper.getInstance(this);
        // A stored provider id below 1 (the default is -1) means none exists yet, so a provider is
        // created from the first registered provider name.
        mProviderId = mPref.getLong("PicaProviderID", -1L);
        if ( mProviderId < 1 ) {
            mProviderId = helper.createAdditionalProvider(helper.getProviderNames().get(0));
        }

        // Creates or updates the local account row for this phone and plain password; a returned
        // id below 1 means no usable account, and the screen closes.
        mAccountId = ImApp.insertOrUpdateAccount(cr, mProviderId, mUserName, pass);
        if(mAccountId<1) {
            finish();
            return;
        }

        mAccountUri = ContentUris.withAppendedId(Imps.Account.CONTENT_URI, mAccountId);

        // do login
        mSignInHelper = new SignInHelper(this);
        // Receives connection state changes from SignInHelper after createAccount calls signIn.
        // State 2 starts the post-login work once; state 0 only hides the progress dialog; other
        // states are ignored.
        SignInHelper.SignInListener mSignInListener = new SignInHelper.SignInListener() {
            @Override
            public void connectedToService() {

            }

            @Override
            public void stateChanged(final int state, final long accountId) {
                if ( state == 2) {
                    if (!isLoggedIn) {
                        isLoggedIn = true;

                        // Reuses an existing connection for the provider, or tries to create one;
                        // a failure there leaves conn null and shows an error toast instead of
                        // continuing.
                        IImConnection conn = ((ImApp) getApplication())
                                .getConnection(mProviderId);
                        if (conn == null) {
                            try {
                                conn = ((ImApp) getApplication())
                                        .createConnection(mProviderId, accountId);
                            }
                            catch (Exception e) {
                                // ignore, as connection will be null
                            }
                        }
                        if (conn == null) {
                        	GlobalFunc.showToast(VerifyActivity.this, R.string.alert_operation_failed, false);
                        } else {

                            // Post-login task: persists account and provider ids, saves the phone,
                            // loads profile data when needed, and returns "YES", "NO" or null to
                            // select the next screen.
                            new AsyncTask<Void, Void, String>() {
                                @Override
                                protected void onPreExecute() {
                                	// Both layers of try swallow failures of showing the dialog,
                                	// so the task still runs if the window cannot display it.
                                	try{
                                		dialog.setMessage(getString(R.string.loading_profile_data));
	                                	try {
	    									if(!dialog.isShowing()){
	    										dialog.show();
	    									}
	    								} catch (Exception e) {
	    									e.printStackTrace();
	    								}
                                	}
                                	catch(Exception e){
                                		e.printStackTrace();
                                	}
                                }

                                @Override
                                protected String doInBackground(Void... params) {
                                    String showMain = null;
                                    mPref.putLong("PicaAccountID", mAccountId);
                                    mPref.putLong("PicaProviderID", mProviderId);

                                    // save user phone
                                    DatabaseUtils.insertOrUpdateUserPhone(cr, mPhone);
                                    try {
                                        SharedPreferences prefs = PreferenceManager
                                                .getDefaultSharedPreferences(getApplicationContext());
                                        SharedPreferences.Editor ed = prefs.edit();
                                        // Also stores the phone under the "acra.user.email" key of
                                        // the default shared preferences; failures are ignored.
                                        ed.putString("acra.user.email", mPhone);
                                        ed.commit();
                                    } catch (Exception e) {
                                    }

                                    // get user profile info from server
                                    ImApp mApp = ImApp.getInstance();
                                    mApp.getMyPicaStars();
                                    // Only a re-join downloads the existing profile. "YES" needs a
                                    // profile whose code is not "NO" and a successful database
                                    // save; a null profile leaves the result null, and a "NO" code
                                    // or a new join gives "NO".
                                    if (needAccountDownload == true) {
                                        Map<String, String> picaProfile = PicaApiUtility.getMyProfile();
                                        if (picaProfile != null) {
                                            String rlt = picaProfile.get("code");
                                            if (rlt != null && !rlt.equals("NO")) {
                                                // download my profile photo
                                                Bitmap pica_my_large_photo = null;
                                                try {
                                                    // A failed photo download leaves the bitmap null and
                                                    // still passes it to writeBmpToFile.
                                                    pica_my_large_photo = PicaApiUtility.getPicaProfilePicture(VerifyActivity.this, mUserName, "medium", false);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                BitmapUtil.writeBmpToFile(pica_my_large_photo, GlobalConstrants.USER_PHOTO_PATH);

                                                // Fills in the phone if the server profile lacks it,
                                                // and marks "email_logined" as "yes" whenever the
                                                // profile has an email.
                                                if (picaProfile.get("phone") == null) {
                                                    picaProfile.put("phone", mPhone);
                                                }

                                                if (picaProfile.get("email") != null)
                                                    picaProfile.put("email_logined", "yes");

                                                if (DatabaseUtils.insertOrUpdateUserInfo(cr, picaProfile)) {
                                                    showMain = "YES";
                                                }
                                            }
                                            else
                                                showMain = "NO";
                                        }
                                    } else {
                                        showMain = "NO";
                                    }
                                    return showMain;
                                }

                                @Override
                                protected void onPostExecute(String showMain) {

                                    // Every branch opens a new activity and finishes this one.
                                    // Only "YES" sets the "rejoin" preference to 1, and only "NO"
                                    // with veriType "otherJoined" goes to the account login
                                    // screen; null and all other values go to profile creation.
                                    if (showMain != null && showMain.equals("YES")) {
                                        mPref.putInt("rejoin", 1);
                                        Intent intent = new Intent(VerifyActivity.this, CreateProfileActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else if (showMain != null && showMain.equals("NO")) {
                                        if (veriType.equals("newJoin")) {
                                            Intent intent = new Intent(VerifyActivity.this, CreateProfileActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                        else if (veriType.equals("otherJoined")) {
                                            Intent intent = new Intent(VerifyActivity.this, PicaAccountLoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            Intent intent = new Intent(VerifyActivity.this, CreateProfileActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    } else {
                                        Intent intent = new Intent(VerifyActivity.this, CreateProfileActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            }.execute();
                        }
                    }
                    return;
                } else {
                	try{
	                    // A state of 0 dismisses any progress dialog so the user can retry;
	                    // exceptions while doing so are ignored.
	                    if(state == 0){
	                    	if(dialog.isShowing()){
	                    		dialog.dismiss();
	                    	}
	                    }
                	}
                	catch(Exception e){
                		
                	}
                    return;
                }
            }
        };
        mSignInHelper.setSignInListener(mSignInListener);
        
        // Fixed XMPP domain used by sendData when it applies provider settings and looks up a
        // cached connection.
        mDomain = "chat.messenger.example";
        // setupUI must run before startTimer, which styles and disables btnResend found in the
        // inflated layout.
        setupUI();
        m_imei = GlobalFunc.getIMEI(this);

        startTimer();
        // Records the verification-code step under "STATE_STEP" in the preference store.
        saveStep(GlobalConstrants.STEP_VERICODE);
        // set xmpp resource
        try {
            // Builds the XMPP resource as "androidV", the app version name, "_" and the device
            // IMEI; for version name "2.0" and IMEI "X" it becomes "androidV2.0_X". A lookup
            // failure is logged and the resource left unchanged.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version  = pInfo.versionName;
            String xmppRes = "androidV" + version + "_" + m_imei;
            Imps.ProviderSettings.setXmppResource(cr, mProviderId, xmppRes);
        } catch (Exception e) {
            DebugConfig.error(getClass().getName(), "VerifyActivity.java / get version name error");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The home button behaves like back, which also opens the registration screen, and
            // then finishes this activity.
            case android.R.id.home:
                onBackPressed();
                finish();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so SMS is only handled while this screen is in
        // the foreground.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Requires the BROADCAST_SMS permission of the sender, so only broadcasts from a holder of
        // that permission reach the receiver.
        registerReceiver(receiver, filter, android.Manifest.permission.BROADCAST_SMS, null);
    }

    private void saveStep(int step){
        mPref.putInt("STATE_STEP", step);
    }


    /**
     * Starts a 60-second lockout on resend: the button is dimmed to 0.6 alpha with a zero-length
     * animation that keeps its end state, disabled, recolored, and the first tick is posted one
     * second later.
     */
    private void startTimer(){
        mTime = 60;
        AlphaAnimation alpha = new AlphaAnimation(0.6f, 0.6f);
        alpha.setDuration(0); // Make animation instant
        alpha.setFillAfter(true);
        btnResend.startAnimation(alpha);
        btnResend.setEnabled(false);
        btnResend.setTextColor(getResources().getColor(R.color.back_color));
        customHandler.postDelayed(updateTimerThread, 1000);
    }

    /**
     * Removes any pending tick first, so calling stopTimer then startTimer never leaves two
     * countdowns running; then restores full alpha, enables the button and sets white text.
     */
    private void stopTimer(){
        customHandler.removeCallbacks(updateTimerThread);
        btnResend.setEnabled(true);
        AlphaAnimation alpha = new AlphaAnimation(1, 1);
        alpha.setDuration(0); // Make animation instant
        alpha.setFillAfter(true);
        btnResend.startAnimation(alpha);
        btnResend.setTextColor(getResources().getColor(R.color.white));

    }

    /**
     * Each tick decrements mTime and shows it, reposting itself every second; from 60 the label
     * reads 59 down to 0, and the tick after reaching 0 calls stopTimer, so resend opens about 61
     * seconds after start.
     */
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            if(mTime == 0){
                stopTimer();
            }
            else{
                mTime--;
                txt_time.setText(getString(R.string.rmdTime) + "   " + Integer.toString(mTime) + "s");
                customHandler.postDelayed(this, 1000);
            }
        }
    };

    private void setupUI(){
        setContentView(R.layout.cert);

        btnResend = (Button)findViewById(R.id.btnResendVC);

        mEditCert = (EditText)findViewById(R.id.editverifycode);
        txt_time = (TextView)findViewById(R.id.txt_rmdtime);

        // hide keyboard event
        View splash = findViewById(R.id.rootView);
        // Touching the root view hides the soft keyboard; returning false lets the touch continue
        // to other handlers.
        splash.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager inputManager = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        
        TextView lblphonenumber = (TextView)findViewById(R.id.lbl_mobilenumber);
        if(mPhone != null){
	        try{
        		String strPhoneNumber = getString(R.string.phoneNumber);
        		String contentStr = strPhoneNumber;

        		// An 11-digit phone is shown as "+", the first three digits, then groups of four
        		// and four; "12345678901" becomes "+123 4567 8901". Other lengths are appended
        		// unformatted.
        		if(mPhone.length() == 11)
        			contentStr += "  +"+mPhone.substring(0, 3)+" "+mPhone.substring(3, 7)+" "+mPhone.substring(7);
        		else
        			contentStr += "  " + mPhone;

    	        SpannableStringBuilder builder = new SpannableStringBuilder();
    	        SpannableString spannable = new SpannableString(contentStr);
    	        // The white span covers the label plus the "+" and three digits, since it ends
    	        // four characters past the last "+"; without a "+" only the label is colored.
    	        if(contentStr.contains("+"))
    	        	spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, contentStr.lastIndexOf("+")+4, 0);
    	        else
    	        	spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 0, strPhoneNumber.length(), 0);
    	        builder.append(spannable);
    	        lblphonenumber.setText(builder, TextView.BufferType.SPANNABLE);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
        else{
        	lblphonenumber.setText("");
        }

        btnResend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resend asks the server for a new code, passing the stored phone format as the
                // only extra parameter and an empty password.
                mToken = "joinRequest";
                mTokenValue = mPhone;
                if ( vtoken != null && !vtoken.isEmpty()) {
                    vtoken.clear();
                    vtokenValue.clear();
                }
                vtoken.add("phone_format");
                vtokenValue.add(m_phone_format);
                sendData(mPhone, "", mAccountId);
                // The countdown restarts only while resends are still allowed; after error -1 the
                // button stays enabled without a new lockout.
                if(bResend){
                    stopTimer();
                    startTimer();
                }
            }
        });

        btnNext = (Button)findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Codes shorter than six characters are rejected locally with error -3 and never
                // sent; isLoggedIn is reset so a later successful login runs its task again.
                String cert = mEditCert.getText().toString();
                isLoggedIn = false;
                if(cert.length() < 6){
                    showErrorMessage(-3);
                }
                else {
                    sendVericode(cert);
                }
            }
        });

        // Only the enabled look and state of btnNext follow the text: any non-empty input enables
        // it, and the length check happens on click. The API 16 branch picks setBackground over
        // the older setBackgroundDrawable.
        mEditCert.addTextChangedListener(new TextWatcher() {

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if(mEditCert.getText().length() > 0){
                    if(android.os.Build.VERSION.SDK_INT >= 16) {
                        btnNext.setBackground(getResources().getDrawable(R.drawable.plus_friend_profile_add_btn));
                    }
                    else{
                        btnNext.setBackgroundDrawable(getResources().getDrawable(R.drawable.plus_friend_profile_add_btn));
                    }
                    btnNext.setTextColor(getResources().getColor(R.color.white));
                    btnNext.setPadding(0, (int)GlobalFunc.getpixels(VerifyActivity.this, 9), 0, (int)GlobalFunc.getpixels(VerifyActivity.this, 9));
                    btnNext.setEnabled(true);
                }
                else{
                    if(android.os.Build.VERSION.SDK_INT >= 16) {
                        btnNext.setBackground(getResources().getDrawable(R.drawable.plus_friend_profile_block_btn));
                    }
                    else{
                        btnNext.setBackgroundDrawable(getResources().getDrawable(R.drawable.plus_friend_profile_block_btn));
                    }
                    btnNext.setTextColor(getResources().getColor(R.color.black));
                    btnNext.setPadding(0, (int)GlobalFunc.getpixels(VerifyActivity.this, 9), 0, (int)GlobalFunc.getpixels(VerifyActivity.this, 9));
                    btnNext.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.strVerification));
    }

    /**
     * Submits a code as a "veriCode" request with the device IMEI as the extra parameter and the
     * encrypted password; used both by the Next button and by the SMS receiver.
     */
    private void sendVericode(String cert){
        mToken = "veriCode";
        mTokenValue = cert;
        if ( vtoken != null && !vtoken.isEmpty()) {
            vtoken.clear();
            vtokenValue.clear();
        }
        vtoken.add("IMEI");
        vtokenValue.add(m_imei);

        sendData(mPhone, enc_pass, mAccountId);
    }


    @Override
    protected void onDestroy() {
        // Hides the progress dialog, cancels a running request, stops sign-in tracking and removes
        // pending countdown ticks so none runs after the activity is gone; dismissal errors are
        // ignored.
        try{
			if(dialog != null){
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}
		}
		catch(Exception e){
			
		}
        if (mCreateAccountTask != null  && !mCreateAccountTask.isCancelled()){
            mCreateAccountTask.cancel(true);
        }
        if (mSignInHelper != null) {
            mSignInHelper.stop();
        }
        if(customHandler != null){
            customHandler.removeCallbacks(updateTimerThread);
        }
        super.onDestroy();
    }

    /**
     * Opens a non-updating settings map for the current provider, applies the domain and port,
     * then closes it.
     */
    void settingsForDomain(String domain, int port) {
        ContentResolver cr = getContentResolver();
        Cursor pCursor = cr.query(Imps.ProviderSettings.CONTENT_URI,
                new String[] {"name", "value"},
                "provider=?",
                new String[] { Long.toString(mProviderId)},
                null);
        Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(pCursor, cr, mProviderId, false /* don't keep updated */, null /*no handler*/);
        settingsForDomain(domain, port, settings);
        settings.close();
    }

    /**
     * Applies domain and port, then chooses how the server is found: with Tor the domain itself
     * becomes the server if none is set and DNS SRV lookup is off; otherwise an empty server turns
     * DNS SRV lookup on. TLS, certificate checks and no plain auth are enforced in both cases
     * before requery saves the values.
     */
    private void settingsForDomain(String domain, int port,
                                   Imps.ProviderSettings.QueryMap settings) {
        settings.setDomain(domain);
        settings.setPort(port);
        if (settings.getUseTor()) {
            // if we are using tor, ask the server to do the dns lookup for us
            settings.setDoDnsSrv(false);
            // use domain as server, if none given
            if (settings.getServer() == null || settings.getServer().length() == 0) {
                settings.setServer(domain);
            }
        } else {
            // use dns to lookup server, domain is different from server
            if (settings.getServer() == null || settings.getServer().length() == 0) {
                settings.setDoDnsSrv(true);
                settings.setServer("");
            }
        }
        // always require STARTTLS
        settings.setRequireTls(true);
        // always require server to present correct certificate
        settings.setTlsCertVerify(true);
        // never allow plain auth over unencrypted channel
        settings.setAllowPlainAuth(false);
        settings.requery();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SIGN_IN && resultCode == Activity.RESULT_OK ) {
            finish();
        }
    }

    /**
     * Sends one request of the kind in mToken with the given username and password, replacing any
     * request still running. The reply is handled on the main thread by onPostExecute according to
     * mToken.
     */
    public void sendData(String usernameNew, String passwordNew, long newAccountId){
        if (mCreateAccountTask != null  && !mCreateAccountTask.isCancelled()){
            mCreateAccountTask.cancel(true);
        }
        final String reqToken = mToken;
        final String reqTokenValue = mTokenValue;
        final Vector<String> reqKeys = new Vector<String>(vtoken);
        final Vector<String> reqValues = new Vector<String>(vtokenValue);
        mCreateAccountTask = new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                // The progress dialog is shown only when submitting a code, not for resend or
                // takeover requests.
                if(mToken.equals("veriCode") && dialog != null ){
                	try{
	                    dialog.setMessage(getString(R.string.verifying));
	                    dialog.show();
                	}
                	catch(Exception e){
                		e.printStackTrace();
                	}
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String[] rlt = null;
                Imps.ProviderSettings.QueryMap settings = null;
                try{
                    ContentResolver cr = getContentResolver();
                    Cursor pCursor = cr.query(Imps.ProviderSettings.CONTENT_URI,
                            new String[] {"name", "value"},
                            "provider=?",
                            new String[] { Long.toString(mProviderId)},
                            null);
                    // Settings are applied on every request with mDomain and port mPort, which
                    // stays 0 in this class.
                    settings = new Imps.ProviderSettings.QueryMap(pCursor, cr, mProviderId, false, null);
                    settingsForDomain(mDomain,mPort , settings);

                    // Connections are cached per domain in XmppConnection.mConnections; a missing
                    // one is created and stored before use. The connection logs out again after
                    // each request.
                    XmppConnection mXmpp = XmppConnection.getXmppConnection(mDomain);
                    if(mXmpp == null){
                    	mXmpp = new XmppConnection(VerifyActivity.this);
                        XmppConnection.mConnections.put(mDomain, mXmpp);
                    }
                    mXmpp.initUser(mProviderId, newAccountId);
                    // get return code
                    rlt = mXmpp.signinAccount(settings, params[0], params[1], reqToken, reqTokenValue, reqKeys, reqValues);
                    mXmpp.logout();
                } catch ( Exception e) {
                	DebugConfig.warn("IQ_Verify_sendData", "Exception = " + e.toString());
                } finally {
                    if (settings != null ) {
                        settings.close();
                    }
                }
                // Returns the second reply element only when the first is "result_ok"; any
                // exception or other status returns null, which onPostExecute shows as a
                // connection error (-4).
                if ( rlt == null ) {
                    DebugConfig.error(getClass().getName(), "VerifyActivity.java / doInBackgournd() Exception ");
                    return null;
                }
                if ( rlt[0].equals("result_ok") ) {
                    return rlt[1];
                }

                DebugConfig.error(getClass().getName(), "VerifyActivity.java / doInBackground() error : " + rlt[0]);
                return null;
            }

            @Override
            protected void onPostExecute(String rlt) {
                super.onPostExecute(rlt);
                if ( rlt != null ) {
                    // For "joinRequest" the reply is parsed as an integer and shown through
                    // showErrorMessage, where -1 blocks further countdown restarts and other
                    // numbers fill the vericnt message.
                    if ( mToken.equals("joinRequest") ) {
                        showErrorMessage(Integer.parseInt(rlt));
                    } else if (mToken.equals("veriCode")){

                        // "newJoin" and "reJoin" both sign in, differing only in whether the
                        // profile is downloaded afterwards; "notMatch" shows error -2 and
                        // "otherJoin" asks whether to take over the account. Other replies change
                        // nothing.
                        if (rlt.equals("newJoin")){
                            needAccountDownload = false;
                            veriType = "newJoin";
                            createAccount();
                        }
                        else if(rlt.equals("reJoin")){
                            needAccountDownload = true;
                            veriType = "reJoin";
                            createAccount();
                        }
                        else if(rlt.equals("notMatch")){
                            showErrorMessage(-2);
                        }
                        else if(rlt.equals("otherJoin")){
                            conflictAccount();
                        }
                    } else if (mToken.equals("newRegisterOK")){
                        // After a takeover confirmation, "otherJoined" sends the IMEI and signs
                        // in. "otherJoinFailed" logs, re-arms SMS handling and hides the progress
                        // dialog.
                        if (rlt.equals("otherJoined")){
                            mApp.sendIMEI(mProviderId);
                            needAccountDownload = false;
                            veriType = "otherJoined";
                            createAccount();
                        }
                        else if (rlt.equals("otherJoinFailed")){
                            DebugConfig.error(getClass().getName(), "VerifyActivity.java / newRegister error : update imei failed.");
                            bNeedRevSMS = true;
                            try{
    							if(dialog.isShowing()){
    								dialog.dismiss();
    							}
    						}
    						catch(Exception e){
    							
    						}
                        }
                    }
                } else {
                    showErrorMessage(-4);
                }
            }
        }.execute(usernameNew, passwordNew);
    }

    /**
     * Shows the signing-in dialog, creating it if missing, marks the account to stay signed in,
     * activates it and starts sign-in with the plain password. The result arrives later through
     * the listener set in onCreate.
     */
    private void createAccount() {
    	if(dialog == null) {
    		dialog = new MainProgress(this);
    	}
    	try{
    		dialog.setMessage(getString(R.string.signing_in_wait));
        	try {
        		if(!dialog.isShowing()){
        			dialog.show();
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}

        setAccountKeepSignedIn(rememberPass);
        mSignInHelper.activateAccount(mProviderId, mAccountId);

        mSignInHelper.signIn(pass, mProviderId, mAccountId, true);
    }

    /**
     * Writes keep_signed_in as 1 or 0 to the account row at mAccountUri.
     */
    private void setAccountKeepSignedIn(boolean keepSignedIn) {
        ContentValues values = new ContentValues();
        values.put("keep_signed_in", keepSignedIn ? 1 : 0);
        getContentResolver().update(mAccountUri, values, null, null);
    }

    /**
     * Hides any progress dialog and shows a message dialog chosen by errID: -1 limit reached, -2
     * code mismatch, -3 invalid input, -4 connection error; any other value is shown as a count in
     * the vericnt text. The dialog can only be closed with OK, which re-arms SMS handling.
     */
    private void showErrorMessage(int errID){
    	try{
    		if(dialog.isShowing()){
    			dialog.dismiss();
    		}
    	} catch(Exception e){

    	}

        final Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.msgdialog);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        TextView title = (TextView)dlg.findViewById(R.id.msgtitle);
        title.setText(R.string.vericode);

        TextView content = (TextView) dlg.findViewById(R.id.msgcontent);
        if ( errID == -1 ) {
            // Disables countdown restarts for the rest of this activity's life.
            this.bResend = false;
            content.setText(R.string.restrict);
        } else if (errID == -2){
            title.setText(R.string.title_novericode);
            content.setText(R.string.noMatchVericode);
        } else if (errID == -3){
            title.setText(R.string.invalid_code);
            content.setText(R.string.input_correctCode);
        } else if (errID == -4){
            title.setText(R.string.title_connectError);
            content.setText(R.string.content_connectError);
        } else {
            Resources r = getResources();
            content.setText(r.getString(R.string.vericnt, errID));
        }

        Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
        dlg_btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try{
                    dlg.dismiss();
                }
                catch(Exception e)
                {
                	e.printStackTrace();
                }
                bNeedRevSMS = true;
            }
        });

        try{
        	dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }
        catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    @Override
    public void onBackPressed() { 
        // After the default back handling, the registration screen is opened again.
        super.onBackPressed(); 
        Intent intent = new Intent(VerifyActivity.this, PicaTalkRegisterActivity.class);
        startActivity(intent); 
    } 

    /**
     * Reads the code from an incoming SMS. Only the sender and body of the last PDU are kept; when
     * that sender matches one of GlobalConstrants.sms_server, the text between the first "(" and
     * the first ")" is used as the code, so "code (123456)" yields "123456".
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                if(bNeedRevSMS){
                    // The gate is cleared before any checks, so even a message without extras or
                    // from another sender consumes it until a dialog re-arms it.
                    bNeedRevSMS = false;
                    if (intent.getExtras() == null)
                        return;

                    final Bundle bundle = intent.getExtras();
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    final SmsMessage[] messages = new SmsMessage[pdus.length];
                    String sFrom               = "";
                    String sCode               = "";
                    for (int i = 0; i < messages.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                        sFrom = messages[i].getOriginatingAddress();
                        sCode = messages[i].getMessageBody().toString();
                    }

                    for(int i = 0;i < GlobalConstrants.sms_server.length; i ++){
                        if(sFrom.equals(GlobalConstrants.sms_server[i])){
                            try{
                                // If the parentheses are missing, substring fails and is caught,
                                // and the whole body is then placed in the field and submitted.
                                int st = sCode.indexOf("(");
                                int en = sCode.indexOf(")");
                                sCode = sCode.substring(st + 1, en);
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }
                            mEditCert.setText(sCode);
                            // The extracted code is shown in the input field and submitted without
                            // waiting for the Next button.
                            sendVericode(sCode);
                            break;
                        }
                    }
                }
            }
            catch(Exception e){
                DebugConfig.error(getClass().getName(), "VerifyActivity.java / receiver exception = " + e.toString());
            }
        }
    };

    /**
     * Asks whether to take over an account already registered elsewhere. Cancel only re-arms SMS
     * handling; OK sends a "newRegisterOK" request with the IMEI, whose reply is handled in
     * sendData.
     */
    private void conflictAccount(){
    	try{
    		if(dialog.isShowing()){
    			dialog.dismiss();
    		}
    	} catch(Exception e){

    	}

        final Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.msgdialog);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        TextView title = (TextView)dlg.findViewById(R.id.msgtitle);
        title.setText(R.string.createAccount);

        TextView content = (TextView) dlg.findViewById(R.id.msgcontent);

        // The message embeds the OK button label so the text can name the button the user should
        // press.
        content.setText(this.getResources().getString(R.string.msgConflict, getString(R.string.ok)));
        Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
        dlg_btn_cancel.setVisibility(View.VISIBLE);
        dlg_btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try{
                    dlg.dismiss();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                bNeedRevSMS = true;
            }
        });

        Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
        dlg_btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try{
                    dlg.dismiss();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // The takeover request carries an empty token value and the encrypted password,
                // like a code submission.
                mToken = "newRegisterOK";
                mTokenValue = "";
                if ( vtoken != null && !vtoken.isEmpty()) {
                    vtoken.clear();
                    vtokenValue.clear();
                }
                vtoken.add("IMEI");
                vtokenValue.add(m_imei);
                sendData(mPhone, enc_pass, mAccountId);
            }
        });

        try{
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
