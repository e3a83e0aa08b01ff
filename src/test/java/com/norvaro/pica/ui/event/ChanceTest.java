/*
 * Checks the daily extra chance on a new group's chance screen. The first request raises the shown
 * count from 3 to 4 and ends with the success dialog. A second request on the same day leaves the
 * count at 4 and shows a refusal.
 */
package com.norvaro.pica.ui.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An extra chance, once a day; the second try shows the server's reason. */
@RunWith(RobolectricTestRunner.class)
public class ChanceTest extends EventScreens {

    @Test
    public void getsOneExtraChanceADay() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Nomin");
        StudentEventGroupProfileActivity profile = EventDriver.createGroup(main, "Wolves");
        profile.btnChance.performClick();
        StudentEventChanceActivity chance = (StudentEventChanceActivity) AppDriver.start(shadowOf(profile).getNextStartedActivity());
        // The count arrives from the server after the screen opens, so the test waits for the
        // starting value of 3 before tapping.
        AppDriver.waitUntil("three chances", 20000, () -> chance.getString(R.string.str_current_chance, "3").equals(chance.tvCurrentChance.getText().toString()));

        chance.btnGetChance.performClick();
        EventDriver.ok(chance.getString(R.string.msg_success_get_chance));
        assertEquals(chance.getString(R.string.str_current_chance, "4"), chance.tvCurrentChance.getText().toString());

        chance.btnGetChance.performClick();
        // This text is the server's own message, not a string resource, so it is matched
        // literally.
        EventDriver.ok("You have already received today's chance.");
        assertEquals(chance.getString(R.string.str_current_chance, "4"), chance.tvCurrentChance.getText().toString());
    }
}
