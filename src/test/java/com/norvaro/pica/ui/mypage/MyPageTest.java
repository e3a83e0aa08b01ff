/*
 * Covers the user's own items. It checks that downloaded packs are listed, that turning a sticker
 * set off or on changes the chat's sticker tabs, that sets can be reordered by dragging and
 * removed in edit mode, that the default theme can be applied after a downloaded one, and that the
 * gifts and themes screens open. chatStickerSets gives the expected order in the chat, page finds
 * a pager page's view, touch sends one motion event, and apply runs a theme's tap, confirmation
 * and restart.
 */
package com.norvaro.pica.ui.mypage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Installer;
import com.norvaro.pica.MoreTab;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.dslv.DragSortListView;
import com.norvaro.pica.ui.itemstore.ItemStoreActivity;
import com.norvaro.pica.ui.itemstore.ItemStoreDetailActivity;
import com.norvaro.pica.ui.itemstore.Store;
import com.norvaro.pica.util.sticker.EmojiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** My sticker packs, sets on/off, reorder and delete, the default theme, my themes and gifts. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

    /** The sticker sets the chat offers, in their order (the chat's sticker tabs). */
    static List<String> chatStickerSets(Activity any) {
        // initEmojiList reloads the sets, so the list reflects the latest change.
        EmojiManager stickers = EmojiManager.getInstance(any);
        stickers.initEmojiList();
        List<String> sets = new ArrayList<>();
        // Indexes are read from 0 until the first null, so a gap would end the list early.
        for (int i = 0; stickers.getEmoji(i) != null; i++) {
            sets.add(stickers.getEmoji(i).category);
        }
        return sets;
    }

    /** The view of my page's page: 0 stickers, 1 themes, 2 gifts (as the pager's adapter tags its fragments). */
    static View page(MyPageActivity myPage, int position) {
        // The tag has the form that FragmentPagerAdapter gives its fragments,
        // "android:switcher:<pager id>:<position>". A page that has not been created yet has no
        // fragment, and this call then throws NullPointerException.
        return myPage.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    @Test
    public void myStickerPacksListTheDownloadedOne() throws Exception {
        ItemStoreActivity store = Store.open(SignedIn.main(Stubs.newNumber(), "Anu"));
        Store.tab(store, 3);
        final ItemStoreDetailActivity bear = (ItemStoreDetailActivity) Store.tapRow(store, R.id.item_store_free_listView, "Bear");
        bear.findViewById(R.id.btnDownload).performClick();
        AppDriver.waitUntil("downloaded", 20000, () -> "Downloaded".equals(((TextView) bear.findViewById(R.id.btnDownload)).getText().toString()));
        bear.finish();
        final Activity mine = Store.myItems(store, "My items");
        // The My items entry opens the sticker pack list, which shows the downloaded Bear but not
        // the paid Cat.
        assertTrue(mine instanceof MyEmoticonsActivity);
        AppDriver.waitUntil("my packs", 10000, () -> AppDriver.texts(mine.getWindow().getDecorView()).contains("Bear"));
        assertFalse(AppDriver.texts(mine.getWindow().getDecorView()).contains("Cat"));
    }

    @Test
    public void turnASetOffAndOn() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        MyPageActivity myPage = (MyPageActivity) MoreTab.open(main, MoreTab.MY_PAGE);
        final ListView sets = (ListView) page(myPage, 0).findViewById(R.id.listView);
        List<String> before = chatStickerSets(main);
        // The page shows one row per set that the chat offers.
        AppDriver.waitUntil("my sets", 10000, () -> sets.getChildCount() == before.size());
        sets.getChildAt(0).performClick();
        // Tapping the first row turns that set off, so the chat loses only its first set.
        assertEquals(before.subList(1, before.size()), chatStickerSets(main));
        AppDriver.waitUntil("redrawn", 5000, () -> true);
        sets.getChildAt(0).performClick();
        // A second tap turns it back on in its old place.
        assertEquals(before, chatStickerSets(main));
    }

    @Test
    public void reorderTwoSetsAndDeleteOne() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        MyPageActivity myPage = (MyPageActivity) MoreTab.open(main, MoreTab.MY_PAGE);
        // Options menu item 0 opens the set editor.
        shadowOf(myPage).clickMenuItem(0);
        EmoticonListEditActivity edit = (EmoticonListEditActivity) AppDriver.start(shadowOf(myPage).getNextStartedActivity());
        final DragSortListView sets = (DragSortListView) edit.findViewById(R.id.listView);
        final List<String> before = chatStickerSets(main);
        AppDriver.waitUntil("my sets", 10000, () -> sets.getChildCount() == before.size());
        // long-press the first set and drag it one row down
        View first = sets.getChildAt(0);
        // down is y plus the gap between the tops of the first two rows, which is the centre of
        // the second row: rows 100 px tall at tops 0 and 100 give y = 50 and down = 150.
        int x = sets.getWidth() / 2, y = first.getTop() + first.getHeight() / 2, down = y + sets.getChildAt(1).getTop() - first.getTop();
        touch(sets, MotionEvent.ACTION_DOWN, x, y);
        // Holding past the long-press timeout, plus 100 ms, lets the drag start before the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(sets, MotionEvent.ACTION_MOVE, x, down);
        touch(sets, MotionEvent.ACTION_UP, x, down);
        // The expected order is the old one with its first two sets swapped.
        List<String> swapped = new ArrayList<>(before);
        swapped.set(0, before.get(1));
        swapped.set(1, before.get(0));
        assertEquals(swapped, chatStickerSets(main));
        // Edit shows the remove buttons; removing the (now) first set
        RoboMenu menu = new RoboMenu(edit);
        // The options menu is built into a RoboMenu, and its first item, Edit, is clicked to show
        // the remove buttons.
        edit.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        ((RoboMenuItem) menu.getItem(0)).click();
        AppDriver.waitUntil("remove buttons", 5000, () -> sets.getChildAt(0).findViewById(R.id.btnRemove).isShown());
        View remove = sets.getChildAt(0).findViewById(R.id.btnRemove);
        Rect r = new Rect();
        remove.getDrawingRect(r);
        // The button's rect is turned into list coordinates, because the touch is sent to the list
        // and must land on the button's centre.
        sets.offsetDescendantRectToMyCoords(remove, r);
        touch(sets, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        touch(sets, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        AppDriver.waitUntil("removed", 5000, () -> sets.getAdapter().getCount() == before.size() - 1);
        // Removing the first row takes out the original second set, so the chat keeps the swapped
        // order from its second entry on.
        assertEquals(swapped.subList(1, swapped.size()), chatStickerSets(main));
    }

    static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // recycle returns the event to the pool, and idle runs the work it posted so its effects
        // are in place before the next call.
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void applyTheDefaultThemeAgain() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        ItemStoreActivity store = Store.open(main);
        Store.tab(store, 1);
        final ItemStoreDetailActivity sky = (ItemStoreDetailActivity) Store.tapRow(store, R.id.item_store_theme_listView, "Blue sky");
        final TextView button = (TextView) sky.findViewById(R.id.btnDownload);
        button.performClick();
        AppDriver.waitUntil("downloaded", 20000, () -> "Apply".equals(button.getText().toString()));
        sky.finish();
        // my page's themes: Blue sky is installed from the downloaded package, then applied
        main = apply(MoreTab.open(main, MoreTab.MY_PAGE), "Blue sky", true);
        assertEquals("com.norvaro.picatalk.theme.bluesky", mPref.getString("theme_name", null));
        main = apply(MoreTab.open(main, MoreTab.MY_PAGE), "Default theme", false);
        // Applying the default theme removes theme_name altogether.
        assertNull(mPref.getString("theme_name", null));
        assertNotNull(main.findViewById(R.id.gridView));
    }

    /** Taps the theme on my page and confirms (installing its package first if asked); returns the restarted main screen. */
    static Activity apply(Activity myPage, final String theme, boolean install) throws Exception {
        ((android.support.v4.view.ViewPager) myPage.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 is the themes list; the pager is moved there first so that its fragment exists.
        final ListView themes = (ListView) page((MyPageActivity) myPage, 1).findViewById(R.id.listView);
        AppDriver.waitUntil("theme " + theme, 10000, () -> Store.row(themes, theme) != null);
        Store.row(themes, theme).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // For a theme not yet installed, the first confirmation only starts the package install;
        // the theme is then tapped and confirmed again to apply it.
        if (install) {
            Installer.install(Store.started(Intent.ACTION_VIEW));
            Store.row(themes, theme).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        }
        // Applying closes my page and restarts the app through FirstActivity, then the main tab
        // screen.
        assertTrue(myPage.isFinishing());
        AppDriver.start(Store.started("com.norvaro.pica.ui.FirstActivity"));
        return AppDriver.start(Store.started("com.norvaro.pica.ui.MainTabNavigationActivity"));
    }

    @Test
    public void myThemesAndMyGiftsOpen() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        final MyPageActivity myPage = (MyPageActivity) MoreTab.open(main, MoreTab.MY_PAGE);
        ((android.support.v4.view.ViewPager) myPage.findViewById(R.id.pager)).setCurrentItem(2);
        final ListView gifts = (ListView) page(myPage, 2).findViewById(R.id.listView);
        AppDriver.waitUntil("gift rows", 10000, () -> gifts.getAdapter().getCount() > 0);
        // The gift row is matched by its whole shown text.
        AppDriver.waitUntil("a gift's title", 10000, () -> Store.row(gifts, "0:Mon emoticon") != null);
        ((android.support.v4.view.ViewPager) myPage.findViewById(R.id.pager)).setCurrentItem(1);
        final ListView themes = (ListView) page(myPage, 1).findViewById(R.id.listView);
        AppDriver.waitUntil("themes", 10000, () -> Store.row(themes, "Default theme") != null);
        // the item store's menu offers no entry for these two: they are opened as screens of their own
        final Activity myThemes = AppDriver.start(new Intent(main, MyThemesActivity.class));
        assertTrue(AppDriver.texts(myThemes.getWindow().getDecorView()).contains("my sticker"));
        final Activity myGifts = AppDriver.start(new Intent(main, MyGiftActivity.class));
        myGifts.findViewById(R.id.tvSentGifts).performClick();
        // Switching to sent gifts must keep the screen open.
        assertFalse(myGifts.isFinishing());
    }
}
