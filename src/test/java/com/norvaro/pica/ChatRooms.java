package com.norvaro.pica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.norvaro.pica.ui.ChatRoomActivity;
import com.norvaro.pica.views.ChatListFilterView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The chat tab and chat rooms of the signed-in app, driven as a user does. */
public class ChatRooms {

    /** As AppDriver.waitUntil, but the device's clock runs too, so throttled and delayed work (list loaders) happens. */
    public static void waitUntil(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The chat tab's list (the main screen's ChatListFilterView), with the tab shown. */
    public static ListView chatList(Activity main) {
        ((com.norvaro.pica.ui.MainTabNavigationActivity) main).mViewPager.setCurrentItem(1);
        return (ListView) find(main.getWindow().getDecorView(), ChatListFilterView.class).findViewById(R.id.filteredList);
    }

    /** Waits for the chat whose row shows the text, taps it and returns the chat room it opens. */
    public static ChatRoomActivity open(Activity main, String shownText) throws Exception {
        final ListView chats = chatList(main);
        waitUntil("a chat showing " + shownText, 20000, () -> AppDriver.texts(chats).contains(shownText));
        for (int i = 0; i < chats.getChildCount(); i++) {
            if (AppDriver.texts(chats.getChildAt(i)).contains(shownText)) {
                chats.performItemClick(chats.getChildAt(i), i, chats.getItemIdAtPosition(i));
                break;
            }
        }
        return follow(main);
    }

    /** The chat room the activity opened. */
    public static ChatRoomActivity follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        shadowOf(from).getNextStartedActivityForResult(); // the same start, as the record of started-for-result keeps it
        ActivityController<ChatRoomActivity> room = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup();
        ROOMS.put(room.get(), room);
        return room.get();
    }

    private static final Map<Activity, ActivityController<ChatRoomActivity>> ROOMS = new HashMap<>();

    /** The chat room goes to the background (another screen opened over it), as on the device. */
    public static void pause(Activity room) {
        ROOMS.get(room).pause();
    }

    /** Leaves every chat room opened here (as the user does before closing the app), so nothing of theirs keeps running. */
    public static void closeAll() {
        for (ActivityController<ChatRoomActivity> room : ROOMS.values()) {
            room.pause().stop().destroy();
        }
        ROOMS.clear();
    }

    /** The chat room comes to the front again. */
    public static void resume(Activity room) {
        ROOMS.get(room).resume();
    }

    /** Opens the chat room's options menu (as the action bar does) and taps the option with that title. */
    public static void menu(Activity room, int title) {
        RoboMenu menu = new RoboMenu(room);
        room.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        room.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(room.getString(title))) {
                room.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no option " + room.getString(title));
    }

    /** The message list of a chat room. */
    public static ListView messages(Activity room) {
        return (ListView) room.findViewById(R.id.messageList);
    }

    public static View find(View view, Class<?> cls) {
        if (cls.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }
}
