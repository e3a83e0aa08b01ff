package com.norvaro.pica.ui.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.ui.ChatRoomActivity;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 58: the group chat: the user posts from the chat room, a member's post shows on the post tab. */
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
        MultiUserChat room = new MultiUserChat(owl.xmpp, "student_group(hawk_club-" + gid + ")@conference.chat.messenger.example");
        room.join(owl.phone);

        StudentEventGroupProfileActivity profile = EventDriver.profile(main);
        PostFragment posts = profile.getPostFragment();
        AppDriver.waitUntil("the post tab bound to the room", 20000, () -> posts.chatContactId > 0);
        profile.btnGroupChat.performClick();
        ChatRoomActivity chat = (ChatRoomActivity) AppDriver.start(shadowOf(profile).getNextStartedActivity());
        ((EditText) chat.findViewById(R.id.editMessage)).setText("Hello hawks");
        chat.findViewById(R.id.btnSend).performClick();
        Message heard;
        do {
            heard = room.nextMessage(20000);
        } while (heard != null && !(number + "").equals(heard.getFrom().replaceAll(".*/976", "")));
        assertEquals("Hello hawks", heard.getBody());

        room.sendMessage("Hi from Owl");
        AppDriver.waitUntil("the owl's post on the post tab", 20000, () -> AppDriver.texts(posts.getChatView()).contains("Hi from Owl"));
    }
}
