/*
 * Covers two ways to join a group. In the first test, two peer students each create a group and
 * invite the user before the user signs in. The user deletes one invitation from the list, proves
 * student status inside the other, and joins it. In the second test, the user becomes a student
 * first, so a live invitation popup leads straight to joining. Membership is checked through the
 * admin peer's "getmemberinfo" reply.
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

/** Joining a group from the invitation list, and from the invitation popup. */
@RunWith(RobolectricTestRunner.class)
public class EventInvitationTest extends EventScreens {

    @Test
    public void joinsFromTheInvitationListAfterDeletingAnotherInvitation() throws Exception {
        String number = Stubs.newNumber();
        // The peers and their invitations are set up before sign-in, so both invitations already
        // exist when the event home loads.
        Peer owl = EventDriver.student("Owl"), bee = EventDriver.student("Bee");
        String owls = EventDriver.group(owl, "Owls"), bees = EventDriver.group(bee, "Bees");
        // Invitations address the user as "976" followed by the number, the same form the member
        // list later reports.
        EventDriver.event(owl, "s_event_invite", "members", "976" + number, "type", "add", "groupid", owls);
        EventDriver.event(bee, "s_event_invite", "members", "976" + number, "type", "add", "groupid", bees);

        Activity main = SignedIn.main(number, "Chimeg");
        StudentEventHomeActivity home = EventDriver.home(main);
        // The grid shows the pending invitation count, here "2".
        assertTrue(AppDriver.texts(home.mGridView).contains("2"));
        EventDriver.click(home.mGridView, "Group list");
        StudentEventGroupAdminListActivity list = (StudentEventGroupAdminListActivity) AppDriver.start(shadowOf(home).getNextStartedActivity());
        AppDriver.waitUntil("two invitations", 20000, () -> list.lvGroupAdmins.getChildCount() == 2);

        // A long press on a row's rootView asks to delete that invitation; confirming leaves one
        // row.
        EventDriver.row(list.lvGroupAdmins, "Bees").findViewById(R.id.rootView).performLongClick();
        EventDriver.ok(list.getString(R.string.msg_confirm_delete_studnetgroupinvite));
        AppDriver.waitUntil("one invitation", 20000, () -> list.lvGroupAdmins.getChildCount() == 1);

        // The user is not yet a student, so tapping the invitation opens the resident-number panel
        // lytReg instead of joining.
        EventDriver.row(list.lvGroupAdmins, "Owls").findViewById(R.id.rootView).performClick();
        assertEquals(View.VISIBLE, list.lytReg.getVisibility());
        EventDriver.residentNumber(list.lytReg, EventDriver.student());
        EventDriver.ok(list.getString(R.string.msg_successed_register));
        // After registration succeeds, a second dialog confirms joining the group.
        EventDriver.ok(list.getString(R.string.msg_confirm_register_studnetgroup));
        AppDriver.waitUntil("group profile", 20000, () -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(StudentEventGroupProfileActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Member entries read as phone, "^^^", then nickname.
        assertTrue(EventDriver.event(owl, "getmemberinfo").get("memberinfo").contains("976" + number + "^^^Chimeg"));
        assertTrue(AppDriver.texts(home.mGridView).contains("My group"));
    }

    @Test
    public void aStudentAcceptsTheInvitationPopup() throws Exception {
        String number = Stubs.newNumber();
        Activity main = SignedIn.main(number, "Dulma");
        // Becoming a student first lets the popup go straight to the acceptance dialog.
        EventDriver.becomeStudent(main);

        Peer owl = EventDriver.student("Owl");
        String owls = EventDriver.group(owl, "Night Owls");
        EventDriver.event(owl, "s_event_invite", "members", "976" + number, "type", "add", "groupid", owls);
        // The popup title carries the group's name, and accepting it brings up the
        // invitation-accepted dialog.
        EventDriver.ok(main.getString(R.string.title_confirm_register_studnetgroup, "Night Owls"));
        EventDriver.ok(main.getString(R.string.accept_invitation));
        assertTrue(EventDriver.event(owl, "getmemberinfo").get("memberinfo").contains("976" + number + "^^^Dulma"));
    }
}
