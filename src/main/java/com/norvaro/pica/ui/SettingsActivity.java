/*
 * Settings screen that sends each row tap to another screen, shows the app version and badge
 * indicators, and handles the language choice and the passcode switch. onCreate wires the click
 * handlers, finds the index of the stored locale and shows the version label. It also subscribes
 * to a "broadcast_update_widget" broadcast and to NotificationCenter event 1000, and onDestroy
 * undoes both. onResume refreshes the badges and the passcode switch from stored preferences, and
 * the passcode flag it caches decides what the passcode row does. Picking a new language stores
 * it, posts event 1000 so every observer (this screen included) finishes, and then asks the app to
 * restart.
 */
package com.norvaro.pica.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalFunc;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, NotificationCenter.NotificationCenterDelegate {
    
    private TextView mTxtNotifyVersion;
    /**
     * Index of the current language in the pica_languages_values array. onCreate sets it from the
     * stored locale and the language dialog updates it; the dialog's three rows use values 0, 1
     * and 2.
     */
    private int lang_pos ;
    /**
     * Check-mark icons of the language dialog. showLocale reassigns them each time it builds a new
     * dialog, so that each row listener can update all three icons.
     */
    ImageView img_mn,img_kp,img_en;
    
    /**
     * Request code that links the passcode-check result back to onActivityResult.
     */
    private static int CHECK_PASSCODE = 100;
    /**
     * Cached from the "HasPasscode" preference by showPasscodeSwitch. onClick reads it to decide
     * whether tapping the passcode row sets up a passcode or first checks the existing one.
     */
    private boolean bHasPasscode;
    
    /**
     * Refreshes the badge indicators whenever the "broadcast_update_widget" broadcast arrives
     * while the screen exists. It is registered in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver mSignalRecevier = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("broadcast_update_widget"))
            {
                showNotifyCount();
            }
        }
    }; 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        
        setActionBarTitle(getString(R.string.title_settings));
        
        // Every row sends its tap to this activity's onClick, which picks the action by view id.
        findViewById(R.id.btnVersion).setOnClickListener(this);
        findViewById(R.id.btnMyProfile).setOnClickListener(this);
        findViewById(R.id.btnMyAccount).setOnClickListener(this);
        findViewById(R.id.btnLanguage).setOnClickListener(this);
        findViewById(R.id.btnHelp).setOnClickListener(this);
        findViewById(R.id.btnPrivacy).setOnClickListener(this);
        findViewById(R.id.btnMsgReceiveSetting).setOnClickListener(this);
        findViewById(R.id.btnAlarmSetting).setOnClickListener(this);
        findViewById(R.id.rlyt_pass).setOnClickListener(this);        
        findViewById(R.id.btnFriends).setOnClickListener(this);
        findViewById(R.id.btnFeedBack).setOnClickListener(this);
        findViewById(R.id.btnLogout).setOnClickListener(this);
        
        mTxtNotifyVersion = (TextView)findViewById(R.id.txt_noti_version);
        
        // Linear search for the stored locale, which defaults to "mn". If the value is not in the
        // array, the loop runs to the end and lang_pos equals the array length, so the dialog then
        // marks no row as selected.
        String lang = mPref.getString("app_locale", "mn");
        String[] rlocale = getResources().getStringArray(R.array.pica_languages_values);
        int i = 0;
        for (;i<rlocale.length;i++) {
            if(rlocale[i].equals(lang))
                break;
        }
        lang_pos = i;
        
        displayVersionCode();
        
        // Register signal receiver      
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_update_widget");
        this.registerReceiver(mSignalRecevier, intentFilter);
        
        // Subscribes to event 1000, which setLocale posts to close the open screens; the matching
        // removeObserver call is in onDestroy.
        NotificationCenter.getInstance().addObserver(this, 1000);
    }
    
    /**
     * Builds the label as "v." + versionName + "." + versionCode, so versionName "1.2" with code
     * 15 shows "v.1.2.15". If the package lookup fails, the exception is only printed and the
     * label is set to empty text.
     */
    void displayVersionCode()
    {
        String current_version = null;
        int current_versionCode = 0;
        PackageInfo pInfo = null;
        try {
            // Flag 0 asks for no extra package details; only versionName and versionCode are read
            // afterwards.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(pInfo != null)
        {
            current_version = pInfo.versionName;
            current_versionCode = pInfo.versionCode;
        }
        if(current_version != null)
            mTxtNotifyVersion.setText("v." + current_version + "." + String.valueOf(current_versionCode));
        else
            mTxtNotifyVersion.setText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button just finishes this screen; the item is passed to the superclass in
        // every case.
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
     * Shows the version badge when the notification count for ("more", "setting") with type 1 is
     * above zero, and the help badge when the count with type 3 is above zero; otherwise each
     * badge is hidden. Any exception from a count query is swallowed and counted as zero, so a
     * failed query hides that badge. A badge view that is not found is skipped.
     */
    private void showNotifyCount() {
        int versionCount = 0;
        try {
            versionCount = Imps.Notifications.getNotificationCount(getContentResolver(), 
                    "more", "setting", 1);
        } catch (Exception e) {
        }
        
        TextView tv = (TextView) findViewById(R.id.noti_img_version);
        
        if (tv != null) {
            if (versionCount > 0) {
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
        
        int helpCount = 0;
        try {
            helpCount = Imps.Notifications.getNotificationCount(getContentResolver(), 
                        "more", "setting", 3);
        } catch (Exception e) {
        }
        
        tv = (TextView) findViewById(R.id.noti_img_help);
        if (tv != null) {
            if (helpCount > 0) {
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View arg0) {
        // Picks the action by the id of the tapped row; ids not listed here do nothing.
        switch (arg0.getId()) 
        {
            case R.id.btnVersion:
                showVersion();
                break;
                
            case R.id.btnMyProfile:
                showMyProfileActivity();
                break;
                
            case R.id.btnMyAccount:
                showMyAccountActivity();
                break;
                
            case R.id.btnLanguage:
                // Exceptions while building the language dialog are only printed, and the screen
                // stays as it was.
                try {
                    showLocale();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
                
            case R.id.btnFriends:
                showMoreFriendViewActivity();
                break;
                
            case R.id.btnMsgReceiveSetting:
                showMsgReceiveSetting();
                break;
                
            case R.id.btnAlarmSetting:
                showAlarmSettingView();
                break;
                
            case R.id.rlyt_pass:
            {
                // Without a passcode, the passcode screen opens normally. With one, the same
                // activity starts with the "CheckPasscode" extra, and its result comes back
                // through onActivityResult under CHECK_PASSCODE.
                if(!bHasPasscode)
                    showPasswordSettingActivity();
                else
                {
                    Intent intent = new Intent(this, PasscodeActivity.class);
                    intent.putExtra("CheckPasscode", true);
                    startActivityForResult(intent, CHECK_PASSCODE);
                }
                break;
            }
                
            case R.id.btnHelp:
                showHelpActivity();
                break;
                
            case R.id.btnPrivacy:
                showPrivacyActivity();
                break;
                
            case R.id.btnFeedBack:
                showFeedBackActivity();
                break;
                
            case R.id.btnLogout:
                showLogOut();
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful passcode check sets the "HasPasscode" preference to 0, so passing the check
        // turns the passcode off. The switch is redrawn from the new value at once instead of
        // waiting for onResume.
        if(requestCode == CHECK_PASSCODE)
        {
            if(resultCode == RESULT_OK)
            {
                mPref.putInt("HasPasscode", 0);
                showPasscodeSwitch();
            }
        }
    }
    
    private void showVersion()
    {
        Intent intent = new Intent(this, VersionUpdateActivity.class);
        startActivity(intent);
    }
    
    /**
     * Shows an untitled dialog with a transparent window background and one row per language, with
     * the row at lang_pos marked. Tapping the row that is already selected does nothing and leaves
     * the dialog open. Tapping another row updates the icons, stores that row's index in lang_pos,
     * dismisses the dialog and applies the language through disp_lang.
     */
    private void showLocale() throws Exception
    {
        final Dialog dlg = new Dialog(SettingsActivity.this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        dlg.setContentView(R.layout.locale);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        RelativeLayout lyt_mn = (RelativeLayout)dlg.findViewById(R.id.lyt_mn);
        RelativeLayout lyt_kp = (RelativeLayout)dlg.findViewById(R.id.lyt_kp);
        RelativeLayout lyt_en = (RelativeLayout)dlg.findViewById(R.id.lyt_en);
        img_mn = (ImageView)dlg.findViewById(R.id.img_mn);
        img_kp = (ImageView)dlg.findViewById(R.id.img_kp);
        img_en = (ImageView)dlg.findViewById(R.id.img_en);
        
        if(lang_pos == 0){
            img_mn.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
            img_kp.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
            img_en.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
        }
        else if(lang_pos == 1){
            img_kp.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
            img_mn.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
            img_en.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
        }
        else if(lang_pos == 2){
            img_en.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
            img_kp.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
            img_mn.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
        }
        
        lyt_mn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before disp_lang runs. If dismissing fails, the error is
                // only printed and the language is still applied.
                if(lang_pos != 0){
                    img_mn.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
                    img_kp.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
                    img_en.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
                    lang_pos = 0;
                    try {
                        dlg.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    disp_lang();
                }
            }
        });
        
        lyt_kp.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(lang_pos != 1){
                    img_kp.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
                    img_mn.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
                    img_en.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
                    lang_pos = 1;
                    try {
                        dlg.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    disp_lang();
                }
            }
        });
        
        lyt_en.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(lang_pos != 2){
                    img_en.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
                    img_kp.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
                    img_mn.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
                    lang_pos = 2;
                    try {
                        dlg.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    disp_lang();
                }
            }
        });
        dlg.show();
    }
    
    /**
     * Maps lang_pos back to a locale string through the same array that onCreate searched. It
     * saves the string under "app_locale" so the next onCreate finds it, then applies it. For
     * example, lang_pos 2 saves and applies the third entry of the array.
     */
    private void disp_lang() {
        String[] locale = getResources().getStringArray(R.array.pica_languages_values);
        mPref.putString("app_locale", locale[lang_pos]);
        setLocale(locale[lang_pos]);
    }
    
    /**
     * The new locale is set and the flag is saved before event 1000 closes the open screens, and
     * only after that is the restart requested.
     */
    private void setLocale(String locale)
    {
        mApp.setNewLocale(this, locale);
        // 재부팅되면 언어를 설정처리하는 창을 보여주게 한다.
        mPref.putInt("need_show_setting_activity", 1);
        
        // 기존의 창들을 닫는다.
        NotificationCenter.getInstance().postNotificationName(1000, 0);
        
        mApp.restartAppSoon(this);
    }
    
    public void showMyProfileActivity()
    {
        Intent intent = new Intent(this, MyProfileActivity.class);
        startActivity(intent);
    }
    
    /**
     * Opens the account screen when DatabaseUtils returns a user email, and the login screen when
     * it returns null.
     */
    public void showMyAccountActivity()
    {
        boolean bPicaLogined = false;
        
        if ((DatabaseUtils.getUserEmail(cr) != null))
        {
            bPicaLogined = true;
        }
        
        if(bPicaLogined)
        {
            Intent intent = new Intent(this, PicaAccountActivity.class);
            startActivity(intent);     
        }
        else
        {
            Intent intent = new Intent(this, PicaAccountLoginActivity.class);
            startActivity(intent);
        }
    }
    
    /**
     * Help, privacy and feedback all need a server login. Without one, a network-error toast is
     * shown and no screen opens.
     */
    public void showHelpActivity()
    {
        if(!mApp.isServerLogined()){
            GlobalFunc.showToast(this, R.string.network_error, false);
        }
        else{
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        }
    }
    
    public void showPrivacyActivity()
    {
        if(!mApp.isServerLogined()){
            GlobalFunc.showToast(this, R.string.network_error, false);
        }
        else{
            Intent intent = new Intent(this, PrivacyActivity.class);
            startActivity(intent);
        }
    }
    
    public void showMsgReceiveSetting()
    {
        Intent intent = new Intent(this, TonesActivity.class);
        startActivity(intent);
    }
    
    public void showAlarmSettingView()
    {
        Intent intent = new Intent(this, AlertSettingActivity.class);
        startActivity(intent);
    }
    
    public void showPasswordSettingActivity()
    {
        Intent intent = new Intent(this, PasscodeActivity.class);
        startActivity(intent);
    }
    
    public void showMoreFriendViewActivity()
    {
        Intent intent = new Intent(this, ManageFriendsActivity.class);
        startActivity(intent);
    }
    
    public void showFeedBackActivity()
    {
        if(!mApp.isServerLogined()){
            GlobalFunc.showToast(this, R.string.network_error, false);
        }
        else{
            Intent intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
        }
    }
    
    public void showLogOut()
    {
        Intent intent = new Intent(this, LogOutActivity.class);
        startActivity(intent);
    }
    
    /**
     * Reads "HasPasscode", where any nonzero value means a passcode is set. It caches the result
     * in bHasPasscode and shows exactly one of the checked or unchecked switch images.
     */
    private void showPasscodeSwitch()
    {
        bHasPasscode = mPref.getInt("HasPasscode", 0) != 0;
        if(bHasPasscode)
        {
            findViewById(R.id.btnCheck_pass).setVisibility(View.VISIBLE);
            findViewById(R.id.btnUncheck_pass).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.btnCheck_pass).setVisibility(View.GONE);
            findViewById(R.id.btnUncheck_pass).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Refreshing here keeps the badges and the passcode switch current when the user comes back
     * from screens opened from here, such as the passcode screen.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        showNotifyCount();
        
        showPasscodeSwitch();
    }
    
    @Override
    public void onDestroy()
    {
        // Releases the receiver and the observer registered in onCreate and detaches the drawables
        // in the view tree. A failure while unbinding is only printed, so the observer is still
        // removed afterwards.
        super.onDestroy();
        if (null != mSignalRecevier)
        {
            unregisterReceiver(mSignalRecevier);     
        }
        
        try {
            unbindDrawables(findViewById(R.id.rootView));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        NotificationCenter.getInstance().removeObserver(this, 1000);
    }
    
    /**
     * Walks the view tree depth-first, clearing background callbacks and image drawables. Children
     * are visited before removeAllViews, because removing them first would leave nothing to walk
     * into.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
            ((ImageView) view).destroyDrawingCache();
        }
        
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
    
    /**
     * Event 1000 from NotificationCenter, posted by setLocale here or elsewhere, finishes this
     * screen; other ids are ignored.
     */
    public void didReceivedNotification(int id, Object... args)
    {
        if(id == 1000)
        {
            finish();
        }
    }
}
