/*
 * Walks one admin through the settings tab of a group profile: renaming the group, muting its
 * notifications, handing admin to a peer and then leaving, and finally deleting a new group that
 * has only the user in it. Each change is checked both on screen and by a peer's server query, and
 * waits cover the server round trips.
 */
package com.norvaro.pica.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.im.provider.Imps;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rename the group, turn its notifications off, hand admin over, leave; delete a group of one. */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingsTest extends EventScreens {

    @Test
    public void theAdminRenamesMutesHandsOverLeavesAndDeletesAGroup() throws Exception {
        // phone, with 976 in front, is what the server sends back as a member; number alone is
        // used for sign-in.
        String number = Stubs.newNumber(), phone = "976" + number;
        Activity main = SignedIn.main(number, "Tuya");
        EventDriver.becomeStudent(main);
        Peer owl = EventDriver.student("Owl");
        String gid = EventDriver.group(owl, "Eagles");
        EventDriver.joinByPopup(main, owl, gid, "Eagles", phone);
        EventDriver.event(owl, "s_event_changeadmin", "newadmin", phone);
        StudentEventGroupProfileActivity profile = EventDriver.profile(main);
        SettingFragment settings = profile.getSettingeFragment();
        // While the user is admin the leave row is hidden; after the handover the test waits for
        // it to become visible.
        assertEquals(View.GONE, settings.leave_view.getVisibility());

        // change_view shows the name editor. The new name goes straight into its field and
        // btnChange sends it; the wait covers the server's answer.
        settings.change_view.performClick();
        ((TextView) profile.findViewById(R.id.editClubName)).setText("Sea Eagles");
        profile.btnChange.performClick();
        AppDriver.waitUntil("the new name", 20000, () -> "Sea Eagles".equals(profile.tvGroupName.getText().toString()));
        // Querying through owl checks that the server holds the new name, not just the header.
        assertEquals("Sea Eagles", EventDriver.event(owl, "s_event_groupinfo_by_member", "phone", "").get("groupname"));

        settings.alert_view.performClick();
        // One click on the alert row does two things: it writes -1 to BlockFlag in the default
        // preferences and stores "false" as the notification setting of provider 1.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(profile).getInt("BlockFlag", 0));
        assertEquals("false", Imps.ProviderSettings.getStringValue(profile.getContentResolver(), 1, Imps.ProviderSettings.ENABLE_NOTIFICATION));

        // owl joins the group's chat room before the handover, so it is in the room to receive the
        // notice the app posts there.
        MultiUserChat room = new MultiUserChat(owl.xmpp, profile.getChatRoomAddress());
        room.join(owl.phone);
        settings.changeAdmin_view.performClick();
        StudentEventChangeAdminActivity change = (StudentEventChangeAdminActivity) AppDriver.start(shadowOf(profile).getNextStartedActivity());
        // The chooser must list exactly one row, owl's.
        AppDriver.waitUntil("the other member to choose", 20000, () -> change.lvMembers.getChildCount() == 1);
        EventDriver.row(change.lvMembers, "Owl").findViewById(R.id.rootView).performClick();
        // There are two dialogs in order: the first confirms the choice and the second reports
        // success.
        EventDriver.ok(profile.getString(R.string.msg_change_group_admin));
        EventDriver.ok(profile.getString(R.string.msg_successed_change_admin));
        assertEquals(owl.phone, EventDriver.event(owl, "s_event_groupinfo_by_member", "phone", "").get("adminname"));
        String notice = profile.getString(R.string.str_changed_admin, "Owl");
        Message m;
        // nextMessage returns null after 20 s with no message. The loop skips other room messages
        // until the admin-change notice arrives, so m ends as null only if that notice never came.
        do {
            m = room.nextMessage(20000);
        } while (m != null && !notice.equals(m.getBody()));
        assertTrue(m != null);

        AppDriver.waitUntil("the leave row for a member", 20000, () -> settings.leave_view.getVisibility() == View.VISIBLE);
        // request_view is the row that starts leaving; its confirmation uses the leave message.
        settings.request_view.performClick();
        EventDriver.ok(profile.getString(R.string.msg_confirm_leave_studnetgroup));
        AppDriver.waitUntil("the profile closed", 20000, profile::isFinishing);
        // The user's phone must no longer be in the member info that owl reads.
        assertTrue(!EventDriver.event(owl, "getmemberinfo").get("memberinfo").contains(phone));

        // In a group whose only member is the user, long-pressing that member asks to delete the
        // group instead of to leave it.
        StudentEventGroupProfileActivity solo = EventDriver.createGroup(main, "Solo");
        String soloId = solo.myGroupInfo.myGroupID;
        ListView members = solo.getMemberFragment().lvMembers;
        AppDriver.waitUntil("one member", 20000, () -> members.getChildCount() == 1);
        members.getChildAt(0).findViewById(R.id.rootView).performLongClick();
        EventDriver.ok(profile.getString(R.string.msg_confirm_delete_studnetgroup));
        AppDriver.waitUntil("the profile closed", 20000, solo::isFinishing);
        // The server lists each group as its id, ^^^, its name and ^^^, so the check looks for
        // this group's id-and-name pair among all groups.
        assertTrue(!EventDriver.event(owl, "s_event_groupinfo").get("groupinfo").contains(soloId + "^^^Solo^^^"));
    }
}
