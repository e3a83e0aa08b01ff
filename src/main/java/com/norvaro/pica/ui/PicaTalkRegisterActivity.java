/*
 * Drives the phone-number step of registration: the user picks a language and a country prefix,
 * types a number, and confirms it in a dialog before an account is requested from the server. The
 * next button builds the shared fields strCode and mTokenValue, checks them with libphonenumber in
 * isValied, and shows the confirmation dialog. The dialog's OK handler must run after that,
 * because it reads those fields, recreates the local account row and starts createNewAccount. That
 * task configures the provider settings, calls the XMPP sign-in with the collected token lists,
 * and on success stores the phone data in preferences and hands off to VerifyActivity.
 */
package com.norvaro.pica.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.ImPluginHelper;
import com.norvaro.pica.app.ProviderDef;
import com.norvaro.pica.app.im.plugin.xmpp.XmppConnection;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Vector;

public class PicaTalkRegisterActivity extends BaseActivity {

    /**
     * Positive codes describe input problems found before any network call. showErrorMessage
     * chooses the dialog text by comparing against these exact values.
     */
    private final int ERROR_WRONG_PHONE_FORMAT = 1;
    private final int ERROR_WRONG_PHONENUMBER = 2;
    private final int ERROR_EMPTY_COUNTRYCODE = 3;
    private final int ERROR_EMPTY_PHONENUMBER = 4;

    /**
     * Negative codes describe outcomes of the server request, as mapped in onPostExecute. They
     * must stay distinct from the positive codes because showErrorMessage matches on the int value
     * alone.
     */
    private final int ERROR_USER_OVERFLOWED = -1;
    private final int ERROR_USER_DELETED = -2;
    private final int ERROR_USER_REPORTED = -3;
    private final int ERROR_CONNECTION = -4;
    TextView      btn_next;


    /**
     * Values below 1 are treated as no provider. onCreate and the confirm handler then read
     * "PicaProviderID" from preferences and create a provider through the helper if the stored
     * value is also below 1.
     */
    private long mProviderId = 0;
    /**
     * Filled by the confirm OK handler from insertOrUpdateAccount, passed to the background task,
     * and saved as "PicaAccountID" only after a successful request.
     */
    private long mAccountId = 0;

    /**
     * Shown in onPreExecute and dismissed in onPostExecute, so it stays visible while the sign-in
     * runs in the background.
     */
    private MainProgress progressDlg;

    /**
     * mUserName is set to the digits-only number when the user confirms. mDomain comes from
     * GlobalConstrants.server_domain in onCreate.
     */
    String mUserName = "", mDomain = "", realPN = "";
    /**
     * Passed as the port into settingsForDomain. Nothing in this class assigns it after
     * initialization, so the port written there is 0.
     */
    int mPort = 0;

    /**
     * At most one create-account task is tracked. createNewAccount cancels a running one before
     * starting another, and onDestroy cancels it too.
     */
    private AsyncTask<String, Void, String> mCreateAccountTask = null;


    /**
     * The two vectors are parallel lists: the name at index i pairs with the value at index i. The
     * confirm handler clears both and adds "phone_format", and the background task then appends
     * "imei" before they go to signinAccount.
     */
    private Vector<String> vtoken = new Vector<String>();
    private Vector<String> vtokenValue = new Vector<String>();

    /**
     * strCode holds the dialing prefix with its leading "+", for example "+976". phone_format
     * joins it to the raw field text with a dash.
     */
    String strCode, phone_format;
    /**
     * Display names that line up by index with R.array.pica_languages_values, so lang_pos selects
     * from both arrays.
     */
    String[] lang_names;
    ImageView img_mn, img_kp, img_en;
    final Context context = this;
    /**
     * Built once in initConfirmDlg and reused. Its title, summary and content are refilled each
     * time the next button passes validation.
     */
    Dialog confirmDlg;
    ImageView imgFlag;

    /**
     * mEditCPN shows the prefix chosen in the country list. When "+Others" is chosen it is hidden,
     * and mLayoutOther with its editable code field is shown in its place.
     */
    TextView mEditCPN;
    EditText mEditPN;
    View mLayoutOther;
    EditText mEditCountryCodeOther;
    TextView mEditRegion;
    Button mBtnSignIn;

    /**
     * Assigned in onCreate after setupUI. It is only used from the next button's click, so it is
     * ready before any check runs.
     */
    PhoneNumberUtil phoneUtil;
    /**
     * Request code for CountryListActivity. onActivityResult only handles results that carry this
     * code.
     */
    final int GET_CODE = 1;

    /**
     * Index into both language arrays. The locale dialog maps 0, 1 and 2 to its three rows.
     */
    int lang_pos;

    private ImPluginHelper helper;

    /**
     * The helper is fetched with this activity as its context when the object is built, before
     * onCreate runs.
     */
    public PicaTalkRegisterActivity() {
        helper = ImPluginHelper.getInstance(this);
    }

    /**
     * Each time the screen is created it first wipes the local directory, both image caches and
     * the provider settings. It then recreates the directory, so registration starts from empty
     * local state.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mApp.deleteLocalDir();
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();
        GlobalFunc.makeLocalDir();
        mApp.resetProviderSettings();

        // Reuse a saved provider if there is one. Otherwise create one from the first provider
        // name the helper reports.
        mProviderId = mPref.getLong("PicaProviderID", -1);
        if (mProviderId < 1) {
            mProviderId = helper.createAdditionalProvider(helper.getProviderNames().get(0));
        }

        // finish() does not return, so the setup lines below still run on this pass.
        ProviderDef provider = mApp.getProvider(mProviderId);
        if (provider == null) {
            DebugConfig.error(getClass().getName(), "FirstActivity.java / provider = null");
            finish();
        }
        mDomain = GlobalConstrants.server_domain;

        // setupUI must run before the lookups below and before initConfirmDlg, because the dialog
        // handlers use mEditPN, which setupUI assigns.
        setupUI();

        // The phone step marks registration as not yet complete, and the current provider id is
        // saved with it.
        saveStep(GlobalConstrants.STEP_PHONE);
        phoneUtil = PhoneNumberUtil.getInstance();
        progressDlg = new MainProgress(this);
        progressDlg.setMessage(getString(R.string.sending));
        // The confirmation dialog is created here, hidden. It is shown only from the next button.
        initConfirmDlg();
        actionbar.setHomeButtonEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(false);

        setActionBarTitle(getString(R.string.title_pica_talk_register));
        // The manual country-code row starts hidden. Only onActivityResult shows it, when
        // "+Others" is picked.
        mLayoutOther = findViewById(R.id.layout_others_country_code);
        mLayoutOther.setVisibility(View.GONE);
        mEditCountryCodeOther = (EditText) findViewById(R.id.edit_country_code);
    }

    /**
     * Builds the reusable confirmation dialog. Cancel returns the user to the number field, and OK
     * clears the old account rows, inserts a new one and starts the server request.
     */
    private void initConfirmDlg() {
        confirmDlg = new Dialog(context);
        confirmDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDlg.setContentView(R.layout.msgdialog);
        confirmDlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Button dlg_btn_cancel = (Button)confirmDlg.findViewById(R.id.btn_cancel);
        dlg_btn_cancel.setVisibility(View.VISIBLE);
        dlg_btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting the whole number lets the user retype it at once after declining.
                mEditPN.selectAll();
                try {
                    confirmDlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Button dlg_btn_ok = (Button)confirmDlg.findViewById(R.id.btn_ok);
        dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get ContentResolver
                ContentResolver cr = getContentResolver();
                ImPluginHelper helper = ImPluginHelper.getInstance(PicaTalkRegisterActivity.this);
                // The token name and the digits-only mTokenValue set by the next button are sent
                // together to signinAccount.
                mToken = "joinRequest";
                // Example: prefix "+976" and field text "8811 2233" give "+976-8811 2233". The raw
                // field text is used here, not the digits-only form.
                phone_format = strCode + "-" + mEditPN.getText().toString();

                // Clearing first keeps repeated confirmations from piling up duplicate entries.
                // The background task appends "imei" after this.
                vtoken.clear();
                vtokenValue.clear();
                vtoken.add("phone_format");
                vtokenValue.add(phone_format);
                // Same fallback as onCreate, in case the provider id was lost before the user
                // confirmed.
                if (mProviderId < 1) {
                    mProviderId = mPref.getLong("PicaProviderID", -1);
                    if (mProviderId < 1) {
                        mProviderId = helper.createAdditionalProvider(helper.getProviderNames().get(0));
                    }
                }
                // The account username is the digits-only number, for example "97688112233".
                mUserName = mTokenValue;
                // delete Account Table
                try {
                    // Removes every row of the account table so only the account inserted next
                    // remains. A failure is printed and the insert still goes ahead.
                    cr.delete(Imps.Account.CONTENT_URI, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // The returned id is handed to the task for initUser and is saved to preferences
                // on success.
                mAccountId = ImApp.insertOrUpdateAccount(cr, mProviderId,
                        mUserName, null);
                // These two strings become params[0] and params[1] in doInBackground.
                createNewAccount("newaccount", "", mAccountId);
                try {
                    confirmDlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Taps outside the dialog do not dismiss it, so the user must press OK or Cancel.
        confirmDlg.setCanceledOnTouchOutside(false);
    }

    /**
     * Stores the current step together with the provider id, so both are read back from
     * preferences as one pair.
     */
    private void saveStep(int val) {
        mPref.putInt("STATE_STEP", val);
        mPref.putLong("PicaProviderID", mProviderId);
    }

    /**
     * Applies the locale through the application, then starts this activity again with CLEAR_TOP
     * and no animation, so the screen is laid out with the new language's resources.
     */
    private void setLocale(String locale) {
        ((ImApp) getApplication()).setNewLocale(this, locale);
        Intent intent = new Intent(context, PicaTalkRegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Inflates the layout, shows the saved language and wires the language, region, root-touch and
     * next-button handlers.
     */
    private void setupUI() {
        setContentView(R.layout.pica_talk_register);

        // When no locale has been saved yet, "mn" is used.
        String lang = mPref.getString("app_locale","mn");

        String[] rlocale = getResources().getStringArray(R.array.pica_languages_values);
        lang_names = getResources().getStringArray(R.array.pica_languages);
        int i;
        // Linear search for the saved locale. If it is not found, i ends equal to the length; with
        // three values an unknown code gives i = 3, which the check below resets to 0.
        for (i = 0; i < rlocale.length; i++) {
            if (rlocale[i].equals(lang)) break;
        }
        lang_pos = i;

        if (i == rlocale.length) {
            lang_pos = 0;
        }

        TextView spn_locale = (TextView) findViewById(R.id.txtLang);
        spn_locale.setText(lang_names[lang_pos]);

        View langView = findViewById(R.id.layoutLang);

        langView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLocale();
            }
        });

        // Opens the country list asking for a code. The pick comes back through onActivityResult
        // with GET_CODE.
        View regionView = findViewById(R.id.layoutRegion);
        regionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent_code = new Intent(PicaTalkRegisterActivity.this, CountryListActivity.class);
                intent_code.putExtra("need_what", "code");
                startActivityForResult(intent_code, GET_CODE);
            }
        });

        View root = findViewById(R.id.rootView);
        // Any touch on the root hides the soft keyboard. Returning false lets the touched child
        // still receive the event.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false; // don't consume the event
            }
        });

        mEditPN = (EditText) findViewById(R.id.edit_phonenumber);
        mEditCPN = (TextView) findViewById(R.id.viewcode);
        mEditRegion = (TextView)findViewById(R.id.txtRegion);
        imgFlag = (ImageView) findViewById(R.id.imgFlag);
        // The default flag stays until a country result supplies a flag_id.
        imgFlag.setImageDrawable(getResources().getDrawable(R.drawable.flag_mn));
        btn_next = (TextView) findViewById(R.id.btn_next);

        // Works out the prefix, rejects empty input, builds mTokenValue, validates it, saves
        // prefix and length, and then shows the confirmation dialog.
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the manual row is visible, the typed code gets a "+" added, so "976"
                // becomes "+976". Otherwise the text picked from the list is used as is.
                if (mLayoutOther.getVisibility() == View.VISIBLE) {
                    String countryCode = mEditCountryCodeOther.getText().toString();
                    if (countryCode == null || countryCode.trim().equals("")) {
                        showErrorMessage(ERROR_EMPTY_COUNTRYCODE);
                        return;
                    }
                    strCode = "+" + countryCode;
                } else {
                    strCode = mEditCPN.getText().toString();
                }

                String phoneNumber = mEditPN.getText().toString();

                if (phoneNumber == null || phoneNumber.trim().equals("")) {
                    showErrorMessage(ERROR_EMPTY_PHONENUMBER);
                    return;
                }
                // Example: "+976" plus "8811-2233" gives "+9768811-2233". Stripping every
                // non-digit leaves "97688112233".
                mTokenValue = strCode + phoneNumber;
                mTokenValue = mTokenValue.replaceAll("[^0-9]", "");
                // checkPhoneNumber reads strCode and mTokenValue, so both must be set above before
                // this call.
                if (!checkPhoneNumber()) {
                    showErrorMessage(ERROR_WRONG_PHONENUMBER);
                    return;
                } else {
                    // substring(1) drops the leading "+", for example "+976" becomes "976".
                    GlobalConstrants.PhonePrefix = strCode.substring(1);

                    // This is the length of the raw field text, so spaces or dashes the user typed
                    // are counted.
                    GlobalConstrants.PhoneNumberLength = phoneNumber.length();

                    mPref.putString("PHONE_PREFIX", GlobalConstrants.PhonePrefix);
                    mPref.putInt("PHONE_LENGTH", GlobalConstrants.PhoneNumberLength);

                    TextView title = (TextView) confirmDlg.findViewById(R.id.msgtitle);
                    title.setText(R.string.msg_title_vericode);
                    TextView summary = (TextView) confirmDlg.findViewById(R.id.summary);
                    summary.setVisibility(View.VISIBLE);
                    summary.setText(mEditPN.getText());
                    TextView content = (TextView) confirmDlg.findViewById(R.id.msgcontent);
                    content.setText(getString(R.string.msg_content_vericode));
                    // The guard avoids calling show on a dialog that is already open.
                    if (!confirmDlg.isShowing()) {
                        try {
                            confirmDlg.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

    }

    /**
     * Depends on the fields the next button sets just before calling it.
     */
    private boolean checkPhoneNumber() {
        return isValied(strCode, mTokenValue);
    }

    /**
     * Strips non-digits from the prefix, looks up every region for that calling code, and parses
     * the number under each region in turn. A parse failure returns false at once, and a prefix
     * with no digits makes Integer.parseInt throw. With no regions the loop never runs and the
     * result is false.
     */
    private boolean isValied(String strCode, String number) {
        boolean res = false;
        String s = strCode.replaceAll("[^0-9]", "");

        List<String> countries = phoneUtil.getRegionCodesForCountryCode(Integer.parseInt(s));
        String region;
        for (int i = 0; i < countries.size(); i++) {
            region = countries.get(i);
            String validated_phone_number = number;
            // Only a string of exactly 7 digits gets "02" put in front, for example "1234567"
            // becomes "021234567". The full number with its prefix digits is longer, so it is
            // parsed unchanged.
            if (validated_phone_number.length() == 7) {
                validated_phone_number = "02" + number;
            }
            Phonenumber.PhoneNumber phNumberProto = null;
            try {
                phNumberProto = phoneUtil.parse(validated_phone_number, region);
            } catch (NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
                return false;
            }
            // res is overwritten on every loop pass, so the region tried last decides the result,
            // even if an earlier region accepted the number.
            boolean isValid = phoneUtil.isValidNumber(phNumberProto);
            res = isValid;
            if (isValid) {

                String internationalFormat = phoneUtil.format(phNumberProto,
                        PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                DebugConfig.debug(getClass().getName(),
                        "valied number = " + internationalFormat);
            } else {
                // accept these +976 ranges even when the library rejects them
                if (phNumberProto.getCountryCode() == 976
                        && phNumberProto.getNationalNumber() >= 86000000
                        && phNumberProto.getNationalNumber() < 87000000) {
                    // Example: a country code of 976 with national number 86123456 lies in
                    // [86000000, 87000000), so it is accepted. 92000000 to 92999999 and 80000000
                    // to 80999999 are treated the same way.
                    res = true;
                }
                if (phNumberProto.getCountryCode() == 976
                        && phNumberProto.getNationalNumber() >= 92000000
                        && phNumberProto.getNationalNumber() < 93000000) {
                    res = true;
                }

                if (phNumberProto.getCountryCode() == 976
                        && phNumberProto.getNationalNumber() >= 80000000
                        && phNumberProto.getNationalNumber() < 81000000) {
                    res = true;
                }

                DebugConfig.debug(getClass().getName(), "invalied number = "
                        + validated_phone_number);
            }
        }
        return res;
    }

    /**
     * Opens a settings map for the current provider, applies the domain, port and security
     * settings, and closes the map afterwards.
     */
    void settingsForDomain(String domain, int port) {
        ContentResolver cr = getContentResolver();

        Cursor pCursor = cr.query(Imps.ProviderSettings.CONTENT_URI,
                new String[]{"name", "value"},
                "provider=?",
                new String[]{Long.toString(mProviderId)}, null);

        Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(
                pCursor,
                cr,
                mProviderId,
                false, // don't keep updated
                null); // no handler

        settingsForDomain(domain, port, settings);

        settings.close();
    }

    /**
     * Writes the domain and port, chooses between an explicit server and DNS SRV lookup, forces
     * TLS with certificate checks, and disallows plain authentication.
     */
    private void settingsForDomain(String domain, int port, Imps.ProviderSettings.QueryMap settings) {

        settings.setDomain(domain);
        settings.setPort(port);
        // With Tor, SRV lookup is turned off and an empty server falls back to the domain itself.
        if (settings.getUseTor()) {
            settings.setDoDnsSrv(false);
            if (settings.getServer() == null || settings.getServer().length() == 0)
                settings.setServer(domain);
        } else {
            // only bother setting DNS SRV if Tor is disabled
            if (settings.getServer() == null || settings.getServer().length() == 0) {
                // SRV lookup is enabled only when no server is set. A configured server is left as
                // is, along with its current SRV flag.
                settings.setDoDnsSrv(true);
                settings.setServer("");
            }
        }

        // always switch on TLS for accounts created here
        settings.setRequireTls(true);

        // always verify the TLS certificate
        settings.setTlsCertVerify(true);

        // plain auth is not allowed
        settings.setAllowPlainAuth(false);

        // Reloads the map so later reads see the values just written.
        settings.requery();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Results from other requests, and cancelled picks, are ignored.
        if (requestCode == GET_CODE && resultCode == RESULT_OK) {

            String strcode = intent.getStringExtra("country_code");
            String region = intent.getStringExtra("region");

            String flag_id = intent.getStringExtra("flag_id");

            // The region is stored in the database only when the picker sent one.
            if (region != null) {
                DatabaseUtils.insertOrUpdateUserRegion(getContentResolver(), region);
            }

            mEditCPN.setText(strcode);
            mEditRegion.setText(region);

            // "+Others" shows the manual row, prefilled with "976". setSelection(3) puts the
            // cursor after those three digits.
            if (strcode.equals("+Others")) {
                mLayoutOther.setVisibility(View.VISIBLE);
                mEditCPN.setVisibility(View.GONE);
                mEditCountryCodeOther.setText("976");
                mEditCountryCodeOther.requestFocus();
                mEditCountryCodeOther.setSelection(3);
            } else {
                mLayoutOther.setVisibility(View.GONE);
                mEditCPN.setVisibility(View.VISIBLE);
            }


            // flag_id arrives as a string holding a drawable resource id, which is parsed back to
            // an int.
            if (flag_id != null)
                imgFlag.setImageDrawable(getResources().getDrawable(Integer.valueOf(flag_id)));


        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here means AsyncTask calls onCancelled instead of onPostExecute, so no dialog
        // or navigation happens after the activity is gone.
        if (mCreateAccountTask != null && !mCreateAccountTask.isCancelled()) {
            mCreateAccountTask.cancel(true);
        }
    }

    /**
     * mToken names the request kind, and mTokenValue holds the digits-only phone number built by
     * the next button.
     */
    private String mToken;
    private String mTokenValue;

    /**
     * Replaces any running task with a new one that performs the sign-in off the main thread. The
     * two arguments are passed to execute as the username and password.
     */
    public void createNewAccount(String usernameNew, String passwordNew, long newAccountId) {
        if (mCreateAccountTask != null && !mCreateAccountTask.isCancelled()) {
            mCreateAccountTask.cancel(true);
        }
        mCreateAccountTask = new AsyncTask<String, Void, String>() {

            // Runs on the main thread before the background work, so the progress dialog appears
            // before the request starts.
            protected void onPreExecute() {
                try {
                    progressDlg.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Returns "result_ok", "result_overflowed", "result_deleted" or "result_reported".
            // Every other outcome, including exceptions, becomes null.
            @Override
            protected String doInBackground(String... params) {
                Imps.ProviderSettings.QueryMap settings = null;
                try {
                    if (settings == null) {
                        ContentResolver cr = getContentResolver();
                        // Loads this provider's settings and applies the domain and TLS rules
                        // before the connection uses them.
                        Cursor pCursor = cr.query(
                                Imps.ProviderSettings.CONTENT_URI,
                                new String[]{"name", "value"},
                                "provider=?",
                                new String[]{Long.toString(mProviderId)},
                                null);
                        settings = new Imps.ProviderSettings.QueryMap(pCursor,
                                cr, mProviderId,
                                false, // don't keep updated
                                null); // no handler

                        settingsForDomain(mDomain, mPort, settings);
                    }
                    // Connections are shared per domain through XmppConnection.mConnections. A new
                    // one is created and registered only when none exists yet.
                    XmppConnection xmppConn = XmppConnection.getXmppConnection(mDomain);
                    if (xmppConn == null) {
                        xmppConn = new XmppConnection(PicaTalkRegisterActivity.this);
                        XmppConnection.mConnections.put(mDomain, xmppConn);
                    }
                    xmppConn.initUser(mProviderId, newAccountId);


                    // Appended after "phone_format", so the names and values stay paired by index.
                    vtoken.add("imei");
                    vtokenValue.add(GlobalFunc.getIMEI(PicaTalkRegisterActivity.this));

                    // On success the reply is read as three parts: rlt[0] is the status, rlt[1] is
                    // compared to -1, and rlt[2] is a LockedUserState ordinal. For example,
                    // {"result_ok", "-1", "1"} selects LockedUserState.values()[1].
                    String rlt[] = xmppConn.signinAccount(settings, params[0],
                            params[1], mToken, mTokenValue, vtoken, vtokenValue
                    );

                    // The connection is logged out as soon as the reply is in hand, before the
                    // reply is inspected.
                    xmppConn.logout();

                    if (rlt == null) {
                        DebugConfig.error(getClass().getName(),
                                "FirstActivity.java / doInBackgournd() Exception ");
                        return null;
                    } else if (!rlt[0].equals("result_ok")) {
                        DebugConfig.debug(getClass().getName(),
                                "FirstActivity.java / doInBackground() error : " + rlt[0]);
                        return null;
                    } else {
                        if (Integer.valueOf(rlt[1]) > -1) {
                            return "result_ok";
                        } else {
                            GlobalConstrants.LockedUserState error_state =
                                    GlobalConstrants.LockedUserState.values()[Integer.valueOf(rlt[2])];
                            if (error_state == GlobalConstrants.LockedUserState.OVERFLOWED) {
                                return "result_overflowed";
                            } else if (error_state == GlobalConstrants.LockedUserState.DELETED) {
                                return "result_deleted";
                            } else if (error_state == GlobalConstrants.LockedUserState.REPORTED) {
                                return "result_reported";
                            }
                            return null;
                        }
                    }

                } catch (Exception e) {
                    // Any exception is logged, and the method then falls through to return null,
                    // which onPostExecute shows as a connection error.
                    DebugConfig.error("IQ_PicaTalkRegister", "Exception = "
                            + e.toString());
                } finally {
                    // Runs on every path, so the settings map opened above is closed even after an
                    // exception or an early return.
                    if (settings != null) {
                        settings.close();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread. It dismisses the progress dialog, then shows an error
                // or moves on to verification.
                super.onPostExecute(result);

                if (progressDlg != null && progressDlg.isShowing()) {
                    progressDlg.dismiss();
                }

                if (result != null)
                {
                    // A result containing this text is shown as a connection error rather than
                    // matched against the known result strings.
                    if (result.contains("XMPPError connecting to")) {
                        showErrorMessage(ERROR_CONNECTION);
                    } else {
                        if (result.equals("result_ok")) {

                            // The digits-only number is what gets stored as the user's phone.
                            DatabaseUtils.insertOrUpdateUserPhone(getContentResolver(), mTokenValue);


                            // These preferences carry the phone format, provider and account ids
                            // forward to the verification step.
                            mPref.putString("PHONE_NUMBER_FORMAT", phone_format);
                            mPref.putLong("PicaProviderID", mProviderId);
                            mPref.putLong("PicaAccountID", mAccountId);

                            Intent intent = new Intent(PicaTalkRegisterActivity.this, VerifyActivity.class);
                            startActivity(intent);
                            PicaTalkRegisterActivity.this.finish();

                        } else if (result.equals("result_overflowed")) {
                            showErrorMessage(ERROR_USER_OVERFLOWED);
                            return;
                        } else if (result.equals("result_deleted")) {
                            showErrorMessage(ERROR_USER_DELETED);
                            return;
                        } else if (result.equals("result_reported")) {
                            showErrorMessage(ERROR_USER_REPORTED);
                            return;
                        }
                    }
                } else {
                    // A null result covers server errors, locked states that match no known value,
                    // and exceptions, and all of them show the connection-error dialog.
                    showErrorMessage(ERROR_CONNECTION);
                    return;
                }

            }


        };
        mCreateAccountTask.execute(usernameNew, passwordNew);
    }

    /**
     * Builds a new dialog on every call. The title starts as R.string.vericode and is replaced
     * according to the code; a code matching none of the branches keeps that title and the
     * layout's own content.
     */
    private void showErrorMessage(int val) {
        final Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.msgdialog);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
        title.setText(R.string.vericode);
        TextView content = (TextView) dlg.findViewById(R.id.msgcontent);

        if (val == ERROR_CONNECTION) {
            title.setText(R.string.title_connectError);
            content.setText(R.string.content_connectError);
        } else if (val == ERROR_WRONG_PHONENUMBER) {
            title.setText(R.string.msg_invalidnumber);
            content.setText(R.string.msg_invalidcontent);
        } else if (val == ERROR_WRONG_PHONE_FORMAT) {
            title.setText(R.string.msg_invalidnumber);
            content.setText(R.string.format_phonenumber);
        } else if (val == ERROR_EMPTY_COUNTRYCODE) {
            title.setText(R.string.msg_invalidnumber);
            content.setText(R.string.msg_input_countrycode);
        } else if (val == ERROR_EMPTY_PHONENUMBER) {
            title.setText(R.string.msg_invalidnumber);
            content.setText(R.string.msg_input_phonenumber);
        }
        else if (val == ERROR_USER_OVERFLOWED) {
            title.setText(R.string.msg_title_error);
            content.setText(R.string.msg_content_user_overflowed);
        } else if (val == ERROR_USER_DELETED) {
            title.setText(R.string.msg_title_error);
            content.setText(R.string.msg_content_user_deleted);
        } else if (val == ERROR_USER_REPORTED) {
            title.setText(R.string.msg_title_error);
            content.setText(R.string.msg_content_user_reported);
        }

        // OK only dismisses the dialog; no state changes here.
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

        dlg.setCanceledOnTouchOutside(false);
        try {
            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the current language with the selected icon. Picking a row moves the mark, updates
     * lang_pos, closes the dialog and applies the choice through disp_lang.
     */
    private void showLocale() {
        final Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.locale);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        RelativeLayout lyt_mn = (RelativeLayout) dlg.findViewById(R.id.lyt_mn);
        RelativeLayout lyt_kp = (RelativeLayout) dlg.findViewById(R.id.lyt_kp);
        RelativeLayout lyt_en = (RelativeLayout) dlg.findViewById(R.id.lyt_en);

        img_mn = (ImageView) dlg.findViewById(R.id.img_mn);
        img_kp = (ImageView) dlg.findViewById(R.id.img_kp);
        img_en = (ImageView) dlg.findViewById(R.id.img_en);

        if (lang_pos == 0) {
            img_mn.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
            img_kp.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
            img_en.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
        } else if (lang_pos == 1) {
            img_kp.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
            img_mn.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
            img_en.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
        } else if (lang_pos == 2) {
            img_en.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
            img_kp.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
            img_mn.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
        }


        lyt_mn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                img_mn.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
                img_kp.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
                img_en.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
                // Row 0; disp_lang uses this index to pick the locale value.
                lang_pos = 0;
                try {
                    dlg.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                disp_lang();
            }
        });

        lyt_kp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        });

        lyt_en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        });

        try {
            dlg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Saves the locale value at lang_pos under "app_locale", which setupUI reads when the screen
     * is next built, and then restarts the screen through setLocale.
     */
    private void disp_lang() {
        String[] locale = getResources().getStringArray(R.array.pica_languages_values);

        mPref.putString("app_locale", locale[lang_pos]);
        setLocale(locale[lang_pos]);

    }
}
