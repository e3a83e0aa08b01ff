/*
 * Tests message handling in a one-to-one chat room with a registered peer. Two received messages
 * must be shown. The first is copied to the clipboard and then quoted into a reply from its
 * long-press dialog, a blank text sends nothing, and the sent reply is deleted from the same
 * dialog. A second test reads window positions to check that the peer's rows put the avatar left
 * of the body, while own rows sit further right with the avatar after the body.
 */
package com.norvaro.pica.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.ChatRooms;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.ui.ChatRoomActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Messages received, shown in the chat list and the chat room, copied, quoted, sent and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomMessagesTest {

    @After
    public void leaveTheChatRooms() {
        ChatRooms.closeAll();
    }

    @Test
    public void receivedMessagesAreShownCopiedQuotedAndOwnOnesSentAndDeleted() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Bat");
        Peer anu = Peer.register(Stubs.newNumber(), "Anu");
        anu.send(DatabaseUtils.getUserPhone(main.getContentResolver()) + "@chat.messenger.example", "Hello Bat");
        anu.send(DatabaseUtils.getUserPhone(main.getContentResolver()) + "@chat.messenger.example", "Are you there?");

        ChatRoomActivity room = ChatRooms.open(main, "Are you there?");
        final ListView messages = ChatRooms.messages(room);
        ChatRooms.waitUntil("both messages", 10000, () -> AppDriver.texts(messages).containsAll(Arrays.asList("Hello Bat", "Are you there?")));

        // Long-pressing a row opens the action dialog: layout1 copies, layout2 quotes and layout4
        // deletes, as the checks after each click show.
        messages.getChildAt(0).findViewById(R.id.text_layout).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout1).performClick();
        assertEquals("Hello Bat", ((ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        messages.getChildAt(0).findViewById(R.id.text_layout).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout2).performClick();
        EditText edit = (EditText) room.findViewById(R.id.editMessage);
        edit.append("Yes");
        room.findViewById(R.id.btnSend).performClick();
        // A quote is sent as the quoted text in double quotes, a newline, then the typed reply,
        // and the edit box must be empty after sending.
        assertEquals("\"Hello Bat\"\nYes", anu.nextMessage(10000));
        assertEquals("", edit.getText().toString());

        edit.setText("   ");
        room.findViewById(R.id.btnSend).performClick();
        // Text made only of spaces must not be sent, and a 2000 ms wait is enough to show that
        // nothing arrives.
        assertNull(anu.nextMessage(2000));

        // Three rows are expected: the two received messages and the quoted reply, since the blank
        // send added none.
        ChatRooms.waitUntil("the sent message", 10000, () -> messages.getCount() == 3);
        messages.getChildAt(2).findViewById(R.id.text_layout).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout4).performClick();
        // Deleting the own reply brings the count back to two.
        ChatRooms.waitUntil("the message deleted", 10000, () -> messages.getCount() == 2);
        anu.close();
    }

    /** The x of a view of the message row, in the window. */
    private static int x(View row, int id) {
        int[] at = new int[2];
        // getLocationInWindow fills the array with x then y, so the first entry is the horizontal
        // position.
        row.findViewById(id).getLocationInWindow(at);
        return at[0];
    }

    @Test
    public void ownMessagesAreOnTheRightWithTheAvatarAfterThem() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Bat");
        Peer anu = Peer.register(Stubs.newNumber(), "Anu");
        anu.send(DatabaseUtils.getUserPhone(main.getContentResolver()) + "@chat.messenger.example", "Hi Bat");
        ChatRoomActivity room = ChatRooms.open(main, "Hi Bat");
        ((EditText) room.findViewById(R.id.editMessage)).setText("Hi Anu");
        room.findViewById(R.id.btnSend).performClick();
        final ListView messages = ChatRooms.messages(room);
        // The wait is on child count rather than adapter count, because the position checks below
        // need laid-out child views.
        ChatRooms.waitUntil("the sent message", 10000, () -> messages.getChildCount() == 2);

        View theirs = messages.getChildAt(0), mine = messages.getChildAt(1);
        assertEquals(Arrays.asList("Hi Anu"), AppDriver.texts(mine.findViewById(R.id.messageBody)));
        assertTrue(x(theirs, R.id.imgProfile) < x(theirs, R.id.messageBody));
        assertTrue(x(mine, R.id.imgProfile) > x(mine, R.id.messageBody));
        // The own body lying right of the peer's body shows that own rows are aligned right as a
        // whole, not just reordered.
        assertTrue(x(mine, R.id.messageBody) > x(theirs, R.id.messageBody));
        anu.close();
    }
}
