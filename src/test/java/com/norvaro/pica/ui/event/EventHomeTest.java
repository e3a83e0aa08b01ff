/*
 * Follows a new account through the event home. The grid holds four entries, and the group list is
 * empty. On the create screen, an unknown resident number is rejected, a registered one is
 * accepted, and naming a group opens its profile. The home grid then gains "My group" and the
 * stored group name.
 */
package com.norvaro.pica.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event home, a student's resident number, and a new group. */
@RunWith(RobolectricTestRunner.class)
public class EventHomeTest extends EventScreens {

    @Test
    public void aStudentCreatesAGroupFromTheEventHome() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        StudentEventHomeActivity home = EventDriver.home(main);
        // With no group yet, the grid shows exactly these four entries in this order, and "My
        // group" is absent.
        assertEquals(java.util.Arrays.asList("Create group", "Group list", "Gifts", "Help"), AppDriver.texts(home.mGridView));
        EventDriver.click(home.mGridView, "Group list");
        // A fresh account has no invitations, so "Group list" opens a dialog instead of a screen.
        EventDriver.ok(home.getString(R.string.msg_no_invite_list));

        EventDriver.click(home.mGridView, "Create group");
        StudentEventCreateGroupActivity create = (StudentEventCreateGroupActivity) AppDriver.start(shadowOf(home).getNextStartedActivity());
        // Creating stays disabled until the resident-number check succeeds.
        assertTrue(!create.btnCreate.isEnabled());
        EventDriver.residentNumber(create.lytConfirm, "УБ1234567");
        // A number the server has not registered gives the wrong-number message rather than the
        // failed-register one.
        EventDriver.ok(create.getString(R.string.msg_wrong_residentno));
        EventDriver.residentNumber(create.lytConfirm, EventDriver.student());
        EventDriver.ok(create.getString(R.string.msg_successed_register));
        // A successful check swaps the buttons: create becomes enabled and confirm is disabled, so
        // the check cannot be repeated.
        assertTrue(create.btnCreate.isEnabled() && !create.btnConfirm.isEnabled());

        ((EditText) create.findViewById(R.id.editClubName)).setText("Robots");
        create.btnCreate.performClick();
        // Group creation goes through the server, so the profile is waited for rather than read at
        // once.
        AppDriver.waitUntil("group profile", 20000, () -> shadowOf(create).peekNextStartedActivity() != null);
        assertEquals(StudentEventGroupProfileActivity.class.getName(),
                shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        // The home screen, still open underneath, has already added "My group" to its grid.
        assertTrue(AppDriver.texts(home.mGridView).contains("My group"));
        assertEquals("Robots", new StudentEventMyGroupInfo(home).myGroupName);
    }
}
