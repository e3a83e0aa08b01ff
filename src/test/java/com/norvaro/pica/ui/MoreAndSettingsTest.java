/*
 * Drives the More tab and Settings screens of a signed-in user with Robolectric by clicking views
 * and starting the activities those clicks queue. Each test signs in a fresh number with
 * SignedIn.main. It then checks three kinds of result: what the app stored (mPref, the Imps
 * provider, the profile read through PicaApiUtility), what it shows (texts, toasts, dialogs,
 * notifications) and what it started. The next helper pops one queued intent from a screen's
 * shadow and starts it, so every click that opens a screen must be followed by exactly one next
 * call, in click order. The update test changes the version the Stubs report and restores it in a
 * finally block.
 */
package com.norvaro.pica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Friends;
import com.norvaro.pica.MoreTab;
import com.norvaro.pica.Peer;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.service.FtpService;
import com.norvaro.pica.service.StatusBarNotifier;
import com.norvaro.pica.ui.event.StudentEventHomeActivity;
import com.norvaro.pica.ui.itemstore.ItemStoreActivity;
import com.norvaro.pica.ui.mypage.MyPageActivity;
import com.norvaro.pica.ui.plusfriend.RecommendedPlusFriendActivity;
import com.norvaro.pica.ui.promotion.PromotionMainActivity;
import com.norvaro.pica.util.PicaApiUtility;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** The More tab, settings, language, tone, passcode lock and the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class MoreAndSettingsTest {

    /**
     * Returns the first text AppDriver.texts finds under the row view; tests compare it with
     * action bar titles and with the language-dependent label.
     */
    private static String label(Activity screen, int row) {
        return AppDriver.texts(screen.findViewById(row)).get(0);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call after one click sees
     * the following intent, not the same one again.
     */
    private static Activity next(Activity from) throws Exception {
        return AppDriver.start(shadowOf(from).getNextStartedActivity());
    }

    /** Each grid entry opens its screen; the profile header opens my profile, saved to the web stand-in. */
    @Test
    public void moreTabOpensEachEntryAndMyProfileIsSaved() throws Exception {
        // A new number per test means the profile screen below starts from the nickname given
        // here, "Anu".
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        // The array index is the grid position passed to MoreTab.open, so entry 0 must open
        // RecommendedPlusFriendActivity, entry 4 SettingsActivity and so on; reordering the grid
        // means reordering this array.
        Class<?>[] screens = {RecommendedPlusFriendActivity.class, MyPageActivity.class, NoticesActivity.class,
                ItemStoreActivity.class, SettingsActivity.class, StudentEventHomeActivity.class, PromotionMainActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = MoreTab.open(main, i);
            assertEquals(screens[i], screen.getClass());
            // Of these seven screens, only the notices screen is checked for the page its WebView
            // loaded.
            if (screen instanceof NoticesActivity) {
                assertEquals(GlobalConstrants.NOTICES_URL, shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
            }
        }
        main.findViewById(R.id.more_myprofile_layout).performClick();
        final Activity profile = next(main);
        assertEquals("Anu", ((EditText) profile.findViewById(R.id.edit_nickname)).getText().toString());
        ((EditText) profile.findViewById(R.id.edit_nickname)).setText("Anu B");
        ((EditText) profile.findViewById(R.id.edit_status)).setText("At the lake");
        profile.findViewById(R.id.btn_save).performClick();
        // Saving finishes the profile screen, so isFinishing marks the end of the save; the
        // nickname is then read from the local database and the status from the profile on the
        // server side.
        AppDriver.waitUntil("profile saved", 20000, profile::isFinishing);
        assertEquals("Anu B", DatabaseUtils.getUserInfo(profile.getContentResolver(), "nickname"));
        assertEquals("At the lake", PicaApiUtility.getMyProfile().get("status"));
    }

    /** Settings shows the version, opens help, privacy and feedback (sent), and saves the alert setting. */
    @Test
    public void settingsOpenAndTheAlertSettingIsSaved() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        Activity settings = MoreTab.open(main, MoreTab.SETTINGS);
        // Literal version text; it changes whenever the app's version name does.
        assertEquals("v.1.0.1", ((TextView) settings.findViewById(R.id.txt_noti_version)).getText().toString());
        settings.findViewById(R.id.btnHelp).performClick();
        // Help and privacy each open a screen whose WebView should have loaded the matching page
        // constant; next consumes the one intent each click queued.
        assertEquals(GlobalConstrants.HELP_PAGE_URL, shadowOf((WebView) next(settings).findViewById(R.id.webView)).getLastLoadedUrl());
        settings.findViewById(R.id.btnPrivacy).performClick();
        assertEquals(GlobalConstrants.PRIVACY_PAGE_URL_EN, shadowOf((WebView) next(settings).findViewById(R.id.webView)).getLastLoadedUrl());
        settings.findViewById(R.id.btnFeedBack).performClick();
        final Activity feedback = next(settings);
        ((EditText) feedback.findViewById(R.id.edit_feedback)).setText("Nice app");
        feedback.findViewById(R.id.btn_send).performClick();
        // The feedback screen finishes once sending completes, and only then is the feedback_sent
        // toast expected.
        AppDriver.waitUntil("feedback sent", 10000, feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.btnAlarmSetting).performClick();
        Activity alert = next(settings);
        // The alert screen's action bar title must match the Settings row label it was opened
        // from.
        assertEquals(label(settings, R.id.btnAlarmSetting), ((BaseActivity) alert).actionbar.getTitle().toString());
        CheckBox notify = (CheckBox) alert.findViewById(R.id.check_notification);
        // For a freshly signed-in user, notifications start switched on.
        assertTrue(notify.isChecked());
        notify.performClick();
        // Opening the alert screen a second time reads back the stored setting, so one click on
        // the checkbox must leave it unchecked there.
        settings.findViewById(R.id.btnAlarmSetting).performClick();
        assertTrue(!((CheckBox) next(settings).findViewById(R.id.check_notification)).isChecked());
    }

    /**
     * Taps the given language row in the dialog that btnLanguage opens, then follows the app's
     * restart to the screen it lands on.
     */
    private static Activity switchLanguage(Activity settings, int row) throws Exception {
        settings.findViewById(R.id.btnLanguage).performClick();
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        return AppDriver.follow(settings);
    }

    /** From Mongolian to English, then back to Mongolian; each time the app restarts and reopens Settings. */
    @Test
    public void languageSwitchesToEnglishAndBack() throws Exception {
        // Passing R.id.lyt_mn to SignedIn.main makes sign-in pick Mongolian, so the language row
        // starts as "Хэл".
        Activity settings = MoreTab.open(SignedIn.main(Stubs.newNumber(), "Anu", R.id.lyt_mn), MoreTab.SETTINGS);
        assertEquals("Хэл", label(settings, R.id.btnLanguage));
        settings = switchLanguage(settings, R.id.lyt_en);
        assertTrue(settings instanceof SettingsActivity);
        // The switch is checked in both places: the stored LOCALE preference and the JVM default
        // Locale.
        assertEquals("en", mPref.getString(GlobalConstrants.LOCALE, null));
        assertEquals("en", Locale.getDefault().getLanguage());
        assertEquals("Language", label(settings, R.id.btnLanguage));
        settings = switchLanguage(settings, R.id.lyt_mn);
        assertTrue(settings instanceof SettingsActivity);
        assertEquals("mn", mPref.getString(GlobalConstrants.LOCALE, null));
        assertEquals("mn", Locale.getDefault().getLanguage());
        assertEquals("Хэл", label(settings, R.id.btnLanguage));
    }

    /** A tapped tone plays, OK keeps it as the ringtone, it is checked when the screen opens again, and a message's notification plays it. */
    @Test
    public void chosenToneIsKept() throws Exception {
        // Every media source reports an 800 ms duration and a zero preparation delay, so tapping a
        // tone can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));   // the device plays any sound
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        Activity settings = MoreTab.open(main, MoreTab.SETTINGS);
        settings.findViewById(R.id.btnMsgReceiveSetting).performClick();
        Activity tones = next(settings);
        assertEquals(label(settings, R.id.btnMsgReceiveSetting), ((BaseActivity) tones).actionbar.getTitle().toString());
        // Row 1 is the tone that ends up stored as raw/tone_bell below.
        shadowOf((ListView) tones.findViewById(R.id.listView)).performItemClick(1);
        // Runs the action_ok menu item as a tap would; the screen must then finish with the choice
        // saved.
        Menus.options(tones).performIdentifierAction(R.id.action_ok, 0);
        assertTrue(tones.isFinishing());
        // The ringtone is read from the provider settings stored under account/provider 1.
        assertEquals("android.resource://" + tones.getPackageName() + "/raw/tone_bell",
                Imps.ProviderSettings.getStringValue(tones.getContentResolver(), 1, Imps.ProviderSettings.RINGTONE));

        settings.findViewById(R.id.btnMsgReceiveSetting).performClick();
        ListView list = (ListView) next(settings).findViewById(R.id.listView);
        // Finds the row that shows item 1's text and takes its check image; that row's image must
        // be the check icon.
        ImageView check = (ImageView) shadowOf(list).findItemContainingText(list.getAdapter().getItem(1).toString()).findViewById(R.id.img_tone);
        assertEquals(R.drawable.general_check_icon, shadowOf(check.getDrawable()).getCreatedFromResId());

        // Bat's message must raise exactly one notification, and its sound must be the chosen
        // tone.
        Peer bat = Friends.add(main, "Bat");
        bat.send(ChatListTest.me(main), "Hello Anu");
        NotificationManager notifications = MainScreenTest.notifications(main);
        AppDriver.waitUntil("the message's notification", 20000, () -> shadowOf(notifications).size() == 1);
        assertEquals("android.resource://" + main.getPackageName() + "/raw/tone_bell",
                String.valueOf(shadowOf(notifications).getAllNotifications().get(0).sound));
        // A subscribe presence from a stranger posts under request_notify_id, and it must play the
        // same chosen tone.
        Peer dulmaa = Peer.register(Stubs.newNumber(), "Dulmaa");
        dulmaa.presence(Presence.Type.subscribe, ChatListTest.me(main), "Hi");
        AppDriver.waitUntil("the request's notification", 20000,
                () -> shadowOf(notifications).getNotification(StatusBarNotifier.request_notify_id) != null);
        assertEquals("android.resource://" + main.getPackageName() + "/raw/tone_bell",
                String.valueOf(shadowOf(notifications).getNotification(StatusBarNotifier.request_notify_id).sound));
        // Both peers are closed once their notifications have been checked.
        bat.close();
        dulmaa.close();
    }

    /**
     * Each digit c taps the view whose id name is "txt" followed by c, found by name at run time;
     * for example, "1234" taps txt1, txt2, txt3 and txt4.
     */
    private static void type(Activity passcode, String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            passcode.findViewById(passcode.getResources().getIdentifier("txt" + c, "id", passcode.getPackageName())).performClick();
        }
        AppDriver.waitUntil("passcode", 1000, () -> true);
    }

    /** A set passcode is asked for when the app is opened again; a wrong one is refused; checking it removes it. */
    @Test
    public void passcodeIsSetAskedForOnReturnAndRemoved() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        Activity settings = MoreTab.open(main, MoreTab.SETTINGS);
        settings.findViewById(R.id.rlyt_pass).performClick();
        Activity set = next(settings);
        // The code is typed twice, the second time to confirm; a matching second entry finishes
        // the screen with the passcode_saved toast.
        type(set, "1234");
        type(set, "1234");
        assertTrue(set.isFinishing());
        assertEquals(set.getString(R.string.passcode_saved), ShadowToast.getTextOfLatestToast());

        // Launching again must land on PasscodeActivity, because a passcode is now set.
        Activity lock = AppDriver.launch();
        assertTrue(lock instanceof PasscodeActivity);
        // Back must not dismiss the lock screen.
        lock.onBackPressed();
        assertTrue(!lock.isFinishing());
        // A wrong code shows start_over and keeps the lock open; the right one then finishes it.
        type(lock, "4321");
        assertEquals(lock.getString(R.string.start_over), ((TextView) lock.findViewById(R.id.txt_msg)).getText().toString());
        assertTrue(!lock.isFinishing());
        type(lock, "1234");
        assertTrue(lock.isFinishing());

        settings = MoreTab.open(main, MoreTab.SETTINGS);
        // btnCheck_pass being visible is how Settings shows that a passcode is on.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnCheck_pass).getVisibility());
        settings.findViewById(R.id.rlyt_pass).performClick();
        // With a passcode set, the row starts the check for a result, so the intent is taken from
        // the for-result queue.
        Intent check = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity checking = AppDriver.start(check);
        type(checking, "1234");
        // Robolectric does not pass the result between these separately started activities, so the
        // checking screen's result code is handed back to Settings by hand.
        shadowOf(settings).receiveResult(check, shadowOf(checking).getResultCode(), null);
        // After a correct check, hasPasscode reads 0 and the unchecked marker shows.
        assertEquals(0, mPref.getInt(GlobalConstrants.hasPasscode, 0));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnUncheck_pass).getVisibility());
    }

    /** The stand-in offers version 99: the prompt appears, and the APK downloads with its progress shown. */
    @Test
    public void newerVersionIsOfferedAndTheApkDownloads() throws Exception {
        try {
            // The Stubs report a newer version for this test only; the finally block sets it back
            // to code 1 even if an assertion fails.
            Stubs.control("/version?code=99&name=9.9&policy=update");
            Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
            // Waits for a dialog that holds a visible update_checkbox, since another dialog, or
            // none, may be the latest one while the app is still starting.
            AppDriver.waitUntil("update prompt", 10000, () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.update_checkbox) != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.update_checkbox).getVisibility() == View.VISIBLE);
            Dialog prompt = ShadowDialog.getLatestDialog();
            prompt.findViewById(R.id.btn_ok).performClick();
            final Activity update = next(main);
            update.findViewById(R.id.btn_update).performClick();
            // The update button only queues FtpService, so the test builds the service from that
            // intent and runs startCommand itself, with flags 0 and start id 1.
            Intent download = shadowOf(update).getNextStartedService();
            assertEquals(FtpService.class.getName(), download.getComponent().getClassName());
            Robolectric.buildService(FtpService.class, download).create().startCommand(0, 1);
            final ProgressBar progress = (ProgressBar) update.findViewById(R.id.progressBar);
            assertEquals(View.VISIBLE, progress.getVisibility());
            // The download counts as done when the bar reaches 100 and the button's text has
            // become the install string.
            AppDriver.waitUntil("download", 20000, () -> progress.getProgress() == 100 && ((TextView) update.findViewById(R.id.btn_update)).getText().toString().equals(update.getString(R.string.install)));
            assertEquals("100%", ((TextView) update.findViewById(R.id.txt_progress)).getText().toString());
        } finally {
            Stubs.control("/version?code=1&name=1.0&policy=update");
        }
    }

    /** Setting a passcode: two different entries start over and keep none; OK before four digits asks for the code. */
    @Test
    public void passcodeEntriesThatDifferOrFallShortAreRefused() throws Exception {
        Activity settings = MoreTab.open(SignedIn.main(Stubs.newNumber(), "Anu"), MoreTab.SETTINGS);
        settings.findViewById(R.id.rlyt_pass).performClick();
        Activity set = next(settings);
        // Two entries that differ show start_over, and hasPasscode stays 0.
        type(set, "1234");
        type(set, "5678");
        assertEquals(set.getString(R.string.start_over), ((TextView) set.findViewById(R.id.txt_msg)).getText().toString());
        assertEquals(0, mPref.getInt(GlobalConstrants.hasPasscode, 0));
        // Tapping OK after two of four digits must toast input_code and leave the screen open.
        type(set, "12");
        set.findViewById(R.id.txtOK).performClick();
        assertEquals(set.getString(R.string.input_code), ShadowToast.getTextOfLatestToast());
        assertTrue(!set.isFinishing());
    }

    /** With no newer version handed over, the version screen says so and offers no download; empty entries are refused. */
    @Test
    public void upToDateVersionAndEmptyProfileOrFeedbackAreRefused() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Anu");
        Activity settings = MoreTab.open(main, MoreTab.SETTINGS);
        settings.findViewById(R.id.btnVersion).performClick();
        Activity version = next(settings);
        // This holds while the reported version is not newer, the state the update test restores
        // in its finally block.
        assertEquals(version.getString(R.string.latest_version_installed), ((TextView) version.findViewById(R.id.txt_latest_version)).getText().toString());
        assertEquals(View.GONE, version.findViewById(R.id.btn_update).getVisibility());

        settings.findViewById(R.id.btnMyProfile).performClick();
        Activity profile = next(settings);
        ((EditText) profile.findViewById(R.id.edit_nickname)).setText(" ");
        profile.findViewById(R.id.btn_save).performClick();
        assertEquals(profile.getString(R.string.input_nickname), ShadowToast.getTextOfLatestToast());
        assertTrue(!profile.isFinishing());

        settings.findViewById(R.id.btnFeedBack).performClick();
        Activity feedback = next(settings);
        // Sending with the feedback box untouched must toast input_feedback and keep the screen
        // open.
        feedback.findViewById(R.id.btn_send).performClick();
        assertEquals(feedback.getString(R.string.input_feedback), ShadowToast.getTextOfLatestToast());
        assertTrue(!feedback.isFinishing());
    }
}
