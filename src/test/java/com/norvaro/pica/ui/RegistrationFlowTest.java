/*
 * Walks a fresh install's first run with Robolectric: language choice on the registration screen,
 * phone number checks, SMS code verification, profile creation and arrival at the main tabs. The
 * static helpers register, verify and createProfile chain together. Each clicks, waits until the
 * current screen has queued its next activity, then starts that activity, so a test moves through
 * the screens in that order. Codes sent by SMS are read back with Stubs.smsCode, keyed by the
 * number prefixed with 976.
 */
package com.norvaro.pica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Language, phone registration, SMS verification, profile, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFlowTest {

    /**
     * Reads the text of a view in the most recently shown dialog; the refusal messages appear
     * there.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void chosenLanguageIsKeptAcrossTheRestart() throws Exception {
        Activity register = AppDriver.launch();
        register.findViewById(R.id.layoutLang).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_en).performClick();
        // The choice is stored in the LOCALE preference as soon as the dialog row is tapped,
        // before any restart.
        assertEquals("en", mPref.getString(GlobalConstrants.LOCALE, null));

        // The language change restarts the app; follow lands on the registration screen again.
        Activity restarted = AppDriver.follow(register);
        String[] names = restarted.getResources().getStringArray(R.array.pica_languages);
        // After English is chosen, the language row must show entry 2 of pica_languages.
        assertEquals(names[2], ((TextView) restarted.findViewById(R.id.txtLang)).getText().toString());
        assertEquals("Next", ((TextView) restarted.findViewById(R.id.btn_next)).getText().toString());

        // the screen's own texts follow the chosen language
        restarted.findViewById(R.id.layoutLang).performClick();
        // The registration screen's own button text must follow the newly chosen language as well.
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_kp).performClick();
        restarted = AppDriver.follow(restarted);
        assertEquals("다음", ((TextView) restarted.findViewById(R.id.btn_next)).getText().toString());
    }

    @Test
    public void emptyOrInvalidNumberIsRefusedOnScreen() throws Exception {
        Activity register = AppDriver.launch();
        register.findViewById(R.id.btn_next).performClick();
        // An empty number is refused in a message dialog, not by a toast.
        assertEquals(register.getString(R.string.msg_input_phonenumber), dialogText(R.id.msgcontent));

        ((EditText) register.findViewById(R.id.edit_phonenumber)).setText("123");
        register.findViewById(R.id.btn_next).performClick();
        assertEquals(register.getString(R.string.msg_invalidcontent), dialogText(R.id.msgcontent));
        // Neither refusal may start another screen.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    /** The number goes to the chat stand-in, which texts a code; VerifyActivity opens. */
    static Activity register(String number) throws Exception {
        final Activity register = AppDriver.launch();
        ((EditText) register.findViewById(R.id.edit_phonenumber)).setText(number);
        register.findViewById(R.id.btn_next).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // peek leaves the intent queued, so the next line can still take it.
        AppDriver.waitUntil("VerifyActivity", 30000, () -> shadowOf(register).peekNextStartedActivity() != null);
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(VerifyActivity.class.getName(), next.getComponent().getClassName());
        // The code must have been issued under the prefixed number before verification is
        // possible.
        assertNotNull(Stubs.smsCode("976" + number));
        return AppDriver.start(next);
    }

    /** Typing the code signs in; returns the screen opened after sign-in. */
    static Activity verify(final Activity verify, String code) throws Exception {
        ((EditText) verify.findViewById(R.id.editverifycode)).setText(code);
        verify.findViewById(R.id.btn_next).performClick();
        // Waits for sign-in to queue its next screen, which is returned started; for a new number
        // that is CreateProfileActivity.
        AppDriver.waitUntil("sign-in", 30000, () -> shadowOf(verify).peekNextStartedActivity() != null);
        return AppDriver.start(shadowOf(verify).getNextStartedActivity());
    }

    static void createProfile(final Activity profile, String nickname) throws Exception {
        ((EditText) profile.findViewById(R.id.edit_nickname)).setText(nickname);
        profile.findViewById(R.id.btn_next).performClick();
        AppDriver.waitUntil("main screen", 30000, () -> shadowOf(profile).peekNextStartedActivity() != null);
        // The started screen is followed once more, and the screen reached must be the main tabs.
        Activity main = AppDriver.follow(AppDriver.start(shadowOf(profile).getNextStartedActivity()));
        assertTrue(main instanceof MainTabNavigationActivity);
    }

    @Test
    public void newNumberVerifiesCreatesProfileAndReachesMain() throws Exception {
        String number = Stubs.newNumber();
        final Activity verify = register(number);

        ((EditText) verify.findViewById(R.id.editverifycode)).setText("000000".equals(Stubs.smsCode("976" + number)) ? "111111" : "000000");
        verify.findViewById(R.id.btn_next).performClick();
        // The check allows for no dialog or a hidden one, since the latest dialog may still be the
        // earlier confirmation.
        AppDriver.waitUntil("refusal", 30000, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView content = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.msgcontent);
            return content != null && verify.getString(R.string.noMatchVericode).equals(content.getText().toString());
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        // resend opens after the minute's lockout; the stand-in sends a second code and the screen says so
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        verify.findViewById(R.id.btnResendVC).performClick();
        AppDriver.waitUntil("resend", 30000, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The second code sent makes the message show the count 2.
            return d.isShowing() && verify.getString(R.string.vericnt, 2).equals(((TextView) d.findViewById(R.id.msgcontent)).getText().toString());
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        Activity profile = verify(verify, Stubs.smsCode("976" + number));
        assertTrue(profile instanceof CreateProfileActivity);
        createProfile(profile, "Tuya");
        // Reaching main stores STEP_MAIN, so a fresh launch goes straight to the main tabs.
        assertEquals(GlobalConstrants.STEP_MAIN, mPref.getInt(GlobalConstrants.store_step, -1));
        assertTrue(AppDriver.launch() instanceof MainTabNavigationActivity);
    }

    @Test
    public void returningNumberGetsItsProfileBack() throws Exception {
        String number = Stubs.newNumber();
        Activity verify = register(number);
        createProfile(verify(verify, Stubs.smsCode("976" + number)), "Bold");

        // a new install: local data gone, the same number registers again
        for (android.net.Uri table : new android.net.Uri[] {Imps.UserInfo.CONTENT_URI, Imps.ProviderSettings.CONTENT_URI, Imps.Account.CONTENT_URI}) {
            // Emptying these three provider tables leaves no local user, settings or account, as
            // on a new install.
            verify.getContentResolver().delete(table, null, null);
        }
        verify = register(number);
        Activity profile = verify(verify, Stubs.smsCode("976" + number));
        // The profile screen must come back prefilled with the nickname saved the first time.
        assertEquals("Bold", ((EditText) profile.findViewById(R.id.edit_nickname)).getText().toString());
    }
}
