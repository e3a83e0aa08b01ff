/*
 * Creates a group, then invites a registered peer by typing its number on the invite screen. The
 * test checks that the system SMS composer gets the number and the invite text, and that the
 * server lists the invitation for that peer.
 */
package com.norvaro.pica.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The admin invites a member by phone: the SMS composer opens and the server invites. */
@RunWith(RobolectricTestRunner.class)
public class InviteByPhoneTest extends EventScreens {

    @Test
    public void theAdminInvitesByPhone() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Saraa");
        StudentEventGroupProfileActivity profile = EventDriver.createGroup(main, "Lynxes");
        String beeNumber = Stubs.newNumber();
        // bee is registered with the server only so that the test can read its invite list at the
        // end.
        Peer bee = Peer.register(beeNumber, "Bee");

        profile.btnInvite.performClick();
        StudentEventInviteActivity invite = (StudentEventInviteActivity) AppDriver.start(shadowOf(profile).getNextStartedActivity());
        ((EditText) invite.findViewById(R.id.editUserName)).setText(beeNumber);
        invite.findViewById(R.id.btnSendSMS).performClick();
        // The invite screen finishing marks the send as done; the next activity it started is the
        // composer.
        AppDriver.waitUntil("the invitation sent", 20000, invite::isFinishing);
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(beeNumber, sms.getStringExtra("address"));
        assertEquals(invite.getString(R.string.msg_sms_invite), sms.getStringExtra("sms_body"));
        // The first entry in bee's invite list starts with this group's id and name, each followed
        // by the ^^^ separator.
        assertTrue(EventDriver.event(bee, "s_event_invitelist").get("groupinfo").startsWith(profile.myGroupInfo.myGroupID + "^^^Lynxes^^^"));
    }
}
