package com.norvaro.pica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.robolectric.shadows.ShadowDialog;

/** The app registered and signed in from its launcher, as a user does it. */
public class SignedIn {

    /** Registers a new number with the nickname, in English, and returns the main screen. */
    public static Activity main(String number, String nickname) throws Exception {
        return main(number, nickname, R.id.lyt_en);
    }

    /** The same, having picked the language dialog's row first (lyt_mn, lyt_kp or lyt_en). */
    public static Activity main(String number, String nickname, int language) throws Exception {
        final Activity register = AppDriver.language(AppDriver.launch(), language);
        ((EditText) register.findViewById(R.id.edit_phonenumber)).setText(number);
        register.findViewById(R.id.btn_next).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        AppDriver.waitUntil("verification screen", 30000, () -> shadowOf(register).peekNextStartedActivity() != null);
        final Activity verify = AppDriver.start(shadowOf(register).getNextStartedActivity());
        ((EditText) verify.findViewById(R.id.editverifycode)).setText(Stubs.smsCode("976" + number));
        verify.findViewById(R.id.btn_next).performClick();
        AppDriver.waitUntil("sign-in", 30000, () -> shadowOf(verify).peekNextStartedActivity() != null);
        final Activity profile = AppDriver.start(shadowOf(verify).getNextStartedActivity());
        ((EditText) profile.findViewById(R.id.edit_nickname)).setText(nickname);
        profile.findViewById(R.id.btn_next).performClick();
        AppDriver.waitUntil("main screen", 30000, () -> shadowOf(profile).peekNextStartedActivity() != null);
        return AppDriver.follow(AppDriver.start(shadowOf(profile).getNextStartedActivity()));
    }
}
