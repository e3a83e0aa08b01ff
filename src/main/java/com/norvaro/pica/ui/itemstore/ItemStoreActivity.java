/*
 * Shows the item store as four fragment tabs in a pager and keeps those fragments in step with
 * download and purchase events. Events arrive from two sources: NotificationCenter callbacks and a
 * "file_up_down_load" broadcast. Both look up fragments by tab position through
 * TabsAdapter.getFragment and pass item state changes to any fragment that exists. The observers
 * and the receiver are registered in onCreate only after the login check passes, and they are
 * removed in onDestroy. An action bar button opens a popup menu that starts the screens listing
 * the user's own items.
 */
package com.norvaro.pica.ui.itemstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;
import com.norvaro.pica.ui.mypage.MyChipActivity;
import com.norvaro.pica.ui.mypage.MyEmoticonsActivity;
import com.norvaro.pica.ui.mypage.MyGiftActivity;
import com.norvaro.pica.ui.mypage.MyThemesActivity;
import com.norvaro.pica.views.CustomViewPager;
import com.norvaro.pica.views.PagerSlidingTabStripItemStore;
import com.norvaro.pica.views.QuickActionItem;
import com.norvaro.pica.views.QuickActionPopup;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ItemStoreActivity extends BaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener,
        NotificationCenter.NotificationCenterDelegate
{
    /**
     * The tab strip builds its header views from this adapter through getPageView.
     */
    TabsAdapter mTabsAdapter;
    CustomViewPager mViewPager;
    PagerSlidingTabStripItemStore tabs;

    /**
     * Ids for the popup entries. onItemClick compares the clicked action id against these to
     * choose which activity to start.
     */
    private int ACTION_MENU_ID_CHIP = 1;
    private int ACTION_MENU_ID_EMOTICON = 2;
    private int ACTION_MENU_ID_THEME = 3;
    private int ACTION_MENU_ID_GIFT = 4;

    /**
     * Set once the tab at position 2 is selected. Nothing in this class clears it.
     */
    boolean isSelectedEmoti = false;
    DownloadBroadcastReceiver mDownloadBroadcaseReceiver = null;
    /**
     * True between onResume and onPause, and read through isActivityFront.
     */
    boolean isFront = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String api_key = ImApp.getInstance().api_key;
        // Runs first-time setup when either last-seen timestamp is still zero. onDestroy saves
        // these timestamps once they are positive.
        if (mApp.last_sticker_time == 0 || mApp.last_theme_time == 0)
        {
            mApp.checkFirstSetting();
        }

        // Without a server login, nothing is built or registered and the activity finishes. This
        // is why onDestroy checks the receiver for null before unregistering it.
        if (!mApp.isServerLogined())
        {
            GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
            finish();
        }
        else
        {
            if (api_key == null)
            {
                api_key = mPref.getString("api_key", null);
            }

            // Clears the store's notification count, then broadcasts "broadcast_update_widget" so
            // any receiver for that action can redraw.
            Imps.Notifications.removeNotificationCount(cr,
                    "more", "itemstore", 0);

            Intent intent = new Intent("broadcast_update_widget");
            sendBroadcast(intent);

            setContentView(R.layout.item_store_activity);

            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            this.setActionBarTitle(getString(R.string.title_item_store));

            tabs = (PagerSlidingTabStripItemStore) findViewById(R.id.tabs);
            mViewPager = (CustomViewPager) findViewById(R.id.pager);
            // With four tabs, a limit of 4 keeps every page's fragment alive after it is first
            // created, so getFragment can find all of them.
            mViewPager.setOffscreenPageLimit(4);
            mTabsAdapter = new TabsAdapter(this, mViewPager);

            // Tabs are added before setViewPager so the strip sees all four pages when it builds
            // its headers.
            addTabs();
            tabs.setViewPager(mViewPager);
            tabs.setOnPageChangeListener(this);

            // Jumping to page 1 and back to 0 is a real page change, so the pager reports it and
            // onPageSelected(0) colors the first tab. Setting page 0 directly while already on
            // page 0 would trigger no callback.
            mViewPager.setCurrentItem(1);
            mViewPager.setCurrentItem(0);
            mViewPager.setPagingEnabled(false);

            IntentFilter filter = new IntentFilter("file_up_down_load");
            mDownloadBroadcaseReceiver = new DownloadBroadcastReceiver();
            // Only senders that hold the IM_SERVICE permission can deliver this broadcast to the
            // receiver.
            registerReceiver(mDownloadBroadcaseReceiver, filter, com.norvaro.pica.Manifest.permission.IM_SERVICE, null);

            // Ids handled in didReceivedNotification. Each observer added here is removed again in
            // onDestroy.
            NotificationCenter.getInstance().addObserver(this,
                    60000);
            NotificationCenter.getInstance().addObserver(this, 60001);
            NotificationCenter.getInstance().addObserver(this,
                    60002);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds one always-shown action item and rebuilds the popup menu every time the options
        // menu is created. This guarantees moreActionPopup exists before the item can be selected.
        menu.add(0, R.id.action_more_option, 0, R.string.str_my_items).setIcon(mApp.getThemeDrawable("thm_action_bar_more_icon", true))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        initMorePopWindow();
        return super.onCreateOptionsMenu(menu);
    }

    QuickActionPopup moreActionPopup = null;

    /**
     * Colors the popup text from the theme, falling back to white when the theme has no color list
     * for drop-down text.
     */
    private void initMorePopWindow()
    {
        int themeTextColor = getResources().getColor(R.color.white);
        ColorStateList theme_color = mApp.getThemeColorStateList(
                "thm_action_bar_drop_down_item_text_color", true);
        if (theme_color != null)
        {
            themeTextColor = theme_color.getDefaultColor();
        }

        QuickActionItem chipItem = new QuickActionItem(ACTION_MENU_ID_CHIP,
                getString(R.string.str_my_chips), null,
                themeTextColor);

        QuickActionItem itemItem = new QuickActionItem(ACTION_MENU_ID_EMOTICON,
                getString(R.string.str_my_items), null,
                themeTextColor);

        QuickActionItem themeItem = new QuickActionItem(ACTION_MENU_ID_THEME,
                getString(R.string.str_my_themes), null,
                themeTextColor);

        QuickActionItem giftItem = new QuickActionItem(ACTION_MENU_ID_GIFT,
                getString(R.string.str_my_gifts), null,
                themeTextColor);

        moreActionPopup = new QuickActionPopup(this, 1);

        moreActionPopup.addActionItem(chipItem);
        moreActionPopup.addActionItem(itemItem);

        //set listnener for item click
        moreActionPopup.setOnActionItemClickListener(new QuickActionPopup.OnActionItemClickListener()
        {
            // Starts the activity that matches the clicked action id. Ids with no match do
            // nothing.
            @Override
            public void onItemClick(QuickActionPopup source, int pos, int actionId)
            {
                if (actionId == ACTION_MENU_ID_CHIP)
                {
                    Intent intent = new Intent(ItemStoreActivity.this, MyChipActivity.class);
                    startActivity(intent);
                }
                else if (actionId == ACTION_MENU_ID_EMOTICON)
                {
                    Intent intent = new Intent(ItemStoreActivity.this, MyEmoticonsActivity.class);
                    startActivity(intent);
                }
                else if (actionId == ACTION_MENU_ID_THEME)
                {
                    Intent intent = new Intent(ItemStoreActivity.this, MyThemesActivity.class);
                    startActivity(intent);
                }
                else if (actionId == ACTION_MENU_ID_GIFT)
                {
                    Intent intent = new Intent(ItemStoreActivity.this, MyGiftActivity.class);
                    startActivity(intent);
                }
            }
        });
        moreActionPopup.setOnDismissListener(new QuickActionPopup.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
            }
        });

        // A themed background is applied only when the theme supplies one. Otherwise the popup
        // keeps its default look.
        Drawable drawable = mApp.getThemeDrawable(
                "thm_action_bar_drop_down_item_bg", true);
        if (drawable != null)
        {
            moreActionPopup.setBackgroundDrawables(drawable, null, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
        // Anchors the popup to the view of the action item added in onCreateOptionsMenu.
        case R.id.action_more_option:
            View moreMenuItemView = findViewById(R.id.action_more_option);
            moreActionPopup.show(moreMenuItemView);
            break;
        // The home/up button simply closes the store.
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        view.getId();
    }

    public boolean isActivityFront()
    {
        return isFront;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isFront = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isFront = true;

        // Refreshes every tab fragment that already exists. A null result means that page's
        // fragment has not been created yet. Each cast depends on the position order set in
        // addTabs. Reflection failures in getFragment are not caught here.
        ItemStoreBestFragment fragment = null;

        fragment = (ItemStoreBestFragment) mTabsAdapter.getFragment(0);
        if (fragment != null)
        {
            fragment.refreshList();
        }

        ItemStoreThemeFragment fragment2 = null;

        fragment2 = (ItemStoreThemeFragment) mTabsAdapter.getFragment(1);
        if (fragment2 != null)
        {
            fragment2.refreshList();
        }

        ItemStoreEmoticonFragment fragment3 = null;

        fragment3 = (ItemStoreEmoticonFragment) mTabsAdapter.getFragment(2);
        if (fragment3 != null)
        {
            fragment3.refreshList();
        }

        ItemStoreFreeFragment fragment4 = null;

        fragment4 = (ItemStoreFreeFragment) mTabsAdapter.getFragment(3);
        if (fragment4 != null)
        {
            fragment4.refreshList();
        }

        updateTabWidget();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Null when onCreate finished early, because no receiver was registered in that case.
        if (mDownloadBroadcaseReceiver != null)
        {
            unregisterReceiver(mDownloadBroadcaseReceiver);
        }

        // The timestamps are saved only when positive, so a zero never overwrites a stored value.
        if (mApp.last_sticker_time > 0)
        {
            mPref.putLong("item_store_sticker_last_time", mApp.last_sticker_time);
        }

        if (mApp.last_theme_time > 0)
        {
            mPref.putLong("item_store_theme_last_time", mApp.last_theme_time);
        }

        NotificationCenter.getInstance().removeObserver(this,
                60000);
        NotificationCenter.getInstance().removeObserver(this, 60001);
        NotificationCenter.getInstance().removeObserver(this,
                60002);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        // Recolors all four tab labels: the selected tab gets the indicator color and the others
        // get the normal name color. Tabs whose view is not available are skipped.
        for (int i = 0; i < 4; i++)
        {
            View view = tabs.getTab(i);
            if (view != null)
            {
                TextView txt = (TextView) view.findViewById(R.id.txt);
                if (i == position)
                {
                    txt.setTextColor(getResources().getColor(
                            R.color.item_store_tab_indicator_color));
                }
                else
                {
                    txt.setTextColor(getResources().getColor(R.color.item_store_name_text_color));
                }
            }
        }

        if (position == 2)
        {
            isSelectedEmoti = true;
        }
    }

    /**
     * This order fixes each fragment's position. onResume, getPageView, didReceivedNotification
     * and the receiver all depend on it when they cast by index. For example, position 1 must stay
     * ItemStoreThemeFragment.
     */
    private void addTabs()
    {
        mTabsAdapter.addTab(ItemStoreBestFragment.class, null);
        mTabsAdapter.addTab(ItemStoreThemeFragment.class, null);
        mTabsAdapter.addTab(ItemStoreEmoticonFragment.class, null);
        mTabsAdapter.addTab(ItemStoreFreeFragment.class, null);
    }

    void updateTabWidget()
    {
    }

    /**
     * Supplies fragments by position from a list of class and argument pairs, and supplies a
     * custom header view for each position to the tab strip.
     */
    public class TabsAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStripItemStore.ViewTabProvider
    {
        private ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        private Context mContext;
        private ViewPager mViewPager;
        private LayoutInflater mInflater;

        /**
         * Constructing the adapter also attaches it to the pager, so callers only need to add tabs
         * afterwards.
         */
        public TabsAdapter(SherlockFragmentActivity fragmentActivity, ViewPager pager)
        {
            super(fragmentActivity.getSupportFragmentManager());
            mContext = fragmentActivity;
            mViewPager = pager;
            mViewPager.setAdapter(this);

            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Positions outside 0 to 3 get null.
         */
        @Override
        public View getPageView(int position)
        {
            View v = null;
            if (position == 0)
            {
                v = mInflater.inflate(R.layout.item_store_tab_best, null);
            }
            else if (position == 1)
            {
                v = mInflater.inflate(R.layout.item_store_tab_theme, null);
            }
            else if (position == 2)
            {
                v = mInflater.inflate(R.layout.item_store_tab_emoticon, null);
            }
            else if (position == 3)
            {
                v = mInflater.inflate(R.layout.item_store_tab_free, null);
            }
            return v;
        }

        /**
         * Notifies the adapter after each add so the pager and the strip pick up the new page
         * count.
         */
        public void addTab(Class<?> clss, Bundle args)
        {
            TabInfo info = new TabInfo(clss, args);
            mTabs.add(info);
            notifyDataSetChanged();
        }

        /**
         * Creates a new fragment from the stored class name and arguments. The base adapter calls
         * this only when it has no live fragment for the position.
         */
        @Override
        public Fragment getItem(int position)
        {
            TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        // Reads the fragments the support adapter keeps in its private list
        public Fragment getFragment(int fragmentPos) {
            // Returns null when the list is shorter than the position, and entries for pages the
            // base adapter has destroyed are null as well. Any reflection failure, for example the
            // field not existing, is rethrown unchecked to the caller.
            try {
                Field f = FragmentStatePagerAdapter.class.getDeclaredField("mFragments");
                f.setAccessible(true);
                @SuppressWarnings("unchecked")
                ArrayList<Fragment> fragments = (ArrayList<Fragment>) f.get(this);

                return (fragments.size() > fragmentPos) ? fragments.get(fragmentPos) : null;
                } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int getCount()
        {
            return mTabs.size();
        }

        /**
         * Immutable record of the fragment class and the arguments passed to each tab's fragment.
         */
        private final class TabInfo
        {
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(Class<?> _class, Bundle _args)
            {
                clss = _class;
                args = _args;
            }
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args)
    {
        // Id 60000 resets the item named by args[0] to the normal state on tabs 0, 2 and 3. The
        // tab at position 1 is not changed. Cast or lookup errors are printed and swallowed.
        if (id == 60000)
        {
            try
            {
                ItemStoreBestFragment fragment = null;

                fragment = (ItemStoreBestFragment) mTabsAdapter.getFragment(0);
                if (fragment != null)
                {
                    fragment.updateState((String) args[0], ItemStoreItem.STATE_NORMAL);
                }

                ItemStoreEmoticonFragment fragment3 = null;

                fragment3 = (ItemStoreEmoticonFragment) mTabsAdapter.getFragment(2);
                if (fragment3 != null)
                {
                    fragment3.updateState((String) args[0], ItemStoreItem.STATE_NORMAL);
                }

                ItemStoreFreeFragment fragment4 = null;

                fragment4 = (ItemStoreFreeFragment) mTabsAdapter.getFragment(3);
                if (fragment4 != null)
                {
                    fragment4.updateState((String) args[0], ItemStoreItem.STATE_NORMAL);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (id == 60001)
        {
            // Id 60001 reports the item in args[0] as bought to tabs 0, 2 and 3. Other ids fall
            // through with no action.
            try
            {
                ItemStoreBestFragment fragment = null;

                fragment = (ItemStoreBestFragment) mTabsAdapter.getFragment(0);
                if (fragment != null)
                {
                    fragment.stickerBought((String) args[0]);
                }

                ItemStoreEmoticonFragment fragment3 = null;

                fragment3 = (ItemStoreEmoticonFragment) mTabsAdapter.getFragment(2);
                if (fragment3 != null)
                {
                    fragment3.stickerBought((String) args[0]);
                }

                ItemStoreFreeFragment fragment4 = null;

                fragment4 = (ItemStoreFreeFragment) mTabsAdapter.getFragment(3);
                if (fragment4 != null)
                {
                    fragment4.stickerBought((String) args[0]);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns download broadcasts into item state changes on the matching tabs. It runs on the main
     * thread, so it can touch fragments directly.
     */
    public class DownloadBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action != null && action.equals("file_up_down_load"))
            {
                String str = intent.getStringExtra("msg");
                // sParams[0] carries the item id. If the array is missing, the resulting exception
                // is caught and printed in each branch that reads it.
                String[] sParams = intent.getStringArrayExtra("content");

                // A broadcast without the "msg" extra is ignored; progress messages are received
                // but ignored too.
                if (str == null)
                    return;
                // Messages are matched by prefix, so text after the prefix does not affect which
                // branch runs. Progress messages fall into empty branches.
                if (str.startsWith("STICKERPACKAGEDOWNLOADPROGRESS"))
                {

                }
                else if (str.startsWith("STICKERPACKAGEDOWNLOADFAILED"))
                {
                    // A failed sticker download returns the item to the normal state on tabs 0, 2
                    // and 3.
                    try
                    {
                        ItemStoreBestFragment fragment = null;

                        fragment = (ItemStoreBestFragment) mTabsAdapter.getFragment(0);
                        if (fragment != null)
                        {
                            fragment.updateState(sParams[0], ItemStoreItem.STATE_NORMAL);
                        }

                        ItemStoreEmoticonFragment fragment3 = null;

                        fragment3 = (ItemStoreEmoticonFragment) mTabsAdapter.getFragment(2);
                        if (fragment3 != null)
                        {
                            fragment3.updateState(sParams[0], ItemStoreItem.STATE_NORMAL);
                        }

                        ItemStoreFreeFragment fragment4 = null;

                        fragment4 = (ItemStoreFreeFragment) mTabsAdapter.getFragment(3);
                        if (fragment4 != null)
                        {
                            fragment4.updateState(sParams[0], ItemStoreItem.STATE_NORMAL);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (str.startsWith("STICKERPACKAGEDOWNLOADSUCCESS"))
                {
                    // A successful sticker download marks the item as downloaded on tabs 0, 2 and
                    // 3.
                    try
                    {
                        ItemStoreBestFragment fragment = null;

                        fragment = (ItemStoreBestFragment) mTabsAdapter.getFragment(0);
                        if (fragment != null)
                        {
                            fragment.updateState(sParams[0], ItemStoreItem.STATE_DOWNLOADED);
                        }

                        ItemStoreEmoticonFragment fragment3 = null;

                        fragment3 = (ItemStoreEmoticonFragment) mTabsAdapter.getFragment(2);
                        if (fragment3 != null)
                        {
                            fragment3.updateState(sParams[0], ItemStoreItem.STATE_DOWNLOADED);
                        }

                        ItemStoreFreeFragment fragment4 = null;

                        fragment4 = (ItemStoreFreeFragment) mTabsAdapter.getFragment(3);
                        if (fragment4 != null)
                        {
                            fragment4.updateState(sParams[0], ItemStoreItem.STATE_DOWNLOADED);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (str.startsWith("THEMEDOWNLOADPROGRESS"))
                {

                }
                else if (str.startsWith("THEMEDOWNLOADFAILED"))
                {
                    // Theme events go only to the theme tab at position 1. A failure resets the
                    // item to normal.
                    try
                    {
                        ItemStoreThemeFragment fragment = null;

                        fragment = (ItemStoreThemeFragment) mTabsAdapter.getFragment(1);
                        if (fragment != null)
                        {
                            fragment.updateState(sParams[0], ItemStoreItem.STATE_NORMAL);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (str.startsWith("THEMEDOWNLOADSUCCESS"))
                {
                    // A successful theme download marks the item as downloaded on the theme tab.
                    try
                    {
                        ItemStoreThemeFragment fragment = null;

                        fragment = (ItemStoreThemeFragment) mTabsAdapter.getFragment(1);
                        if (fragment != null)
                        {
                            fragment.updateState(sParams[0], ItemStoreItem.STATE_DOWNLOADED);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
