/*
 * Shows a list of nearby users found around the device's last known location, filtered by sex, by
 * online state or not at all. showNearby starts LoadLocationData, which polls the app for a
 * location on a background thread and, once it has one, starts FindTask. FindTask asks the server
 * connection for matches, fills in nickname and greeting from the local contacts provider, and
 * hands each contact to the adapter through publishProgress. The chosen filter is held in
 * mFindOption, saved under "nearby_option_key" and picked from an action bar popup, and changing
 * it re-runs the whole chain. Both tasks share one progress dialog, and back or up cancels
 * whichever task is still running.
 */
package com.norvaro.pica.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.Contact;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.views.FindFriendView;
import com.norvaro.pica.views.QuickActionItem;
import com.norvaro.pica.views.QuickActionPopup;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class NearbyActivity extends BaseActivity implements View.OnClickListener
{

    TextView findEmptyView;
    ListView mListView;
    View mListLayout;

    MainProgress mProgressDlg;
    /**
     * Set true when FindTask begins and false when it ends; the background loop in FindTask
     * returns early as soon as it reads false.
     */
    boolean isFinding;

    /**
     * Raw search result. FindTask replaces it with an empty list in onPreExecute and with the
     * server's list in doInBackground, so whether it is empty decides the "N" result.
     */
    List<Contact> resultFriendList=new ArrayList<Contact>();

    LoadLocationData mLoadLocationData;
    FindTask mFindTask;
    /**
     * Stays -1 until it is read from the "PicaProviderID" preference in onCreate; FindTask uses it
     * to pick the connection it queries.
     */
    long mProviderId = -1;

    /**
     * Filter values stored in mFindOption and in the "nearby_option_key" preference, and switched
     * on by setNearbyTitle and FindTask; mFindOption starts at 3, OPTION_ALL.
     */
    final int OPTION_MALE = 0;
    final int OPTION_FEMALE = 1;
    final int OPTION_ONLINE = 2;
    final int OPTION_ALL = 3;
    private int mFindOption = 3;

    /**
     * Action ids of the popup items, kept apart from the OPTION_ values; the popup listener maps
     * 1, 2, 4 and 5 to options 0 to 3.
     */
    private int ID_MALE = 1;
    private int ID_FEMALE = 2;
    private int ID_ONLINE = 4;
    private int ID_ALL = 5;

    FindFriendAdapter mFindFriendAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby_friends);

        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.nearby_title));

        findEmptyView = (TextView) findViewById(R.id.emptyView);
        findEmptyView.setText("");
        mListView = (ListView) findViewById(R.id.listView);
        // The empty view starts blank so the list shows no message while a search runs; FindTask
        // sets the text only when the answer is empty.
        mListView.setEmptyView(findEmptyView);

        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true));

        mFindFriendAdapter = new FindFriendAdapter(this);

        mListView.setAdapter(mFindFriendAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Contact contact = (Contact)mFindFriendAdapter.getItem(position);

                if(contact != null){

                    try{
                        // Only contacts with a non-blank name open a profile; a null or
                        // whitespace-only name makes the tap do nothing.
                        if(contact.getName()!=null&& !contact.getName().trim().equals(""))
                            showMiniProfile(contact);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

            }
        });

        mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                true, true));

        mListLayout = findViewById(R.id.listLayout);
        mProgressDlg = new MainProgress(this);

        mProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
                // Reacts only on key release, so one press triggers one cancel. Returning false
                // leaves the dialog's own back handling in place, so the dialog closes too.
                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                    onBackPressed();
                }
                return false;
            }
        });

        mProviderId = mPref.getLong("PicaProviderID", -1);
        isFinding = false;
        int option = mPref.getInt("nearby_option_key", -1);
        // A stored value of -1 means nothing was saved and keeps the default OPTION_ALL; a saved
        // value from 0 to 3 restores the last filter.
        if(option >= 0){
            mFindOption = option;
        }

        try{
            // Starts the first search at once; an exception is only printed, which leaves the
            // screen open with an empty list.
            showNearby();
        }catch(Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Built in initMorePopWindow, which runs from onCreateOptionsMenu, so it stays null until the
     * options menu exists; the option item handler shows it.
     */
    QuickActionPopup moreActionPopup = null;

    private void initMorePopWindow(){

        // White unless the theme supplies a color state list, in which case its default color is
        // used for all four items.
        int textColor = getResources().getColor(R.color.white);
        ColorStateList  colorStateList = mApp.getThemeColorStateList("thm_action_bar_drop_down_item_text_color", true);
        if(colorStateList!=null){
            textColor = colorStateList.getDefaultColor();
        }

        // create male item
        QuickActionItem maleItem = null;
        // Each of the four items takes its icon from the theme when the theme has one and
        // otherwise falls back to a bundled drawable.
        Drawable maleBG = mApp.getThemeDrawable("thm_action_bar_drop_down_male_icon", true);
        if(maleBG!=null){
            maleItem = new QuickActionItem(ID_MALE, getString(R.string.nearby_option_male),maleBG, textColor);
        }else{
            maleItem = new QuickActionItem(ID_MALE, getString(R.string.nearby_option_male),getResources().getDrawable(R.drawable.action_bar_nearby_drop_male),textColor);
        }

        // create female item
        QuickActionItem femaleItem = null;
        Drawable femaleBG = mApp.getThemeDrawable("thm_action_bar_drop_down_female_icon", true);
        if(femaleBG!=null){
            femaleItem = new QuickActionItem(ID_FEMALE, getString(R.string.nearby_option_female), femaleBG, textColor);
        }else{
            femaleItem = new QuickActionItem(ID_FEMALE, getString(R.string.nearby_option_female),getResources().getDrawable(R.drawable.action_bar_nearby_drop_female),textColor);
        }

        // create online item
        QuickActionItem onlineItem = null;
        Drawable onlineBG = mApp.getThemeDrawable("thm_action_bar_drop_down_online_friend_icon", true);
        if(onlineBG!=null){
            onlineItem = new QuickActionItem(ID_ONLINE, getString(R.string.nearby_option_online), onlineBG, textColor);
        }else{
            onlineItem = new QuickActionItem(ID_ONLINE, getString(R.string.nearby_option_online), getResources().getDrawable(R.drawable.friends_drop_online_icon),textColor);
        }

        // create all Friend item
        QuickActionItem allItem = null;
        Drawable allBG = mApp.getThemeDrawable("thm_action_bar_drop_down_all_friend_icon", true);
        if(allBG !=null){
            allItem = new QuickActionItem(ID_ALL, getString(R.string.nearby_option_all), allBG, textColor);
        }else{
            allItem = new QuickActionItem(ID_ALL, getString(R.string.nearby_option_all), getResources().getDrawable(R.drawable.friends_drop_all_icon),textColor);
        }

        moreActionPopup = new QuickActionPopup(this, 1);

        moreActionPopup.addActionItem(maleItem);
        moreActionPopup.addActionItem(femaleItem);
        moreActionPopup.addActionItem(onlineItem);
        moreActionPopup.addActionItem(allItem);

        moreActionPopup.setOnActionItemClickListener(new QuickActionPopup.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickActionPopup source, int pos, int actionId) {

                // Maps the action id back to a filter; an unknown id leaves mFindOption unchanged
                // but still saves it and searches again.
                if(actionId == ID_MALE) {
                    mFindOption = OPTION_MALE;
                } else if (actionId == ID_FEMALE){
                    mFindOption = OPTION_FEMALE;
                }else if(actionId == ID_ONLINE){
                    mFindOption = OPTION_ONLINE;
                }else if(actionId == ID_ALL){
                    mFindOption = OPTION_ALL;
                }

                // Saved before the search so that onCreate restores this filter next time.
                mPref.putInt("nearby_option_key", mFindOption);

                try{
                    showNearby();
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        moreActionPopup.setOnDismissListener(new QuickActionPopup.OnDismissListener() {

            @Override
            public void onDismiss() {

            }
        });

        // Only a themed background replaces the popup's default one; the up and down arrow
        // drawables are passed as null.
        Drawable itemBG = mApp.getThemeDrawable("thm_action_bar_drop_down_item_bg", true);
        if(itemBG!=null){
            Drawable upDownArrow = null;
            moreActionPopup.setBackgroundDrawables(itemBG, upDownArrow, upDownArrow);
        }
    }

        @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.nearby_menu,menu);

        MenuItem optionMenu = menu.findItem(R.id.action_nearby_option);
        // The themed icon replaces the menu's own icon only when the theme has one.
        Drawable bg = mApp.getDrawable("thm_action_bar_more_icon",true);
        if(bg!=null)
            optionMenu.setIcon(bg);
        initMorePopWindow();
        return super.onCreateOptionsMenu(menu);
    }

    public void onClick(View v) {

    }

    private class FindFriendAdapter extends BaseAdapter
    {
        List<Contact> mData;

        /**
         * The context argument is not kept; rows are inflated through the activity's
         * getLayoutInflater.
         */
        public FindFriendAdapter(Context context) {
           mData=new ArrayList<Contact>();
        }

        /**
         * Does not refresh the list; onProgressUpdate calls notifyDataSetChanged after each add.
         */
        public void addItem(Contact contact) {
            mData.add(contact);
        }

        /**
         * Clears and refreshes at once, so old results vanish as soon as a new search begins.
         */
        public void removeAll(){
            mData.clear();
            notifyDataSetChanged();
        }

        public int getCount() {
            return mData==null?0:mData.size();
        }

        public Object getItem(int position) {
            return mData==null?null:mData.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            FindFriendView view;
            // Recycled rows are cast back to FindFriendView, so the row layout must have
            // FindFriendView as its root.
            if (convertView != null) {
                view = (FindFriendView) convertView;
            } else {
                view = (FindFriendView) getLayoutInflater().inflate(R.layout.find_friend_view,
                        parent, false);
            }

            Contact contact = null;
            // An empty list or an out-of-range position leaves contact null, and the row is
            // returned unbound, showing whatever a recycled view held.
            try {
                if(mData!=null && mData.size()>0)
                    contact=mData.get(position);
            }catch(Exception e){
                e.printStackTrace();
            }

            if(contact!=null){
                // Binds with mode 1 and the distance label built by showDistance.
                view.bind(contact, 1,showDistance(contact.getDistance()));
            }

            return view;
        }
    }

    private  void showMiniProfile(Contact contact){

        Intent intent = new Intent(NearbyActivity.this, FriendProfileActivity.class);

        // The contact reaches FriendProfileActivity through its static field, which is set before
        // startActivity so the new screen can read it.
        FriendProfileActivity.contact = contact;
        startActivity(intent);
    }

    private void setNearbyTitle(int option){
        // Initialize the text and the ImageSpan
        Spannable text = new SpannableString(getString(R.string.nearby_title) + " aa");

        // " aa" was appended so the image span below can cover its last two characters; the space
        // keeps the icon apart from the title.
        ColorStateList  colorStateList = mApp.getThemeColorStateList("thm_action_bar_title_font_color", true);
        if(colorStateList!=null){
            text.setSpan(new ForegroundColorSpan(colorStateList.getDefaultColor()), 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }else{
            // With no themed title color, the whole title is drawn in opaque white.
            text.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        Drawable bg = null;
        // Picks the selected-state icon for the filter; a value outside 0 to 3 leaves bg null, so
        // no image span is set.
        switch (option) {
            case OPTION_MALE :
                bg = getResources().getDrawable(R.drawable.action_bar_nearby_drop_male_p);
                break;
            case OPTION_FEMALE :
                bg = getResources().getDrawable(R.drawable.action_bar_nearby_drop_female_p);
                break;
            case OPTION_ONLINE :
                bg = getResources().getDrawable(R.drawable.friends_drop_online_sel_icon);
                break;
            case OPTION_ALL :
                bg = getResources().getDrawable(R.drawable.friends_drop_all_sel_icon);
                break;
            default :
                break;
        }

        try{
            if(bg!=null){
                // ImageSpan draws the drawable within its bounds, so they are set to its intrinsic
                // size first.
                bg.setBounds(0, 0, bg.getIntrinsicWidth(), bg.getIntrinsicHeight());
                // Covers the last two characters, the "aa", with the icon aligned to the text
                // bottom.
                text.setSpan(new ImageSpan(bg, ImageSpan.ALIGN_BOTTOM), text.length() - 2,
                        text.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            actionbar.setTitle(text);
        }catch(Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void onBackPressed() {

        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so dropping both tasks
        // here keeps their result handlers from touching the closing screen.
        if (mLoadLocationData != null && !mLoadLocationData.isCancelled()) {
            mLoadLocationData.cancel(true);
            mLoadLocationData = null;
        }

        if (mFindTask != null && !mFindTask.isCancelled()) {
            mFindTask.cancel(true);
            mFindTask = null;
        }

        if (mProgressDlg!=null&&mProgressDlg.isShowing()&&!isFinishing()) {
            mProgressDlg.dismiss();
            // Nulling the dialog makes any later task skip it, because both tasks check for null
            // before showing or dismissing it.
            mProgressDlg = null;
        }

        super.onBackPressed();
    }

    private void showNearby() throws Exception {

        // The title is set before the login check, so the filter icon changes even when no search
        // runs.
        setNearbyTitle(mFindOption);

        if(resultFriendList == null)
            resultFriendList = new ArrayList<Contact>();

        // Without a server login it shows a network error toast and returns without starting a
        // task.
        if (!mApp.isServerLogined()) {
            GlobalFunc.showToast(this, R.string.network_error, false);
            return;
        }

        // An earlier location task that is still polling is cancelled, so only one search chain
        // runs at a time.
        if (mLoadLocationData != null && !mLoadLocationData.isCancelled()) {
            mLoadLocationData.cancel(true);
            mLoadLocationData = null;
        }

        mLoadLocationData = new LoadLocationData();
        mLoadLocationData.execute();

    }


    private class LoadLocationData extends AsyncTask<Void, Void, Location> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the shared dialog with a location message unless it was dropped on back or the
            // activity is finishing.
            if (mProgressDlg != null) {
                mProgressDlg.setMessage(getString(R.string.loading_location_data));
                if (!mProgressDlg.isShowing() && !isFinishing()) {
                    mProgressDlg.show();
                }
            }

        }

        @Override
        protected Location doInBackground(Void... params) {

            Location locationData = null;
            int i = 0;
            // Tries up to 100 times with 600 ms sleeps between tries, so it waits about 60 seconds
            // at most. cancel(true) interrupts the sleep and the isCancelled check ends the loop.
            while (i < 100 && !isCancelled()) {
                locationData = ImApp.getInstance().getLastLocation();
                if (locationData != null) {
                    break;
                }
                try {
                    Thread.sleep(600);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i++;
            }

            return locationData;
        }

        @Override
        protected void onPostExecute(Location result) {
            super.onPostExecute(result);
            // With no location the dialog closes and GlobalFunc.enableLocation is called; no
            // search starts.
            if (result == null) {
                if (mProgressDlg != null && mProgressDlg.isShowing() && !isFinishing()) {
                    mProgressDlg.dismiss();
                }
                GlobalFunc.enableLocation(NearbyActivity.this);
            } else {
                // The dialog stays open and FindTask's onPreExecute changes its message; a
                // previous FindTask is cancelled before the new one replaces it in mFindTask.
                if (mFindTask != null && !mFindTask.isCancelled()) {
                    mFindTask.cancel(true);
                }

                findEmptyView.setText("");
                mFindTask = new FindTask();
                mFindTask.execute(result);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int menuId = item.getItemId();

        switch (menuId) {

            case android.R.id.home:

                // Cancels the location task and the search before finish().
                if (mLoadLocationData != null && !mLoadLocationData.isCancelled()) {
                    // Unlike onBackPressed, this path keeps both task references and the dialog,
                    // and leaves the screen through finish.
                    mLoadLocationData.cancel(true);
                }
                if (mFindTask!=null&&!mFindTask.isCancelled()) {
                    mFindTask.cancel(true);
                }

                finish();

                break;

            case R.id.action_nearby_option :
                // The popup is anchored to the menu item's own view, found by the same id as the
                // menu item.
                View moreMenuItemView = findViewById(R.id.action_nearby_option);
                moreActionPopup.show(moreMenuItemView);

                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Rounds up to the next 100 m below 1000 and to the next whole km from 1000, so for a
     * non-negative dis the label always exceeds the real distance. For example 250 gives iDis 2
     * and "300m", 999 gives "1000m", 1000 gives iDis 10 and then 1000/1000 = 1, so "2km", and
     * 12345 gives "13km".
     */
    private String showDistance(double dis) {
        int iDis = (int) (dis / 100);
        String res;

        if (iDis < 10) {
            res = Integer.toString((iDis + 1) * 100);
            res += "m";

        } else {

            iDis = (int) (dis / 1000);
            res = Integer.toString(iDis + 1);
            res += "km";
        }

        String within = getResources().getString(R.string.within);

        // The localized word goes before the number only when it is exactly "Within"; any other
        // text is placed after it.
        if(within.equals("Within")){
            res = within + " " + res;
        }else{
            res = res + " " + within;
        }

        return res;
    }

    private class FindTask extends AsyncTask<Location, Contact, String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDlg != null) {
                mProgressDlg.setMessage(getString(R.string.nearby_finding_friends));
                if (!mProgressDlg.isShowing() && !isFinishing()) {
                    mProgressDlg.show();
                }
            }
            // Runs on the UI thread before the search, resetting the empty text, the flag, the
            // result list and the adapter.
            findEmptyView.setText("");
            isFinding = true;
            resultFriendList = new ArrayList<Contact>();
            mFindFriendAdapter.removeAll();

        }

        @Override
        protected String doInBackground(Location... params) {

            // With no connection for mProviderId it returns null. onPostExecute treats null like a
            // found result rather than "N", so no empty-result text is shown.
            IImConnection conn = mApp.getConnection(mProviderId);
            if (conn == null) {
                return null;
            }

            try {

                // OPTION_ALL and any unknown value fall through to the default and send "All".
                String option = "All";

                switch (mFindOption) {
                    case OPTION_MALE :
                        option = "Male";
                        break;
                    case OPTION_FEMALE :
                        option = "Female";
                        break;
                    case OPTION_ONLINE :
                        option = "Online";
                        break;
                    default :
                        break;
                }

                Location location = params[0];

                if (location != null) {

                     // Runs off the UI thread and replaces resultFriendList. If it throws, the
                     // list is still the empty one from onPreExecute and the task ends with "N".
                     resultFriendList = conn.getFindFriendManager().getFindedFriends("Nearby", option, String.valueOf(location.getLatitude()),
                            String.valueOf(location.getLongitude()));

                }

            } catch (Exception e){
                e.printStackTrace();
            }

            List<Contact> foundList = resultFriendList;
            if (foundList!=null&&!foundList.isEmpty()) {
                for (int i = 0; i < foundList.size(); i++) {

                    Contact contact = foundList.get(i);
                    if(contact!=null){
                        // Once isFinding is cleared the loop stops and returns "Y", keeping the
                        // contacts already published.
                        if(isFinding == false){
                            return "Y";
                        }

                        String address = contact.getAddress().getAddress();

                        if(address!=null){

                            Cursor c = null;
                            try{
                                // Looks up the found user by username in the local contacts
                                // provider to add what the local list knows about them.
                                c = getContentResolver().query(Imps.Contacts.CONTENT_URI, new String[]{"subscriptionType",
                                                "nickname", "type", "subscriptionMessage"},
                                        "username=?", new String[]{address}, null);

                                // A matching row sets sub_type, nickname and greeting; with no
                                // row, sub_type is set to 0.
                                if (c != null && c.moveToFirst()) {

                                    int sub_type = c.getInt(0);
                                    String nickName = c.getString(1);
                                    String subMessage = c.getString(3);
                                    contact.sub_type = sub_type;
                                    if (sub_type == 3){
                                        contact.setGreeting(subMessage);
                                    }

                                    if(nickName!=null){
                                        contact.setName(nickName);
                                    }

                                    if(subMessage!=null){
                                        contact.setGreeting(subMessage);
                                    }
                                }else{
                                    contact.sub_type = 0;
                                }
                            }catch (Exception e){
                                DebugConfig.debug("NearbyActivity","FindTask",e);
                            } finally{
                                // Closed in finally, so the cursor is released even when the query
                                // or a read throws.
                                if (c != null) {
                                    c.close();
                                }
                            }

                            // Each contact goes to the UI thread one at a time. The adapter is
                            // told to refresh as each one is added.
                            publishProgress(contact);
                        }
                    }

                }

                // "Y" for a non-empty list, including an early stop; "N" only for a null or empty
                // list.
                return "Y";

            } else {
                return "N";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mProgressDlg != null && mProgressDlg.isShowing() && !isFinishing()) {
                mProgressDlg.dismiss();
            }

            // "N" shows the no-result text and resets the "sent_location" preference to 0. Any
            // other result, null included, refreshes the list and scrolls to the top.
            if (result!=null && result.equals("N")) {
                findEmptyView.setText(R.string.search_no_result);
                mPref.putInt("sent_location", 0);
            } else {
                mFindFriendAdapter.notifyDataSetChanged();
                if(mListView.getCount()>0)
                    mListView.setSelection(0);
            }

            isFinding = false;

        }

        @Override
        protected void onProgressUpdate(Contact... contacts) {
            super.onProgressUpdate(contacts);
            try {
                // Contacts that arrive after a cancel or while the activity is finishing are
                // dropped.
                if (!isCancelled() && !isFinishing()) {
                    mFindFriendAdapter.addItem(contacts[0]);
                    mFindFriendAdapter.notifyDataSetChanged();
                }
            }catch(Exception e){
                e.printStackTrace();
            }

        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Walks the view tree depth first, clearing each background's callback, and removes a group's
     * children only after they have all been visited.
     */
    private void unbindDrawables(View view) {

        if(view != null) {

            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }

            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }

                ((ViewGroup) view).removeAllViews();
            }
        }
    }

}
