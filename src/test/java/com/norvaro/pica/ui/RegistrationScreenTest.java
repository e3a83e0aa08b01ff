/*
 * Drives the app under Robolectric from a fresh install to check the registration screen. It must
 * open first, show its texts in the app's own default language with the default phone-code prefix,
 * and store the phone step as the current one. A country picked from the code list must come back
 * into the screen's code field through an activity result.
 */
package com.norvaro.pica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.global.GlobalConstrants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RegistrationScreenTest {

    @Test
    public void freshInstallOpensRegistration() throws Exception {
        Activity activity = AppDriver.launch();
        assertTrue(activity instanceof PicaTalkRegisterActivity);
        // the app's own default language, whatever the device's
        assertEquals(Arrays.asList("Хэл", "Монгол", "Монгол", "+976", "Дараах", "Бүртгүүлэх"),
                AppDriver.texts(activity.getWindow().getDecorView()));
        assertEquals("+976", ((TextView) activity.findViewById(R.id.viewcode)).getText().toString());
        // The stored step is read with -1 as its default, so the check fails both when no step was
        // saved and when a different step was.
        assertEquals(GlobalConstrants.STEP_PHONE, mPref.getInt(GlobalConstrants.store_step, -1));
    }

    @Test
    public void pickedCountryCodeComesBack() throws Exception {
        Activity register = AppDriver.launch();
        register.findViewById(R.id.layoutRegion).performClick();
        // The region row must start the picker for a result, and the request is kept so the same
        // intent can carry the result back later.
        Intent request = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals("code", request.getStringExtra("need_what"));

        Activity list = AppDriver.start(request);
        ListView rows = (ListView) list.findViewById(R.id.listview);
        // Korea's row is found by its code in the string array rather than by a fixed index, so a
        // reordered list still works; -1 stays if no entry contains the code.
        int korea = -1;
        String[] countries = list.getResources().getStringArray(R.array.country_code);
        for (int i = 0; i < countries.length; i++) {
            if (countries[i].contains("(+82)")) korea = i;
        }
        rows.performItemClick(null, korea, korea);
        assertTrue(list.isFinishing());

        // Robolectric does not pass results between activities by itself, so the picker's result
        // intent is delivered by hand to the waiting screen.
        shadowOf(register).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        assertEquals("+82", ((TextView) register.findViewById(R.id.viewcode)).getText().toString());
    }
}
