/*
 * Opens the sticker panel in a one-to-one chat, taps the second sticker of the first pack and
 * confirms it from the popup. The peer must then get a sticker code. Both the sent sticker and one
 * received from the peer must be drawn as images, with the text layout hidden.
 */
package com.norvaro.pica.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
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
import org.robolectric.RuntimeEnvironment;

/** A sticker picked from the sticker panel is sent, and stickers show as pictures, not text. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomStickerTest {

    @After
    public void leaveTheChatRooms() {
        ChatRooms.closeAll();
    }

    @Test
    public void aStickerFromThePanelIsSentAndShownAsAPicture() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Bat");
        Peer anu = Peer.register(Stubs.newNumber(), "Anu");
        anu.send(DatabaseUtils.getUserPhone(main.getContentResolver()) + "@chat.messenger.example", "Send me a sticker");
        ChatRoomActivity room = ChatRooms.open(main, "Send me a sticker");

        room.findViewById(R.id.btnSticker).performClick();
        final ViewPager pager = (ViewPager) room.findViewById(R.id.stickerPager);
        // The pager's first page and its grid are filled after the panel opens, so both are waited
        // for before a cell is clicked.
        ChatRooms.waitUntil("the first pack's stickers", 10000, () -> pager.getChildCount() > 0
                && ((GridView) pager.getChildAt(0)).getChildCount() > 0);
        GridView grid = (GridView) pager.getChildAt(0);
        // Position 1 is the second cell, and the code the peer receives must end in _2, so sticker
        // numbers count from 1.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        // Clicking a sticker opens a popup, and clicking the popup's content is what sends the
        // sticker.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        String sticker = anu.nextMessage(10000);
        // A sticker message is its code in parentheses: sti_, a lowercase pack name, an underscore
        // and the number.
        assertTrue(sticker, sticker.matches("\\(sti_[a-z]+_2\\)"));

        anu.send(DatabaseUtils.getUserPhone(main.getContentResolver()) + "@chat.messenger.example", "(sti_pig_3)");
        final ListView messages = ChatRooms.messages(room);
        // Three rows are expected: the peer's request, then the two stickers at indexes 1 and 2,
        // which the loop checks.
        ChatRooms.waitUntil("the sent and the received sticker", 10000, () -> messages.getChildCount() == 3);
        for (int i = 1; i < 3; i++) {
            assertEquals(View.VISIBLE, messages.getChildAt(i).findViewById(R.id.media_thumbnail).getVisibility());
            assertEquals(View.GONE, messages.getChildAt(i).findViewById(R.id.text_layout).getVisibility());
        }
        anu.close();
    }
}
