/*
 * Joins the user to a peer's group through the popup. The peer enters the group's multi-user chat
 * room directly through Smack. The user's message, sent from the app's chat room, is awaited on
 * the peer's side. The peer's reply must then appear on the group profile's post tab. With that
 * tab showing, the chat's provider row has no unread message and no notification exists for the
 * chat.
 */
package com.norvaro.pica.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.ChatRooms;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.service.StatusBarNotifier;
import com.norvaro.pica.ui.ChatRoomActivity;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The group chat: the user posts from the chat room, a member's post shows on the post tab and counts as read. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends EventScreens {

    @Test
    public void membersSeeEachOthersPosts() throws Exception {
        String number = Stubs.newNumber();
        Activity main = SignedIn.main(number, "Gerel");
        EventDriver.becomeStudent(main);
        Peer owl = EventDriver.student("Owl");
        String gid = EventDriver.group(owl, "Hawk Club");
        EventDriver.joinByPopup(main, owl, gid, "Hawk Club", "976" + number);
        // The peer joins the room under its own phone as nickname, so it receives whatever the
        // user sends there.
        MultiUserChat room = new MultiUserChat(owl.xmpp, "student_group(hawk_club-" + gid + ")@conference.chat.messenger.example");
        room.join(owl.phone);

        StudentEventGroupProfileActivity profile = EventDriver.profile(main);
        PostFragment posts = profile.getPostFragment();
        // chatContactId becomes positive once the post tab is bound to the room's chat row. The
        // unread query and the notification id below both depend on it.
        AppDriver.waitUntil("the post tab bound to the room", 20000, () -> posts.chatContactId > 0);
        profile.btnGroupChat.performClick();
        ChatRoomActivity chat = ChatRooms.follow(profile);
        ((EditText) chat.findViewById(R.id.editMessage)).setText("Hello hawks");
        chat.findViewById(R.id.btnSend).performClick();
        Message heard;
        // Other room traffic is skipped. The loop keeps the first message whose sender, with
        // everything up to "/976" removed, equals the user's number. nextMessage returns null
        // after 20 s of silence, which ends the loop.
        do {
            heard = room.nextMessage(20000);
        } while (heard != null && !(number + "").equals(heard.getFrom().replaceAll(".*/976", "")));
        assertEquals("Hello hawks", heard.getBody());

        // Pausing the chat room leaves only the post tab showing the room when the peer's post
        // arrives.
        ChatRooms.pause(chat);
        room.sendMessage("Hi from Owl");
        AppDriver.waitUntil("the owl's post on the post tab", 20000, () -> AppDriver.texts(posts.getChatView()).contains("Hi from Owl"));
        // shown on the post tab, the post counts as read and posts no notification
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // A chat row still holding a last_unread_message would count as unread; zero rows means
        // the post was marked read.
        try (Cursor unread = profile.getContentResolver().query(ContentUris.withAppendedId(Imps.Chats.CONTENT_URI, posts.chatContactId),
                null, "last_unread_message IS NOT NULL", null, null)) {
            assertEquals(0, unread.getCount());
        }
        NotificationManager notifications = (NotificationManager) profile.getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat's notification id is chat_notify_start_id plus the chat's contact id.
        assertNull(shadowOf(notifications).getNotification((int) (StatusBarNotifier.chat_notify_start_id + posts.chatContactId)));
    }
}
