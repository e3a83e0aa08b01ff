/*
 * Checks three server and screen rules. Three wrong resident numbers lock the check, so even a
 * registered number is then refused. An invitation popup refuses a non-student, and it refuses a
 * student who already belongs to another group. Each of the four gift category buttons on the quiz
 * screen spins for a gift whose index lies in that category's range.
 */
package com.norvaro.pica.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the event screens rest on: the resident-number lock, the invitation popup's checks, the gift table. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest extends EventScreens {

    @Test
    public void theThirdWrongResidentNumberLocksTheCheck() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Zaya");
        StudentEventHomeActivity home = EventDriver.home(main);
        EventDriver.click(home.mGridView, main.getString(R.string.student_event_create_group));
        StudentEventCreateGroupActivity create = (StudentEventCreateGroupActivity) AppDriver.start(shadowOf(home).getNextStartedActivity());
        // The first two wrong numbers (suffix 0, then 1) each give the ordinary failed-register
        // message.
        for (int i = 0; i < 2; i++) {
            EventDriver.residentNumber(create.lytConfirm, "УБ0000000" + i);
            EventDriver.ok(create.getString(R.string.msg_failed_register));
        }
        // The third wrong number in a row gives the overflow message instead: the check is now
        // locked.
        EventDriver.residentNumber(create.lytConfirm, "УБ00000002");
        EventDriver.ok(create.getString(R.string.msg_content_user_overflowed));
        // Once locked, even a registered student's number gets the same message, and creating
        // stays disabled.
        EventDriver.residentNumber(create.lytConfirm, EventDriver.student());
        EventDriver.ok(create.getString(R.string.msg_content_user_overflowed));
        assertTrue(!create.btnCreate.isEnabled());
    }

    @Test
    public void aNonStudentIsRefusedAndOfferedTheNextInvitation() throws Exception {
        String number = Stubs.newNumber();
        Activity main = SignedIn.main(number, "Ariun");
        Peer owl = EventDriver.student("Owl"), bee = EventDriver.student("Bee");
        String owls = EventDriver.group(owl, "Owls"), bees = EventDriver.group(bee, "Bees");
        EventDriver.event(owl, "s_event_invite", "members", "976" + number, "type", "add", "groupid", owls);
        EventDriver.ok(main.getString(R.string.title_confirm_register_studnetgroup, "Owls"));
        // Accepting a popup while not a student ends with the not-a-student error, and no
        // membership results.
        EventDriver.ok(main.getString(R.string.msg_error_is_not_student));

        EventDriver.becomeStudent(main);
        // After becoming a student, the user joins Bees, so a new Owls invitation meets a user who
        // is already in a group.
        EventDriver.joinByPopup(main, bee, bees, "Bees", "976" + number);
        EventDriver.event(owl, "s_event_invite", "members", "976" + number, "type", "add", "groupid", owls);
        EventDriver.ok(main.getString(R.string.title_confirm_register_studnetgroup, "Owls"));
        // The second group is refused with the another-group error, and the Bees membership below
        // is unchanged.
        EventDriver.ok(main.getString(R.string.msg_error_register_another_group));
        assertTrue(EventDriver.event(bee, "getmemberinfo").get("memberinfo").contains("976" + number));
    }

    @Test
    public void everyGiftCategoryButtonPicksAGiftOfItsOwnRange() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Tsetseg");
        StudentEventGroupProfileActivity profile = EventDriver.createGroup(main, "Pickers");
        profile.btnQuestion.performClick();
        StudentEventMainActivity quiz = (StudentEventMainActivity) AppDriver.start(shadowOf(profile).getNextStartedActivity());
        // The size of giftDataMsgs bounds every valid gift index.
        int gifts = main.getResources().getStringArray(R.array.giftDataMsgs).length;
        View[] buttons = {quiz.btnVoice, quiz.btnMsg, quiz.btnData, quiz.btnOther};
        // Category k uses button k-1, and its pick must satisfy 10k < index <= 10k+10 and also
        // index < gifts. For example, category 2 (btnMsg) must pick from 21 through 30.
        for (int category = 1; category <= 4; category++) {
            buttons[category - 1].performClick();
            assertEquals(View.VISIBLE, quiz.viewSpin.getVisibility());
            assertTrue(quiz.nSelectedGiftIndex > category * 10 && quiz.nSelectedGiftIndex <= category * 10 + 10
                    && quiz.nSelectedGiftIndex < gifts);
        }
    }
}
