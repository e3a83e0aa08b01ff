/*
 * Creates a group, then opens Event → Gifts from the home screen as the group's admin. The list
 * shows five gifts, and some rows cannot be chosen. Choosing one passes a confirmation dialog and
 * a success dialog, changes the description text, and leaves that row no longer choosable.
 */
package com.norvaro.pica.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The admin of a group without points chooses its free gift from Event → Gifts. */
@RunWith(RobolectricTestRunner.class)
public class GroupGiftTest extends EventScreens {

    @Test
    public void theAdminChoosesTheGroupGift() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Oyun");
        // The profile is finished so that the flow continues from a fresh event home.
        EventDriver.createGroup(main, "Bears").finish();
        StudentEventHomeActivity home = EventDriver.home(main);
        EventDriver.click(home.mGridView, main.getString(R.string.student_event_gift));
        StudentEventGroupGiftActivity gifts = (StudentEventGroupGiftActivity) AppDriver.start(shadowOf(home).getNextStartedActivity());
        ListView list = gifts.lvGifts;
        // Gifts load from the server, so the test waits until all five rows are there.
        AppDriver.waitUntil("the gift list", 20000, () -> list.getCount() == 5);
        assertEquals("Laptop for the best group", AppDriver.texts(list.getChildAt(0)).get(0));
        // A row whose lyt_item has no click listener cannot be chosen.
        assertFalse(EventDriver.row(list, "Pizza party").findViewById(R.id.lyt_item).hasOnClickListeners());

        EventDriver.row(list, "Pica sticker pack").findViewById(R.id.lyt_item).performClick();
        // These dialogs use tvOk rather than btn_ok, so EventDriver.ok cannot confirm them. The
        // first one is found by its literal text.
        EventDriver.dialog("Та энэ бэлгийг сонгохдоо итгэлтэй байна уу?").findViewById(R.id.tvOk).performClick();
        EventDriver.dialog(gifts.getString(R.string.msg_got_group_gift)).findViewById(R.id.tvOk).performClick();
        // The description changes to this fixed text only once the choice has gone through.
        AppDriver.waitUntil("the chosen gift", 20000, () -> "БАЯР ХҮРГЭЕ!".equals(gifts.tvDesc.getText().toString()));
        // The list keeps all five rows, but the chosen gift's row loses its click listener.
        assertTrue(list.getCount() == 5 && !EventDriver.row(list, "Pica sticker pack").findViewById(R.id.lyt_item).hasOnClickListeners());
    }
}
