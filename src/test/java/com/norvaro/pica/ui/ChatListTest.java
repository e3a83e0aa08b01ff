/*
 * Robolectric tests drive the signed-in main screen's Chats tab: the long-press options that mute,
 * block and leave a chat, the chat-edit screen, the new-chat popup and incoming group invitations.
 * Peer accounts act as the other users and are closed at the end of each test. The static helpers
 * here are also used by the other tests. me builds the user's chat address, and chats switches to
 * the tab and waits for the given names. longPress calls the list's listener directly and takes
 * the dialog it showed, and chooseFrom opens the new-chat popup and returns the screen its item
 * starts.
 */
package com.norvaro.pica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Friends;
import com.norvaro.pica.MoreTab;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.im.provider.Imps;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The Chats tab's chats left, muted, blocked; new chats; group invitations. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    /**
     * Builds the user's bare chat address, which peers send messages and invitations to, from the
     * phone number stored by the app.
     */
    static String me(Activity main) {
        return DatabaseUtils.getUserPhone(main.getContentResolver()) + "@chat.messenger.example";
    }

    /** The Chats tab's list, once it shows exactly these names (in this order). */
    static AbsListView chats(MainTabNavigationActivity main, String... names) throws InterruptedException {
        // Pager item 1 is the Chats tab, and the other tests use 0 for friends and 2 for Find.
        main.mViewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the list reloads at most twice a second
        // The lookup is first narrowed to the Chats tab's filter view and then finds the
        // filteredList inside it.
        AbsListView list = main.findViewById(R.id.chatListFilterView).findViewById(R.id.filteredList);
        // Only the names Anu, Bat and Dulmaa are compared, so a row such as a group's combined
        // name does not stop the match. With no names given, the call waits until none of those
        // three is listed.
        FriendListTest.waitForRows(list, names);
        return list;
    }

    /** Long-presses the chat of the name and returns the option dialog. */
    static android.app.Dialog longPress(AbsListView list, String name) {
        // The listener gets the row's adapter position and id, as a real long press would pass
        // them, instead of simulated touch events.
        View row = FriendListTest.row(list, name);
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        // The options dialog is taken as the latest dialog shown, so the long press must have
        // shown it before this returns.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The cast fails if the id names a view that is not a TextView.
     */
    static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void chatListLongPressMutesBlocksAndLeaves() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        Peer bat = Friends.add(main, "Bat");
        bat.send(me(main), "Hello Anu");
        AbsListView list = chats(main, "Bat");

        // layout1 toggles the chat's alarm. Its label in text1 reads turn off until clicked and
        // then turn on, and a second click restores it.
        android.app.Dialog options = longPress(list, "Bat");
        assertEquals(main.getString(R.string.turn_off_alarm), text(options, R.id.text1));
        options.findViewById(R.id.layout1).performClick();
        options = longPress(list, "Bat");
        assertEquals(main.getString(R.string.turn_on_alarm), text(options, R.id.text1));
        // While the chat is muted, a message from Bat must be stored but must not raise a
        // notification.
        assertNoNotificationFor(main, bat, "Muted");
        options.findViewById(R.id.layout1).performClick();
        assertEquals(main.getString(R.string.turn_off_alarm), text(longPress(list, "Bat"), R.id.text1));

        // layout2 blocks the friend. The contact's type column is then expected to read 3, and
        // unblocking sets it back to 0.
        options = longPress(list, "Bat");
        assertEquals(main.getString(R.string.block), text(options, R.id.text2));
        options.findViewById(R.id.layout2).performClick();
        assertEquals(3, Friends.column(main, bat.address, "type"));
        // The unblock label appears only after the list reloads, so the dialog is reopened on a
        // freshly waited list up to 20 times. Each chats call advances the main looper by one
        // second.
        for (int tries = 0; !main.getString(R.string.unblock).equals(text(options = longPress(chats(main, "Bat"), "Bat"), R.id.text2)); tries++) {
            assertTrue("the list still shows Bat unblocked", tries < 20);   // the list reloads on its own thread
        }
        options.findViewById(R.id.layout2).performClick();
        assertEquals(0, Friends.column(main, bat.address, "type"));

        // with message alerts off in the settings, an unmuted chat posts nothing either
        Activity settings = MoreTab.open(main, MoreTab.SETTINGS);
        // The alarm setting button starts another screen, and AppDriver.start brings it up so its
        // notification checkbox can be cleared.
        settings.findViewById(R.id.btnAlarmSetting).performClick();
        ((CheckBox) AppDriver.start(shadowOf(settings).getNextStartedActivity()).findViewById(R.id.check_notification)).setChecked(false);
        assertNoNotificationFor(main, bat, "Alerts off");

        // layout3 leaves the chat. Calling chats with no names then waits until none of the known
        // names remains in the list.
        longPress(chats(main, "Bat"), "Bat").findViewById(R.id.layout3).performClick();
        chats(main);
        bat.close();
    }

    /** The friend's message is stored in the chat, but no notification tells of it. */
    static void assertNoNotificationFor(Activity main, Peer friend, String body) throws Exception {
        // The body is also the marker: the wait below finds the stored row by its text, so each
        // call needs a body not sent earlier in the test.
        friend.send(me(main), body);
        AppDriver.waitUntil("the message stored", 20000, () -> {
            try (Cursor c = main.getContentResolver().query(Imps.Messages.CONTENT_URI, null, "body=?", new String[] {body}, null)) {
                return c.getCount() == 1;
            }
        });
        // The wait is real time, so a notification raised from the message thread has time to be
        // posted.
        Thread.sleep(1000);   // a notification would follow the stored message at once
        // Every posted notification is checked whatever its id, so any one carrying the body fails
        // the test.
        for (android.app.Notification n : shadowOf(MainScreenTest.notifications(main)).getAllNotifications()) {
            assertTrue(!body.equals(shadowOf(n).getContentText()));
        }
    }

    @Test
    public void chatsOneToOneAndGroupAreLeftFromTheChatEditItem() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        Peer bat = Friends.add(main, "Bat");
        Peer dulmaa = Friends.add(main, "Dulmaa");
        // Selects the Chats tab before its new-chat popup is opened.
        main.mViewPager.setCurrentItem(1);
        Activity choose = chooseFrom(main, R.string.group_chat);
        FriendListTest.tap(choose.findViewById(R.id.listView), "Bat");
        FriendListTest.tap(choose.findViewById(R.id.listView), "Dulmaa");
        // MENU_OK confirms the two selected friends and creates a group chat named after them.
        shadowOf(choose).clickMenuItem(ChooseFriendsActivity.MENU_OK);
        bat.send(me(main), "Hi from Bat");
        // Waiting for Bat's chat before Dulmaa sends fixes the order. The newer chat is listed
        // first, so the list reads Dulmaa then Bat.
        chats(main, "Bat");
        dulmaa.send(me(main), "Hi from Dulmaa");
        // The group row is checked separately through texts, because waitForRows compares only the
        // three single names.
        assertTrue(AppDriver.texts(chats(main, "Dulmaa", "Bat")).contains("Bat, Dulmaa"));

        main.mViewPager.setCurrentItem(0);
        Menu menu = Menus.options(main);
        // The chat-edit action is hidden on the friends tab and shown on the Chats tab, and the
        // same Menu object reflects the switch.
        assertFalse(menu.findItem(R.id.action_chat_edit).isVisible());
        main.mViewPager.setCurrentItem(1);
        assertTrue(menu.findItem(R.id.action_chat_edit).isVisible());
        menu.performIdentifierAction(R.id.action_chat_edit, 0);
        Activity edit = AppDriver.start(shadowOf(main).getNextStartedActivity());
        ViewGroup grid = edit.findViewById(R.id.gridView);
        // The grid fills asynchronously, so at least three rows must be there before their exact
        // order is compared.
        AppDriver.waitUntil("the three chats in the grid", 20000, () -> AppDriver.texts(grid).size() >= 3);
        assertEquals(Arrays.asList("Dulmaa", "Bat", "Bat, Dulmaa"), AppDriver.texts(grid));
        // A click on an item's layout selects it. Bat's one-to-one chat and the group are then
        // removed together once the dialog is confirmed.
        FriendListTest.row(grid, "Bat").findViewById(R.id.itemLayout).performClick();
        FriendListTest.row(grid, "Bat, Dulmaa").findViewById(R.id.itemLayout).performClick();
        edit.findViewById(R.id.btnRemove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertFalse(AppDriver.texts(chats(main, "Dulmaa")).contains("Bat, Dulmaa"));
        // Leaving the one-to-one chat is expected to set Bat's subscriptionType column to 4.
        assertEquals(4, Friends.column(main, bat.address, "subscriptionType"));
        bat.close();
        dulmaa.close();
    }

    @Test
    public void oneToOneAndGroupChatsStartFromTheChatsTab() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        Peer bat = Friends.add(main, "Bat");
        Peer dulmaa = Friends.add(main, "Dulmaa");
        main.mViewPager.setCurrentItem(1);

        // In the one-to-one chooser a single tap starts the chat room directly, with no confirm
        // step.
        Activity choose = chooseFrom(main, R.string.action_one_chat);
        ListView friends = choose.findViewById(R.id.listView);
        FriendListTest.tap(friends, "Dulmaa");
        Intent room = shadowOf(choose).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(dulmaa.address, room.getStringExtra("contactName"));
        // The room is given the friend's address and the row id of the friend's contact record.
        assertEquals(Friends.column(main, dulmaa.address, "_id"), room.getLongExtra("chatContactId", -1));

        // Invitations reaching Bat's connection are queued by room address, so the test thread can
        // wait for them.
        BlockingQueue<String> invited = new LinkedBlockingQueue<>();
        MultiUserChat.addInvitationListener(bat.xmpp, (conn, r, inviter, reason, password, message) -> invited.add(r));
        choose = chooseFrom(main, R.string.group_chat);
        friends = choose.findViewById(R.id.listView);
        FriendListTest.tap(friends, "Bat");
        FriendListTest.tap(friends, "Dulmaa");
        shadowOf(choose).clickMenuItem(ChooseFriendsActivity.MENU_OK);
        room = shadowOf(choose).getNextStartedActivity();
        // For a group chat the contactName extra carries the new room's address, and the nickname
        // extra carries the joined names of the friends.
        String address = room.getStringExtra("contactName");
        assertEquals("Bat, Dulmaa", room.getStringExtra("nickname"));
        // The new room is stored as a contact of type 2.
        assertEquals(2, Friends.column(main, address, "type"));
        // Bat must be invited to that same room within ten seconds.
        assertEquals(address, invited.poll(10, TimeUnit.SECONDS));
        bat.close();
        dulmaa.close();
    }

    /** Opens the Chats tab's new-chat popup and taps the item. */
    static Activity chooseFrom(MainTabNavigationActivity main, int item) throws Exception {
        // The popup's content view holds its items in its second child, and the item is found by
        // its label.
        shadowOf(main).clickMenuItem(R.id.action_chat_option);
        ViewGroup popup = (ViewGroup) ((ViewGroup) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1);
        FriendListTest.row(popup, main.getString(item)).performClick();
        return AppDriver.start(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void oneGroupInvitationIsAcceptedAndAnotherDeclined() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        // Bat is registered but not made a friend, so the invitations come from a stranger.
        Peer bat = Peer.register(Stubs.newNumber(), "Bat");
        // Collects Bat's incoming messages that carry the multi-user-chat user extension, the form
        // in which a declined invitation comes back.
        PacketCollector declines = bat.xmpp.createPacketCollector(new AndFilter(
                new PacketTypeFilter(Message.class), new PacketExtensionFilter("x", "http://jabber.org/protocol/muc#user")));
        String[] rooms = new String[2];
        for (int i = 0; i < 2; i++) {
            // nanoTime gives each room a name that was not used before.
            rooms[i] = "room" + System.nanoTime() + "@conference.chat.messenger.example";
            MultiUserChat muc = new MultiUserChat(bat.xmpp, rooms[i]);
            muc.join(bat.phone);   // the app's clients join rooms under their phone
            muc.invite(me(main), "Join us");
            // Each check advances the main looper one second and accepts only a showing dialog
            // whose title is the group-chat label.
            AppDriver.waitUntil("invitation dialog", 20000, () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && main.getString(R.string.notify_groupchat_label).equals(text(ShadowDialog.getLatestDialog(), R.id.msgtitle));
            });
            assertEquals(main.getString(R.string.group_chat_invite_notify_text, "Bat"), text(ShadowDialog.getLatestDialog(), R.id.msgcontent));
            // The first invitation is accepted with btn_ok and the second is declined with
            // btn_cancel.
            ShadowDialog.getLatestDialog().findViewById(i == 0 ? R.id.btn_ok : R.id.btn_cancel).performClick();
        }
        // The accepted room is expected as a contact of type 2, and the declined room gives -1.
        assertEquals(2, Friends.column(main, rooms[0], "type"));
        assertEquals(-1, Friends.column(main, rooms[1], "type"));
        Message decline = (Message) declines.nextResult(10000);
        assertEquals(rooms[1], decline.getFrom());
        // The decline must be sent from the user's address followed by a resource after the slash.
        assertTrue(decline.toXML(), decline.toXML().matches("(?s).*<decline[^>]*from=\"" + me(main) + "/.*"));
        // Neither answer may leave an invitation row behind.
        try (Cursor c = main.getContentResolver().query(Imps.Invitation.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        bat.close();
    }
}
