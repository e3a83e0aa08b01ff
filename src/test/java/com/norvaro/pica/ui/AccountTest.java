/*
 * Each test signs a new random number in through the real screens, then drives the Settings
 * account screens. Robolectric only records started intents, so each next screen is built by
 * AppDriver.start from the last recorded one. Mailed codes and passwords are read from the control
 * port. Outcomes are checked through dialogs, toasts, the user info in DatabaseUtils and a direct
 * XMPP login. Stubs.newNumber also makes the e-mail addresses unique between runs.
 */
package com.norvaro.pica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.MoreTab;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.DatabaseUtils;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.global.GlobalConstrants;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The Pica account reached from Settings: e-mail, password, deletion, log-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Text of the msgcontent view in the most recently shown dialog.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgcontent)).getText().toString();
    }

    /** The last mail the stand-in sent to the address, and the code in its brackets. */
    private static String mailedCode(String email) throws Exception {
        // The code is the text between the first '(' and the first ')', e.g. "code (123456)" gives
        // 123456.
        String mail = Stubs.control("/mail?to=" + email);
        return mail.substring(mail.indexOf('(') + 1, mail.indexOf(')'));
    }

    /** Settings → My account with no e-mail: the e-mail is entered, the mailed code confirms it. */
    @Test
    public void accountEmailIsVerifiedWithTheMailedCode() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        Activity settings = MoreTab.open(main, MoreTab.SETTINGS);
        settings.findViewById(R.id.btnMyAccount).performClick();
        // Opening My account with no e-mail stored leads to the login screen.
        PicaAccountLoginActivity login = (PicaAccountLoginActivity) AppDriver.start(shadowOf(settings).getNextStartedActivity());
        String email = "anu" + Stubs.newNumber() + "@mail.example";
        ((EditText) login.findViewById(R.id.txt_email)).setText(email);
        login.findViewById(R.id.btn_next).performClick();
        // The verify screen is started for a result, so its result must be handed back to login by
        // hand later.
        Intent toVerify = shadowOf(login).getNextStartedActivityForResult().intent;
        Activity verify = AppDriver.start(toVerify);
        assertEquals(email, ((TextView) verify.findViewById(R.id.txt_email)).getText().toString());

        String code = mailedCode(email);
        // Picks a wrong code that is certain to differ from the mailed one.
        String wrong = code.equals("111111") ? "222222" : "111111";
        ((EditText) verify.findViewById(R.id.txt_vericode)).setText(wrong);
        verify.findViewById(R.id.btn_verify).performClick();
        assertEquals(verify.getString(R.string.noMatchVericode), dialogText());
        // A wrong code shows noMatchVericode and leaves the screen open for another try.
        assertTrue(!verify.isFinishing());

        ((EditText) verify.findViewById(R.id.txt_vericode)).setText(code);
        verify.findViewById(R.id.btn_verify).performClick();
        assertTrue(verify.isFinishing());
        // A correct code records email_logined as "yes" in the user info.
        assertEquals("yes", DatabaseUtils.getUserInfo(verify.getContentResolver(), "email_logined"));
        // Feeds verify's result intent back to login, which then finishes on RESULT_OK.
        shadowOf(login).receiveResult(toVerify, Activity.RESULT_OK, shadowOf(verify).getResultIntent());
        assertTrue(login.isFinishing());

        // Now that the e-mail is verified, My account opens the account screen showing the
        // verified state.
        settings.findViewById(R.id.btnMyAccount).performClick();
        Activity account = AppDriver.start(shadowOf(settings).getNextStartedActivity());
        assertEquals(account.getString(R.string.email_verified), ((TextView) account.findViewById(R.id.txt_state)).getText().toString());
    }

    /** Settings → My account, e-mail entered and confirmed with the mailed code: the account screen. */
    private static Activity verifiedAccount(Activity main, String email) throws Exception {
        // Goes through the same login and code steps as the test above, without the wrong code;
        // the screen returned is the one My account opens afterwards.
        Activity settings = MoreTab.open(main, MoreTab.SETTINGS);
        settings.findViewById(R.id.btnMyAccount).performClick();
        Activity login = AppDriver.start(shadowOf(settings).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.txt_email)).setText(email);
        login.findViewById(R.id.btn_next).performClick();
        Activity verify = AppDriver.start(shadowOf(login).getNextStartedActivity());
        ((EditText) verify.findViewById(R.id.txt_vericode)).setText(mailedCode(email));
        verify.findViewById(R.id.btn_verify).performClick();
        assertTrue(verify.isFinishing());
        settings.findViewById(R.id.btnMyAccount).performClick();
        return AppDriver.start(shadowOf(settings).getNextStartedActivity());
    }

    /**
     * Returns the change screen so the caller can check its dialog or whether it finished.
     */
    private static Activity changePassword(Activity account, String password, String again) throws Exception {
        account.findViewById(R.id.btn_change_pwd).performClick();
        Activity change = AppDriver.start(shadowOf(account).getNextStartedActivity());
        ((EditText) change.findViewById(R.id.txt_pwd)).setText(password);
        ((EditText) change.findViewById(R.id.txt_repwd)).setText(again);
        change.findViewById(R.id.btn_submit).performClick();
        return change;
    }

    /** A password of letters only is refused as weak; a good one is kept here and by the stand-in. */
    @Test
    public void passwordIsChangedAndAWeakOneRefused() throws Exception {
        Activity account = verifiedAccount(SignedIn.main(Stubs.newNumber(), "Anu"), "anu" + Stubs.newNumber() + "@mail.example");
        // Eight letters and no digit are refused as weak, and the screen stays open.
        Activity weak = changePassword(account, "abcdefgh", "abcdefgh");
        assertEquals(weak.getString(R.string.pwdWeek), dialogText());
        assertTrue(!weak.isFinishing());

        // Letters with digits are accepted: the screen finishes, a toast confirms, and the
        // password is stored as email_password.
        Activity change = changePassword(account, "pica2024", "pica2024");
        assertTrue(change.isFinishing());
        assertEquals(change.getString(R.string.pwd_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("pica2024", DatabaseUtils.getUserInfo(change.getContentResolver(), "email_password"));
    }

    /** The stand-in mails the password to the account's address; an address without a domain is refused. */
    @Test
    public void forgottenPasswordIsMailedAndAnInvalidAddressRefused() throws Exception {
        String email = "anu" + Stubs.newNumber() + "@mail.example";
        Activity account = verifiedAccount(SignedIn.main(Stubs.newNumber(), "Anu"), email);
        // A known password is set first, so the mail checked at the end must contain it.
        changePassword(account, "pica2024", "pica2024");
        account.findViewById(R.id.btn_forgot_pwd).performClick();
        Activity forgot = AppDriver.start(shadowOf(account).getNextStartedActivity());
        // The forgot screen opens with the account's address already filled in.
        assertEquals(email, ((EditText) forgot.findViewById(R.id.txt_email)).getText().toString());

        ((EditText) forgot.findViewById(R.id.txt_email)).setText("anu@");
        forgot.findViewById(R.id.btn_verify).performClick();
        assertEquals(forgot.getString(R.string.invalid_email_content), ((TextView) forgot.findViewById(R.id.lbl_email)).getText().toString());

        ((EditText) forgot.findViewById(R.id.txt_email)).setText(email);
        forgot.findViewById(R.id.btn_verify).performClick();
        assertTrue(forgot.isFinishing());
        assertEquals(forgot.getString(R.string.sent_pwd), ShadowToast.getTextOfLatestToast());
        assertTrue(Stubs.control("/mail?to=" + email).contains("pica2024"));
    }

    /** The stand-in drops the account (its chat login fails) and the app is back at registration. */
    @Test
    public void deletedAccountIsDroppedAndTheAppReturnsToRegistration() throws Exception {
        String number = Stubs.newNumber();
        Activity main = SignedIn.main(number, "Anu");
        // The plain password is read while still signed in, for the direct login check after the
        // deletion.
        String password = mPref.getString(GlobalConstrants.store_planpassword, null);
        Activity account = verifiedAccount(main, "anu" + number + "@mail.example");
        account.findViewById(R.id.btn_delete_account).performClick();
        Activity delete = AppDriver.start(shadowOf(account).getNextStartedActivity());
        delete.findViewById(R.id.btn_submit).performClick();
        assertEquals(delete.getString(R.string.deletedAccount), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        // Confirming the deletion dialog leads through to the registration screen.
        assertTrue(AppDriver.follow(delete) instanceof PicaTalkRegisterActivity);
        // Waits a second before the direct login check.
        Thread.sleep(1000);
        // A failed login with the old credentials shows the server dropped the account.
        assertTrue(!canLogIn("976" + number, password));
    }

    /**
     * Only a rejected login, an XMPPException, gives false; a failed connect propagates. The
     * connection is always closed in finally.
     */
    private static boolean canLogIn(String user, String password) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, GlobalConstrants.server_domain);
        config.setTruststorePath(System.getProperty("pica.xmpp.truststore"));
        config.setTruststoreType("JKS");
        config.setTruststorePassword("changeit");
        XMPPConnection c = new XMPPConnection(config);
        c.connect();
        try {
            c.login(user, password, "check");
            return true;
        } catch (XMPPException e) {
            return false;
        } finally {
            c.disconnect();
        }
    }

    /** Log out wipes the app back to registration; the same number then signs in again. */
    @Test
    public void logOutAndBackIn() throws Exception {
        String number = Stubs.newNumber();
        Activity settings = MoreTab.open(SignedIn.main(number, "Anu"), MoreTab.SETTINGS);
        settings.findViewById(R.id.btnLogout).performClick();
        Activity logout = AppDriver.start(shadowOf(settings).getNextStartedActivity());
        // The logout action stays hidden until an item in layoutSelect has been clicked.
        Menu menu = Menus.options(logout);
        assertTrue(!menu.findItem(R.id.action_logout).isVisible());
        logout.findViewById(R.id.layoutSelect).performClick();
        assertTrue(menu.findItem(R.id.action_logout).isVisible());
        menu.performIdentifierAction(R.id.action_logout, 0);
        // Waits up to 20 s for the app to start its restart activity.
        AppDriver.waitUntil("restart", 20000, () -> shadowOf(logout).peekNextStartedActivity() != null);
        Activity register = AppDriver.follow(logout);
        assertTrue(register instanceof PicaTalkRegisterActivity);
        // signed in in English, back in the default language with its texts
        assertEquals(Arrays.asList("Хэл", "Монгол", "Монгол", "+976", "Дараах", "Бүртгүүлэх"),
                AppDriver.texts(register.getWindow().getDecorView()));
        // Logging out clears the stored phone and the server login.
        assertNull(DatabaseUtils.getUserPhone(logout.getContentResolver()));
        assertTrue(!ImApp.getInstance().isServerLogined());

        // The same number then registers again and is stored as the user's phone.
        Activity main = SignedIn.main(number, "Anu");
        assertTrue(ImApp.getInstance().isServerLogined());
        assertEquals("976" + number, DatabaseUtils.getUserPhone(main.getContentResolver()));
    }

    /** The rules the account screens check: e-mail form, code length, password strength and match, an address with no account. */
    @Test
    public void accountEntriesAgainstTheRulesAreRefused() throws Exception {
        Activity settings = MoreTab.open(SignedIn.main(Stubs.newNumber(), "Anu"), MoreTab.SETTINGS);
        settings.findViewById(R.id.btnMyAccount).performClick();
        Activity login = AppDriver.start(shadowOf(settings).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.txt_email)).setText("anu.mail.example");
        login.findViewById(R.id.btn_next).performClick();
        assertEquals(login.getString(R.string.invalid_email_content), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        String email = "anu" + Stubs.newNumber() + "@mail.example";
        ((EditText) login.findViewById(R.id.txt_email)).setText(email);
        login.findViewById(R.id.btn_next).performClick();
        Activity verify = AppDriver.start(shadowOf(login).getNextStartedActivity());
        ((EditText) verify.findViewById(R.id.txt_vericode)).setText(mailedCode(email).substring(1));
        verify.findViewById(R.id.btn_verify).performClick();
        assertEquals(verify.getString(R.string.input_correctCode), dialogText());
        assertNull(DatabaseUtils.getUserInfo(verify.getContentResolver(), "email_logined"));

        settings.findViewById(R.id.btnMyAccount).performClick();
        Activity account = AppDriver.start(shadowOf(settings).getNextStartedActivity());
        // "ab1" is refused as weak and a mismatched repeat as pwdNotMatch; neither stores
        // email_password.
        changePassword(account, "ab1", "ab1");
        assertEquals(account.getString(R.string.pwdWeek), dialogText());
        changePassword(account, "pica2024", "pica2025");
        assertEquals(account.getString(R.string.pwdNotMatch), dialogText());
        assertNull(DatabaseUtils.getUserInfo(account.getContentResolver(), "email_password"));

        account.findViewById(R.id.btn_forgot_pwd).performClick();
        Activity forgot = AppDriver.start(shadowOf(account).getNextStartedActivity());
        // There is no account for the address, so not_email is shown and the screen stays open.
        forgot.findViewById(R.id.btn_verify).performClick();
        assertEquals(forgot.getString(R.string.not_email), dialogText());
        assertTrue(!forgot.isFinishing());
    }

    /** Without the chat server the deletion fails: a toast, and the app keeps the account. */
    @Test
    public void deletionFailsWhenTheServerCannotBeReached() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        Activity account = verifiedAccount(main, "anu" + Stubs.newNumber() + "@mail.example");
        // stopService cuts the app off from the chat server before the deletion is tried.
        ImApp.getInstance().stopService();
        account.findViewById(R.id.btn_delete_account).performClick();
        Activity delete = AppDriver.start(shadowOf(account).getNextStartedActivity());
        delete.findViewById(R.id.btn_submit).performClick();
        // The deletion fails with a toast, starts no screen, and the stored phone remains.
        assertEquals(delete.getString(R.string.del_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(delete).getNextStartedActivity());
        assertTrue(DatabaseUtils.getUserPhone(delete.getContentResolver()) != null);
    }
}
