/*
 * Robolectric tests cover the friend list: its navigation types and search, hiding friends from
 * the edit grid, and the hidden and blocked lists. The static helpers are also used by the other
 * tests. shown, waitForRows and row read each child's texts through AppDriver and match rows by
 * name, and tap clicks a row as a user would. Each test signs in a new number, adds peers through
 * Friends, and closes them at the end.
 */
package com.norvaro.pica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Friends;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The friend list by type and search, hiding friends, the hidden and blocked lists. */
@RunWith(RobolectricTestRunner.class)
public class FriendListTest {

    /** The rows of a list or grid showing one of the names, in order. */
    static List<String> shown(ViewGroup list, String... names) {
        // retainAll keeps the order of the list's texts and drops whatever is not among the names.
        // For example, [Anu, online, Bat] with the names Anu and Bat gives [Anu, Bat].
        List<String> texts = AppDriver.texts(list);
        texts.retainAll(Arrays.asList(names));
        return texts;
    }

    /** Waits until the list shows exactly these of the test's names, the device's clock moving along (throttled loaders reload). */
    static void waitForRows(ViewGroup list, String... names) throws InterruptedException {
        try {
            // Each check advances the main looper by 100 ms, so throttled reloads fire while the
            // wait runs for up to 20 seconds of real time.
            AppDriver.waitUntil(Arrays.toString(names), 20000, () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Only Anu, Bat and Dulmaa count, and the names must be given in display order.
                return shown(list, "Anu", "Bat", "Dulmaa").equals(Arrays.asList(names));
            });
        } catch (AssertionError e) {
            // Adds what the list did show to the failure message.
            throw new AssertionError(e.getMessage() + ", shown " + AppDriver.texts(list));
        }
    }

    /** Taps the row of the list that shows the name. */
    static void tap(AbsListView list, String name) {
        View row = row(list, name);
        // The position and id come from the adapter for the row, as a real tap would pass them to
        // the click listener.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The child of the list whose texts include the name. */
    static View row(ViewGroup list, String name) {
        // Only laid-out children are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + AppDriver.texts(list));
    }

    @Test
    public void friendListShowsMeAndFriendsByTypeAndSearch() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        Peer bat = Friends.add(main, "Bat");
        Peer dulmaa = Friends.add(main, "Dulmaa");
        AbsListView list = main.getFriendList();
        // The user's own row, Anu, is listed with the friends.
        waitForRows(list, "Anu", "Bat", "Dulmaa");

        dulmaa.close();
        // Once Dulmaa's connection closes, only Bat is left under Available.
        main.getSupportActionBar().setSelectedNavigationItem(1);   // Available
        waitForRows(list, "Bat");
        main.getSupportActionBar().setSelectedNavigationItem(2);   // Phone: no friend came from the phone book
        waitForRows(list);
        // The empty text reads search_no_result.
        assertEquals(main.getString(R.string.search_no_result), ((TextView) main.findViewById(R.id.empty)).getText().toString());
        main.getSupportActionBar().setSelectedNavigationItem(0);   // Pica
        waitForRows(list, "Anu", "Bat", "Dulmaa");

        // The lowercase "dul" matches Dulmaa.
        main.searchView.setQuery("dul", false);
        waitForRows(list, "Dulmaa");
        main.searchView.setQuery("zzz", false);
        waitForRows(list);
        assertTrue(main.findViewById(R.id.emptyLayout).isShown());
        bat.close();
    }

    @Test
    public void twoFriendsAreHiddenAtOnceAndNoneSelectedAsksToSelect() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        Peer bat = Friends.add(main, "Bat");
        Peer dulmaa = Friends.add(main, "Dulmaa");
        shadowOf(main).clickMenuItem(R.id.action_friend_edit);
        Activity edit = AppDriver.start(shadowOf(main).getNextStartedActivity());
        ViewGroup grid = edit.findViewById(R.id.gridView);
        waitForRows(grid, "Bat", "Dulmaa");

        // Hiding with nothing selected shows a dialog asking to select a contact, which is then
        // dismissed.
        edit.findViewById(R.id.btnHide).performClick();
        assertEquals(edit.getString(R.string.select_contact),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgcontent)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        row(grid, "Bat").findViewById(R.id.itemLayout).performClick();
        row(grid, "Dulmaa").findViewById(R.id.itemLayout).performClick();
        edit.findViewById(R.id.btnHide).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Both hidden friends are expected to have type 4, after which the friend list shows only
        // the user.
        assertEquals(4, Friends.column(main, bat.address, "type"));
        assertEquals(4, Friends.column(main, dulmaa.address, "type"));
        waitForRows(main.getFriendList(), "Anu");
        bat.close();
        dulmaa.close();
    }

    @Test
    public void aFriendHiddenWhileSearchingStaysOutOnceTheSearchIsCleared() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        Peer bat = Friends.add(main, "Bat");
        Peer dulmaa = Friends.add(main, "Dulmaa");
        shadowOf(main).clickMenuItem(R.id.action_friend_edit);
        FriendListEditActivity edit = (FriendListEditActivity) AppDriver.start(shadowOf(main).getNextStartedActivity());
        ViewGroup grid = (ViewGroup) edit.findViewById(R.id.gridView);
        waitForRows(grid, "Bat", "Dulmaa");

        // A friend selected and hidden while the grid is filtered must stay out once the filter
        // clears, so only Bat returns.
        edit.searchView.setQuery("dul", false);
        waitForRows(grid, "Dulmaa");
        row(grid, "Dulmaa").findViewById(R.id.itemLayout).performClick();
        edit.findViewById(R.id.btnHide).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        edit.searchView.setQuery("", false);
        waitForRows(grid, "Bat");
        bat.close();
        dulmaa.close();
    }

    @Test
    public void hiddenAndBlockedListsAreEmptyThenHoldTheFriend() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        shadowOf(main).clickMenuItem(R.id.action_friend_settings);
        Activity manage = AppDriver.start(shadowOf(main).getNextStartedActivity());
        manage.findViewById(R.id.btnHiddenFriends).performClick();
        Activity hidden = AppDriver.start(shadowOf(manage).getNextStartedActivity());
        manage.findViewById(R.id.btnBlockedFriends).performClick();
        Activity blocked = AppDriver.start(shadowOf(manage).getNextStartedActivity());
        // The hidden and blocked screens are both open at once, and each shows its empty layout
        // before any friend is added.
        AppDriver.waitUntil("empty lists", 10000, () -> hidden.findViewById(R.id.emptyLayout).isShown()
                && blocked.findViewById(R.id.emptyLayout).isShown());
        assertEquals(main.getString(R.string.no_hidden_friends), ((TextView) hidden.findViewById(R.id.empty)).getText().toString());
        assertEquals(main.getString(R.string.no_blocked_friends), ((TextView) blocked.findViewById(R.id.empty)).getText().toString());

        Peer bat = Friends.add(main, "Bat");
        Peer dulmaa = Friends.add(main, "Dulmaa");
        // Hiding and blocking go straight through the contact list manager, which returns 0 here.
        // The broadcast then asks the lists to reload.
        assertEquals(0, Friends.connection().getContactListManager().hideContact(bat.address));
        assertEquals(0, Friends.connection().getContactListManager().blockContact(dulmaa.address));
        main.sendBroadcast(new android.content.Intent("com.norvaro.pica.FRIEND_LIST_RELOAD"));
        AbsListView hiddenList = hidden.findViewById(R.id.filteredList), blockedList = blocked.findViewById(R.id.filteredList);
        waitForRows(hiddenList, "Bat");
        waitForRows(blockedList, "Dulmaa");

        // a tap on the hidden friend offers to show it again
        tap(hiddenList, "Bat");
        // Confirming shows Bat again: the hidden list empties and the friend list shows Anu and
        // Bat.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitForRows(hiddenList);
        waitForRows(main.getFriendList(), "Anu", "Bat");
        bat.close();
        dulmaa.close();
    }
}
