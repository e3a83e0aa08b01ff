/*
 * Checks FirstActivity's routing: the registration step saved in preferences decides which screen
 * it starts when created.
 */
package com.norvaro.pica.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.global.GlobalConstrants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    /**
     * Saves the step, creates a fresh FirstActivity and returns the class name of the screen it
     * started. The name is relative to the package, hence the leading dot.
     */
    private static String routeFor(int step) {
        mPref.putInt(GlobalConstrants.store_step, step);
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).create().get();
        return shadowOf(first).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void eachSavedStepOpensItsScreenAndAnUnknownOneRegistration() {
        assertEquals(".ui.PicaTalkRegisterActivity", routeFor(GlobalConstrants.STEP_PHONE));
        assertEquals(".ui.VerifyActivity", routeFor(GlobalConstrants.STEP_VERICODE));
        assertEquals(".ui.CreateProfileActivity", routeFor(GlobalConstrants.STEP_CREATE_PROFILE));
        assertEquals(".ui.PicaAccountLoginActivity", routeFor(GlobalConstrants.STEP_ACCOUNT));
        assertEquals(".ui.MainTabNavigationActivity", routeFor(GlobalConstrants.STEP_MAIN));
        // Here 7 serves as an unknown step, and it falls back to phone registration.
        assertEquals(".ui.PicaTalkRegisterActivity", routeFor(7));
    }
}
