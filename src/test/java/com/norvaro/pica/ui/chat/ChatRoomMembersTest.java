/*
 * Exercises blocking inside a group chat. The user starts a group with two added friends from the
 * friend chooser, and both peers then join the multi-user chat room over XMPP under their phone
 * numbers. From the room's edit member list, one member is blocked and later unblocked, each time
 * through a confirm dialog. Each state is checked by the row's status icon, by the contact's type
 * column, and by which peer's messages are stored. Cursor helpers count group members and stored
 * messages, and a row helper finds a member's list row by name.
 */
package com.norvaro.pica.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.ChatRooms;
import com.norvaro.pica.Friends;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.ui.ChatRoomActivity;
import com.norvaro.pica.ui.ChooseFriendsActivity;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** In a group chat of three, a member is blocked and unblocked from the member list. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomMembersTest {

    @After
    public void leaveTheChatRooms() {
        ChatRooms.closeAll();
    }

    @Test
    public void aMemberOfAGroupChatIsBlockedAndUnblocked() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Bat");
        String me = DatabaseUtils.getUserPhone(main.getContentResolver()) + "@chat.messenger.example";
        Peer anu = Friends.add(main, "Anu");
        Peer bold = Friends.add(main, "Bold");

        Activity choose = AppDriver.start(new Intent(main, ChooseFriendsActivity.class)
                .putExtra("call_from", ChooseFriendsActivity.CALL_FROM_GROUP_CHAT));
        ListView friends = (ListView) choose.findViewById(R.id.listView);
        // The chooser's list may not be filled yet when the activity starts, so both rows are
        // waited for, then clicked with the adapter's item ids.
        ChatRooms.waitUntil("both friends", 5000, () -> friends.getChildCount() == 2);
        friends.performItemClick(friends.getChildAt(0), 0, friends.getItemIdAtPosition(0));
        friends.performItemClick(friends.getChildAt(1), 1, friends.getItemIdAtPosition(1));
        ChatRooms.menu(choose, R.string.ok);
        ChatRoomActivity room = ChatRooms.follow(choose);
        // The room's contact name is the multi-user chat address the peers join.
        String roomAddress = room.contactName;
        new MultiUserChat(anu.xmpp, roomAddress).join(anu.phone);
        new MultiUserChat(bold.xmpp, roomAddress).join(bold.phone);

        // Counting stored group members rather than list rows confirms that the app has recorded
        // both joins before the member list is opened.
        ChatRooms.waitUntil("all three in the room", 10000, () -> members(room) == 3);
        ChatRooms.menu(room, R.string.edit);
        final ListView members = (ListView) room.findViewById(R.id.memberList);
        ChatRooms.waitUntil("the member list", 5000, () -> members.getChildCount() == 3);
        View anuRow = row(members, "Anu");
        // The row is selected first and the block is confirmed in the latest dialog, the same
        // order the unblock below follows.
        anuRow.findViewById(R.id.select_btn).performClick();
        anuRow.findViewById(R.id.block_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(View.VISIBLE, anuRow.findViewById(R.id.status_image).getVisibility());
        // Blocking stores type 3 on the contact, and unblocking stores 0 again.
        assertEquals(3, Friends.column(room, anu.address, "type"));
        anu.send(me, "Can you hear me?");
        bold.send(me, "Bold here");
        // Waiting for the other peer's message, which was sent after the blocked one, gives the
        // blocked message time to arrive before its count is checked as zero.
        ChatRooms.waitUntil("Bold's message", 10000, () -> received(room, bold.address) == 1);
        assertEquals(0, received(room, anu.address));

        // The row is looked up again, since the list may have rebuilt its child views after the
        // block.
        anuRow = row(members, "Anu");
        anuRow.findViewById(R.id.select_btn).performClick();
        anuRow.findViewById(R.id.unblock_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(View.GONE, anuRow.findViewById(R.id.status_image).getVisibility());
        assertEquals(0, Friends.column(room, anu.address, "type"));
        anu.send(me, "Now?");
        ChatRooms.waitUntil("Anu's message", 10000, () -> received(room, anu.address) == 1);
        anu.close();
        bold.close();
    }

    private static int members(ChatRoomActivity room) {
        // The room's chat id is appended to the group-members URI, so only this room's members are
        // counted, and try-with-resources closes the cursor.
        try (Cursor c = room.getContentResolver().query(ContentUris.withAppendedId(Imps.GroupMembers.CONTENT_URI, room.getChatId()),
                null, null, null, null)) {
            return c.getCount();
        }
    }

    /** How many one-to-one messages from the address the app has. */
    private static int received(Activity app, String address) {
        // Matches rows on the nickname column alone, with no filter on message type.
        try (Cursor c = app.getContentResolver().query(Imps.Messages.CONTENT_URI, null, "nickname=?", new String[] {address}, null)) {
            return c.getCount();
        }
    }

    private static View row(ListView members, String name) {
        for (int i = 0; i < members.getChildCount(); i++) {
            if (AppDriver.texts(members.getChildAt(i)).contains(name)) return members.getChildAt(i);
        }
        // Only rows that are attached as child views are searched, and the error lists the texts
        // of the whole list.
        throw new AssertionError("no member " + name + " in " + AppDriver.texts(members));
    }
}
