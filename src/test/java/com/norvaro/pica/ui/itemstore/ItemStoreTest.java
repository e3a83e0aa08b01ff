/*
 * Exercises the item store against the stub server. It browses the tabs and their paging, shows
 * the retry state when the list URLs fail, downloads free packs and checks the popular order,
 * refuses a paid pack without chips, and downloads, installs and applies a theme. Store's helpers
 * open the screens and tap rows by title, and the checks read files, preferences and the sticker
 * manager after each action.
 */
package com.norvaro.pica.ui.itemstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Installer;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.util.sticker.EmojiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;

/** Browse the item store, download a free pack, try to buy a paid one, download and apply a theme. */
@RunWith(RobolectricTestRunner.class)
public class ItemStoreTest {

    @Test
    public void browseTheFourTabs() throws Exception {
        ItemStoreActivity store = Store.open(SignedIn.main(Stubs.newNumber(), "Anu"));
        final ViewPager banner = (ViewPager) store.findViewById(R.id.headerPager);
        // The banner adapter must count 4 pages; the next wait then sees the banner move on its
        // own within 15 s.
        AppDriver.waitUntil("two banners and their copies", 20000, () -> banner.getAdapter() != null && banner.getAdapter().getCount() == 4);
        final int first = banner.getCurrentItem();
        AppDriver.waitUntil("the banner turns", 15000, () -> banner.getCurrentItem() != first);
        store.mViewPager.setCurrentItem(1);
        // Only the opening of the theme's detail screen is checked here, so the screen is closed
        // right away.
        Store.tapRow(store, R.id.item_store_theme_listView, "Blue sky").finish();
        store.mViewPager.setCurrentItem(2);
        final ListView packs = (ListView) store.findViewById(R.id.item_store_sticker_listView);
        // 23 packs, 20 a page: the second page loads when the list's end comes on screen
        AppDriver.waitUntil("both pages of packs", 20000, () -> packs.getAdapter() != null && packs.getAdapter().getCount() == 23 + 1);
        store.mViewPager.setCurrentItem(3);
        final ListView free = (ListView) store.findViewById(R.id.item_store_free_listView);
        AppDriver.waitUntil("free packs", 20000, () -> Store.position(free, "Bear") >= 0 && free.getAdapter().getCount() == 22 + 1);
        // The free list holds Bear and 22 + 1 entries, and must not hold Cat, the paid pack used
        // in buyingWithoutChipsIsRefused.
        assertEquals(-1, Store.position(free, "Cat"));
    }

    @Test
    public void listsTheServerDoesNotServeShowTheErrorAndRetry() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        // The URLs are static fields shared by every test. The originals are saved, ".gone" is
        // added so the server does not serve them, and the finally block puts them back even if a
        // wait fails.
        String stickers = GlobalConstrants.GET_STICKER_LIST_URL, banners = GlobalConstrants.GET_BANNER_LIST_URL;
        GlobalConstrants.GET_STICKER_LIST_URL += ".gone";
        GlobalConstrants.GET_BANNER_LIST_URL += ".gone";
        ItemStoreActivity store;
        try {
            store = Store.open(main);
            // Each of the three sections must show its own retry button.
            for (int id : new int[] {R.id.headerBtnRetry, R.id.newBtnRetry, R.id.recommendBtnRetry}) {
                final View retry = store.findViewById(id);
                AppDriver.waitUntil("retry shown", 20000, () -> retry.getVisibility() == View.VISIBLE);
            }
        } finally {
            GlobalConstrants.GET_STICKER_LIST_URL = stickers;
            GlobalConstrants.GET_BANNER_LIST_URL = banners;
        }
        // The URLs are restored by now, so retrying loads new packs and hides the error text.
        store.findViewById(R.id.newBtnRetry).performClick();
        final ViewPager newPacks = (ViewPager) store.findViewById(R.id.newViewPager);
        AppDriver.waitUntil("new packs", 20000, () -> newPacks.getAdapter() != null && newPacks.getAdapter().getCount() > 0);
        assertEquals(View.GONE, store.findViewById(R.id.newTxtError).getVisibility());
    }

    @Test
    public void downloadTheFreePack() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        ItemStoreActivity store = Store.open(main);
        store.mViewPager.setCurrentItem(3);
        final ItemStoreDetailActivity bear = (ItemStoreDetailActivity) Store.tapRow(store, R.id.item_store_free_listView, "Bear");
        bear.findViewById(R.id.btnDownload).performClick();
        AppDriver.waitUntil("downloaded", 20000, () -> "Downloaded".equals(((TextView) bear.findViewById(R.id.btnDownload)).getText().toString()));
        // Downloaded images land in a folder named by the pack's short name under
        // STICKER_DIR_PATH.
        assertTrue(new File(GlobalConstrants.STICKER_DIR_PATH + "bear/8.png").exists());
        EmojiManager stickers = EmojiManager.getInstance(main);
        // initEmojiList reloads the packs, so the one just downloaded can be found.
        stickers.initEmojiList();
        assertEquals("Bear", stickers.getEmoji("bear").name);
    }

    @Test
    public void popularListsTheMostDownloadedPackFirst() throws Exception {
        ItemStoreActivity store = Store.open(SignedIn.main(Stubs.newNumber(), "Anu"));
        store.mViewPager.setCurrentItem(3);
        // Each download from this app counts once, giving Dot 20 and Dot 21 one download each.
        for (String pack : new String[] {"Dot 20", "Dot 21"}) {
            final ItemStoreDetailActivity detail = (ItemStoreDetailActivity) Store.tapRow(store, R.id.item_store_free_listView, pack);
            detail.findViewById(R.id.btnDownload).performClick();
            AppDriver.waitUntil(pack + " downloaded", 20000, () -> "Downloaded".equals(((TextView) detail.findViewById(R.id.btnDownload)).getText().toString()));
            detail.finish();
        }
        // another user's app counts its download of Dot 20
        new URL(GlobalConstrants.ADD_STICKER_DOWNLOAD_COUNT_URL + "?shortname=dot20").openStream().close();
        final ListView free = (ListView) store.findViewById(R.id.item_store_free_listView);
        ((View) free.getParent().getParent()).findViewById(R.id.btnPopular).performClick();
        // newest first, Dot 22 would come before both; by downloads, Dot 20 (2) and Dot 21 (1) lead it
        AppDriver.waitUntil("popular order", 20000, () -> Store.position(free, "Dot 20") >= 0
                && Store.position(free, "Dot 20") < Store.position(free, "Dot 21") && Store.position(free, "Dot 21") < Store.position(free, "Dot 22"));
    }

    @Test
    public void buyingWithoutChipsIsRefused() throws Exception {
        ItemStoreActivity store = Store.open(SignedIn.main(Stubs.newNumber(), "Anu"));
        store.mViewPager.setCurrentItem(2);
        ItemStoreDetailActivity cat = (ItemStoreDetailActivity) Store.tapRow(store, R.id.item_store_sticker_listView, "Cat");
        // A paid pack has no download button, only a buy button.
        assertEquals(View.GONE, cat.findViewById(R.id.btnDownload).getVisibility());
        cat.findViewById(R.id.btnBuy).performClick();
        assertEquals("Payment is not available yet.", ShadowToast.getTextOfLatestToast());
        // isStickerBought reports 0 for this user's key and pack id "2".
        assertEquals(0, ImApp.getInstance().isStickerBought(ImApp.getInstance().api_key, "2"));
    }

    @Test
    public void downloadAndApplyTheTheme() throws Exception {
        ItemStoreActivity store = Store.open(SignedIn.main(Stubs.newNumber(), "Anu"));
        store.mViewPager.setCurrentItem(1);
        final ItemStoreDetailActivity sky = (ItemStoreDetailActivity) Store.tapRow(store, R.id.item_store_theme_listView, "Blue sky");
        final TextView button = (TextView) sky.findViewById(R.id.btnDownload);
        button.performClick();
        AppDriver.waitUntil("downloaded", 20000, () -> "Apply".equals(button.getText().toString()));
        button.performClick();
        // unknown sources are off: the app sends the user to the security settings, then installs
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent settings = shadowOf(sky).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.SECURITY_SETTINGS", settings.getAction());
        // Returning from the security settings with RESULT_OK lets the app go on to start the
        // package install as a VIEW intent.
        shadowOf(sky).receiveResult(settings, Activity.RESULT_OK, null);
        // Installer.install takes that VIEW intent and returns the package name it installed.
        assertEquals("com.norvaro.picatalk.theme.bluesky", Installer.install(Store.started(Intent.ACTION_VIEW)));
        // With the theme installed, the same button applies it and stores its package as
        // theme_name.
        button.performClick();
        assertEquals("com.norvaro.picatalk.theme.bluesky", mPref.getString("theme_name", null));
        // Applying restarts the app, first FirstActivity and then the main tab screen; started()
        // skips any other activities started before them.
        AppDriver.start(Store.started("com.norvaro.pica.ui.FirstActivity"));
        Activity main = AppDriver.start(Store.started("com.norvaro.pica.ui.MainTabNavigationActivity"));
        assertTrue(sky.isFinishing());
        assertNotNull(main.findViewById(R.id.gridView));
        // The theme's own drawable resolving shows the theme is in use.
        assertNotNull("the theme's own drawable", ImApp.getInstance().getDrawable("thm_more_bg", false));
    }
}
