/*
 * Drives a signed-in user's group profile against stub server peers. Server event calls build a
 * group of three, earn it points and make the user its admin. The test then checks the header,
 * opening and removing a member from the member list, and the score ranking. Server answers arrive
 * asynchronously, so each check on a list first waits for its rows.
 */
package com.norvaro.pica.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.ui.FriendProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The group profile, its members (opened, removed) and the ranking. */
@RunWith(RobolectricTestRunner.class)
public class GroupProfileTest extends EventScreens {

    @Test
    public void theAdminSeesTheGroupRemovesAMemberAndSeesTheRanking() throws Exception {
        // phone is the number with 976 put in front, the form this test passes to the server as
        // newadmin and to the join popup. Sign-in takes number alone.
        String number = Stubs.newNumber(), phone = "976" + number;
        Activity main = SignedIn.main(number, "Enkh");
        EventDriver.becomeStudent(main);
        Peer owl = EventDriver.student("Owl"), bee = EventDriver.student("Bee");
        String gid = EventDriver.group(owl, "Falcons");
        // owl invites bee and bee accepts, so the group already has two members before the user
        // joins; that is why three rows are expected below.
        EventDriver.event(owl, "s_event_invite", "members", bee.phone, "type", "add", "groupid", gid);
        EventDriver.event(bee, "s_event_insertmembers", "groupid", gid);
        EventDriver.joinByPopup(main, owl, gid, "Falcons", phone);
        // owl answers with the answer the server itself returned, so the group gets the points
        // that the ranking checks later read.
        Map<String, String> q = EventDriver.event(owl, "getquestion", "category", "1", "haschance", "");
        EventDriver.event(owl, "answer", "answer", q.get("answer"), "giftid", "0");
        // The admin handover has to happen before the profile opens, because the assertion just
        // after opening expects the invite button to be visible.
        EventDriver.event(owl, "s_event_changeadmin", "newadmin", phone);

        StudentEventGroupProfileActivity profile = EventDriver.profile(main);
        assertEquals("Falcons", profile.tvGroupName.getText().toString());
        assertEquals(View.VISIBLE, profile.btnInvite.getVisibility());

        ListView members = profile.getMemberFragment().lvMembers;
        AppDriver.waitUntil("three members", 20000, () -> members.getChildCount() == 3);
        // containsAll passes whatever other texts the rows carry; owl's phone is expected among
        // them along with the three names.
        assertTrue(AppDriver.texts(members).containsAll(java.util.Arrays.asList("Enkh", "Owl", "Bee", owl.phone)));
        EventDriver.row(members, "Bee").findViewById(R.id.rootView).performClick();
        Intent open = shadowOf(profile).getNextStartedActivity();
        assertEquals(FriendProfileActivity.class.getName(), open.getComponent().getClassName());
        // The opened contact is read from a static field of the friend profile screen; its address
        // is bee's phone joined to the chat server's domain.
        assertEquals(bee.phone + "@chat.messenger.example", FriendProfileActivity.contact.getAddress().getAddress());
        EventDriver.row(members, "Bee").findViewById(R.id.rootView).performLongClick();
        // Removing another member is confirmed with the same leave-group message.
        EventDriver.ok(profile.getString(R.string.msg_confirm_leave_studnetgroup));
        AppDriver.waitUntil("two members", 20000, () -> members.getChildCount() == 2);
        // Reading the member info through owl shows that the removal reached the server, not only
        // the list.
        assertFalse(EventDriver.event(owl, "getmemberinfo").get("memberinfo").contains(bee.phone));

        ScoreFragment score = profile.getScoreFragment();
        AppDriver.waitUntil("ranking", 20000, () -> score.lvGroupScores.getChildCount() > 0);
        assertEquals(profile.getString(R.string.str_scorefragment_point_me, 5), score.txtPoint.getText().toString());
        // The ranking must not rise going down. last starts at Integer.MAX_VALUE so the first row
        // always passes: rows 5, 3, 3 pass, but 3 then 5 fails.
        int last = Integer.MAX_VALUE;
        boolean mine = false;
        for (int i = 0; i < score.lvGroupScores.getAdapter().getCount(); i++) {
            // Rows are built from the adapter, not taken from the ListView's children, so entries
            // that are off screen are checked too.
            View row = score.lvGroupScores.getAdapter().getView(i, null, score.lvGroupScores);
            // Stripping every non-digit lets a label with text around the number parse. A label
            // with no digit at all would make parseInt throw.
            int points = Integer.parseInt(((android.widget.TextView) row.findViewById(R.id.tvGroupPoint)).getText().toString().replaceAll("\\D", ""));
            assertTrue(points <= last);
            last = points;
            mine |= AppDriver.texts(row).contains("Falcons");
        }
        // mine is true once any row shows the group's name.
        assertTrue(mine);
    }
}
