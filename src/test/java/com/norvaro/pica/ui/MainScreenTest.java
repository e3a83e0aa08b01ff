/*
 * Robolectric tests cover the main screen: switching tabs, the badges on the Find and Chats tabs,
 * status-bar notifications for requests and messages, and friend requests confirmed or cancelled
 * from the Find tab. Badges are read from the tab strip's children by position, and notifications
 * through the NotificationManager shadow. The notifications and request helpers are also used
 * elsewhere. The @After method closes every room opened through ChatRooms, so none outlives its
 * test.
 */
package com.norvaro.pica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.ChatRooms;
import com.norvaro.pica.Friends;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.im.engine.Contact;
import com.norvaro.pica.app.im.plugin.xmpp.XmppAddress;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.service.StatusBarNotifier;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's tabs, badges and notifications, friend requests answered and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void tabsSwitchAndTheFindTabCountsARequest() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        assertEquals(0, main.mViewPager.getCurrentItem());
        // Pager items 1 to 3 each become current when selected.
        for (int tab = 1; tab < 4; tab++) {
            main.mViewPager.setCurrentItem(tab);
            assertEquals(tab, main.mViewPager.getCurrentItem());
        }
        Peer bat = Peer.register(Stubs.newNumber(), "Bat");
        String me = com.norvaro.pica.app.DatabaseUtils.getUserPhone(main.getContentResolver());
        // A subscribe presence with a status is how another user asks to be a friend.
        bat.presence(Presence.Type.subscribe, me + "@chat.messenger.example", "Hi, it's Bat");
        // The request counts in the notifications table under find and request.
        AppDriver.waitUntil("friend request", 20000, () ->
                Imps.Notifications.getNotificationCount(main.getContentResolver(), "find", "request", 0) == 1);
        // The tab strip's first child holds one view per tab: child 2 is Find, and its noti_img is
        // the badge.
        View findTab = ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2);
        AppDriver.waitUntil("Find tab badge", 10000, () -> findTab.findViewById(R.id.noti_img).isShown()
                && "1".equals(((TextView) findTab.findViewById(R.id.noti_img)).getText().toString())
                && "1".equals(((TextView) main.findViewById(R.id.txtRequestCount)).getText().toString()));
        // the request's notification names Bat by the profile and opens the Find tab
        main.mViewPager.setCurrentItem(0);
        Notification request = shadowOf(notifications(main)).getNotification(StatusBarNotifier.request_notify_id);
        assertEquals("Bat", shadowOf(request).getContentText());
        // The notification's saved intent is started as it stands, and it must open the main
        // screen on item 2.
        MainTabNavigationActivity opened = (MainTabNavigationActivity) AppDriver.start(shadowOf(request.contentIntent).getSavedIntent());
        assertEquals(2, opened.mViewPager.getCurrentItem());
        bat.close();
    }

    static NotificationManager notifications(Activity screen) {
        return (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messagesBadgeTheChatsTabAndTheirNotificationOpensTheChat() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        Peer bat = Friends.add(main, "Bat");
        bat.send(ChatListTest.me(main), "Hello Anu");
        bat.send(ChatListTest.me(main), "Are you there?");
        // Child 1 of the tab strip is the Chats tab.
        TextView badge = (TextView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).findViewById(R.id.noti_img);
        NotificationManager notifications = notifications(main);
        // Two messages from one chat give a badge of 1 and a single notification showing the
        // latest text.
        AppDriver.waitUntil("Chats tab badge and notification", 20000, () -> badge.isShown() && "1".equals(badge.getText().toString())
                && shadowOf(notifications).size() == 1
                && "Are you there?".equals(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText()));
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bat", shadowOf(n).getContentTitle());
        Activity opened = AppDriver.start(shadowOf(n.contentIntent).getSavedIntent());
        ChatRoomActivity room = ChatRooms.follow(opened);
        assertEquals(bat.address, room.getIntent().getStringExtra("contactName"));
        // Opening the room cancels the notification, and the chatting/chat count then drops to 0.
        assertEquals(0, shadowOf(notifications).size());
        AppDriver.waitUntil("badge cleared", 10000, () -> !badge.isShown()
                && Imps.Notifications.getNotificationCount(main.getContentResolver(), "chatting", "chat", 0) == 0);
        bat.close();
    }

    @After
    public void leaveTheChatRooms() {
        // Runs after every test, passed or failed.
        ChatRooms.closeAll();
    }

    /** A chat counts as read only while its room is in front: in the background it keeps its mark and notification. */
    @Test
    public void aChatInTheBackgroundStaysUnreadUntilItsRoomIsBack() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        Peer bat = Friends.add(main, "Bat");
        bat.send(ChatListTest.me(main), "Hello Anu");
        ChatRoomActivity room = ChatRooms.open(main, "Hello Anu");
        NotificationManager notifications = notifications(main);
        ListView messages = ChatRooms.messages(room);
        // a burst while the room is in front; the connection's thread is held after each stored message, as on a busy device
        ContentObserver busy = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // An interrupt is wrapped in an unchecked exception because onChange cannot
                    // throw a checked one.
                    throw new IllegalStateException(e);
                }
            }
        };
        room.getContentResolver().registerContentObserver(Imps.Messages.CONTENT_URI, false, busy);
        for (String text : new String[] {"Are you there?", "Hello?", "Anu?"}) {
            bat.send(ChatListTest.me(main), text);
        }
        // Four messages: the first one plus the burst of three.
        ChatRooms.waitUntil("the burst in the room", 20000, () -> messages.getCount() == 4);
        // Gives any late unread mark or notification a second to appear before the checks.
        Thread.sleep(1000);
        room.getContentResolver().unregisterContentObserver(busy);
        shadowOf(Looper.getMainLooper()).idle();
        // No chat may keep an unread mark while its room is in front.
        try (Cursor unread = room.getContentResolver().query(Imps.Chats.CONTENT_URI, null, "last_unread_message IS NOT NULL", null, null)) {
            assertEquals(0, unread.getCount());
        }
        assertEquals(0, shadowOf(notifications).size());
        // the connection's thread is held between counting the unread chats and writing the badge; the room's count comes between
        room.getContentResolver().registerContentObserver(Imps.Notifications.CONTENT_URI, false, busy);
        bat.send(ChatListTest.me(main), "Anu??");
        ChatRooms.waitUntil("the message in the room", 20000, () -> messages.getCount() == 5);
        Thread.sleep(1000);
        room.getContentResolver().unregisterContentObserver(busy);
        // Even with the delay, the chatting/chat count must end at 0.
        assertEquals(0, Imps.Notifications.getNotificationCount(room.getContentResolver(), "chatting", "chat", 0));

        // Once the room is paused, a new message marks the chat unread: the badge shows 1 and the
        // notification shows its text.
        ChatRooms.pause(room);
        bat.send(ChatListTest.me(main), "Still there?");
        ChatRooms.waitUntil("the message in the room", 20000, () -> messages.getCount() == 6);
        TextView badge = (TextView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).findViewById(R.id.noti_img);
        AppDriver.waitUntil("Chats tab badge", 10000, () -> badge.isShown() && "1".equals(badge.getText().toString()));
        assertEquals("Still there?", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        // Resuming the room cancels the notification at once, and the badge clears soon after.
        ChatRooms.resume(room);
        assertEquals(0, shadowOf(notifications).size());
        AppDriver.waitUntil("badge cleared", 10000, () -> !badge.isShown());
        bat.close();
    }

    /** The Find tab's request row showing the text. */
    static View request(MainTabNavigationActivity main, String text) throws InterruptedException {
        // Pager item 2 is the Find tab, which holds the request list.
        main.mViewPager.setCurrentItem(2);
        ViewGroup list = (ViewGroup) main.findViewById(R.id.requestList);
        AppDriver.waitUntil("request " + text, 20000, () -> AppDriver.texts(list).contains(text));
        return FriendListTest.row(list, text);
    }

    @Test
    public void aReceivedRequestIsConfirmedAndASentOneCancelled() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        String me = ChatListTest.me(main);
        Peer bat = Peer.register(Stubs.newNumber(), "Bat");
        bat.presence(Presence.Type.subscribe, me, "Hi, it's Bat");
        View row = request(main, "Hi, it's Bat");
        assertTrue(AppDriver.texts(row).contains("Bat"));   // the profile's nickname, not the phone
        assertEquals(main.getString(R.string.confirm), ((TextView) row.findViewById(R.id.btn_confirm)).getText().toString());
        row.findViewById(R.id.btn_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Confirming is expected to set Bat's subscriptionType to 4.
        assertEquals(4, Friends.column(main, bat.address, "subscriptionType"));
        AppDriver.waitUntil("Bat by nickname in the friend list", 10000, () -> AppDriver.texts(main.getFriendList()).contains("Bat"));
        // Bat's roster must end with a two-way subscription to the user.
        AppDriver.waitUntil("Bat's roster", 10000, () -> bat.xmpp.getRoster().getEntry(me) != null
                && bat.xmpp.getRoster().getEntry(me).getType() == RosterPacket.ItemType.both);

        Peer dulmaa = Peer.register(Stubs.newNumber(), "Dulmaa");
        // Manual mode leaves Dulmaa's side unanswered, so the sent request stays pending.
        dulmaa.xmpp.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        // The request is sent through the app's contact list manager instead of the profile
        // screen.
        Friends.connection().getContactListManager().requestSubscription(new Contact(new XmppAddress(dulmaa.address), "Dulmaa"), "Hi");
        row = request(main, "Dulmaa");
        // For a sent request the same button reads cancel.
        assertEquals(main.getString(R.string.cancel), ((TextView) row.findViewById(R.id.btn_confirm)).getText().toString());
        row.findViewById(R.id.btn_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // After cancelling, the column lookup for Dulmaa is expected to give -1.
        assertEquals(-1, Friends.column(main, dulmaa.address, "subscriptionType"));
        AppDriver.waitUntil("request gone", 10000, () -> !AppDriver.texts((View) main.findViewById(R.id.requestList)).contains("Dulmaa"));
        bat.close();
        dulmaa.close();
    }
}
