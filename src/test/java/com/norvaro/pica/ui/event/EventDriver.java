package com.norvaro.pica.ui.event;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.ui.MainTabNavigationActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The student event as a user reaches it: More tab → Event, and the taps on its screens. */
public class EventDriver {

    /** The main screen's More tab, then its Event entry: the event home. */
    public static StudentEventHomeActivity home(Activity main) throws Exception {
        ((MainTabNavigationActivity) main).mViewPager.setCurrentItem(3);
        AppDriver.waitUntil("More tab", 5000, () -> find(main.getWindow().getDecorView(), main.getString(R.string.more_event_btn_title)) != null);
        click(main.getWindow().getDecorView(), main.getString(R.string.more_event_btn_title));
        return (StudentEventHomeActivity) AppDriver.start(shadowOf(main).getNextStartedActivity());
    }

    /** The user proves student status: Event → Create group → resident number, then back. */
    public static void becomeStudent(Activity main) throws Exception {
        StudentEventHomeActivity home = home(main);
        click(home.mGridView, main.getString(R.string.student_event_create_group));
        StudentEventCreateGroupActivity create = (StudentEventCreateGroupActivity) AppDriver.start(shadowOf(home).getNextStartedActivity());
        residentNumber(create.lytConfirm, student());
        ok(create.getString(R.string.msg_successed_register));
        create.onBackPressed();
        home.onBackPressed();
    }

    /** The user creates a group, first proving student status if need be; returns its profile, the user its admin. */
    public static StudentEventGroupProfileActivity createGroup(Activity main, String name) throws Exception {
        StudentEventHomeActivity home = home(main);
        click(home.mGridView, main.getString(R.string.student_event_create_group));
        StudentEventCreateGroupActivity create = (StudentEventCreateGroupActivity) AppDriver.start(shadowOf(home).getNextStartedActivity());
        if (!create.btnCreate.isEnabled()) {
            residentNumber(create.lytConfirm, student());
            ok(create.getString(R.string.msg_successed_register));
        }
        ((EditText) create.findViewById(R.id.editClubName)).setText(name);
        create.btnCreate.performClick();
        AppDriver.waitUntil("group profile", 20000, () -> shadowOf(create).peekNextStartedActivity() != null);
        return (StudentEventGroupProfileActivity) AppDriver.start(shadowOf(create).getNextStartedActivity());
    }

    /** A peer's group invites the user, who accepts the popup on the main screen. */
    public static void joinByPopup(Activity main, Peer admin, String groupId, String groupName, String phone) throws Exception {
        event(admin, "s_event_invite", "members", phone, "type", "add", "groupid", groupId);
        ok(main.getString(R.string.title_confirm_register_studnetgroup, groupName));
        ok(main.getString(R.string.accept_invitation));
    }

    /** Event home → My group: the group profile. */
    public static StudentEventGroupProfileActivity profile(Activity main) throws Exception {
        StudentEventHomeActivity home = home(main);
        click(home.mGridView, main.getString(R.string.student_event_group_profile));
        return (StudentEventGroupProfileActivity) AppDriver.start(shadowOf(home).getNextStartedActivity());
    }

    /** Taps the innermost clickable view showing the text. */
    public static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no clickable \"" + text + "\" in " + AppDriver.texts(root));
        }
        v.performClick();
    }

    /** The innermost view with a click listener whose texts include the text, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return view.hasOnClickListeners() && AppDriver.texts(view).contains(text) ? view : null;
    }

    /** The row of a list or grid showing the text, scrolled to if need be. */
    public static View row(AdapterView<?> list, String text) {
        for (int at = 0; at <= list.getCount(); at++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                    return list.getChildAt(i);
                }
            }
            list.setSelection(at);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no row \"" + text + "\"");
    }

    /** The dialog showing the text, waited for; the latest such one. */
    public static Dialog dialog(String text) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        AppDriver.waitUntil("dialog \"" + text + "\"", 20000, () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i).isShowing() && AppDriver.texts(shown.get(i).getWindow().getDecorView()).contains(text)) {
                    found[0] = shown.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the dialog showing the text and taps its OK button. */
    public static void ok(String text) throws InterruptedException {
        dialog(text).findViewById(R.id.btn_ok).performClick();
    }

    /** Enters a resident number (two letters from the spinners, the digits typed) and confirms it. */
    public static void residentNumber(View panel, String number) {
        selectLetter((Spinner) panel.findViewById(R.id.spKiril1), number.substring(0, 1));
        selectLetter((Spinner) panel.findViewById(R.id.spKiril2), number.substring(1, 2));
        ((EditText) panel.findViewById(R.id.editResidentNo)).setText(number.substring(2));
        panel.findViewById(R.id.btnConfirm).performClick();
    }

    private static void selectLetter(Spinner spinner, String letter) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (letter.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no letter " + letter);
    }

    /** A resident number the school office has just registered (the stand-in's control port). */
    public static String student() throws Exception {
        return Stubs.control("/student");
    }

    /** An event command of another account, through the component query. */
    public static Map<String, String> event(Peer peer, String cmd, String... kv) throws Exception {
        Map<String, String> q = new LinkedHashMap<>();
        q.put("class", "event");
        q.put("cmd", cmd);
        for (int i = 0; i < kv.length; i += 2) {
            q.put(kv[i], kv[i + 1]);
        }
        return Peer.query(peer.xmpp, q);
    }

    /** Another account that is a confirmed student. */
    public static Peer student(String nickname) throws Exception {
        Peer peer = Peer.register(Stubs.newNumber(), nickname);
        event(peer, "s_event_studentflag", "phone", "", "residentno", student());
        return peer;
    }

    /** Another account, a student, admin of a new group of the name; returns the group id. */
    public static String group(Peer admin, String name) throws Exception {
        return event(admin, "s_event_creategroup", "name", name).get("groupid");
    }
}
