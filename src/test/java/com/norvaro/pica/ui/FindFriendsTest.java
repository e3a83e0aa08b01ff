/*
 * Robolectric tests cover the Find tab: searching people by ID or phone, the nearby list with its
 * gender filter, finding someone by shaking, and sending a friend request with a greeting. find
 * opens the screen behind a Find tab button, and deviceAt gives the device a GPS fix through the
 * location shadow. query makes a peer send a people search with given parameters, and search
 * submits text and waits for the progress dialog to close. The lat and lon fields pick a random
 * spot for each test instance, so peers from other runs are unlikely to be near, and the peers
 * report positions offset from it.
 */
package com.norvaro.pica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/** Finding people by ID or phone, nearby and by shaking, and asking them to be friends. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest {
    /** A place of its own for each test, so no other account is near. */
    final double lat = 42 + new Random().nextInt(1000) * 0.01, lon = 95 + new Random().nextInt(1000) * 0.01;

    /** Taps a button of the Find tab and returns the screen it opens. */
    static Activity find(MainTabNavigationActivity main, int button) throws Exception {
        // Pager item 2 is the Find tab. Its buttons start screens by intent, and AppDriver.start
        // brings each one up.
        main.mViewPager.setCurrentItem(2);
        main.findViewById(button).performClick();
        return AppDriver.start(shadowOf(main).getNextStartedActivity());
    }

    /** The device reports its position, as its GPS would. */
    void deviceAt(Context app, double latitude, double longitude) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider and delivers one fix, stamped with the current time, to the
        // registered listeners.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    /** The other user's app sends its query (a people search) from the position. */
    static void query(Peer peer, String... kv) throws Exception {
        // kv alternates keys and values, so "cmd","findfriends" becomes cmd=findfriends. The
        // LinkedHashMap keeps the given order, and an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        Map<String, String> q = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            q.put(kv[i], kv[i + 1]);
        }
        Peer.query(peer.xmpp, q);
    }

    static FriendFindByIdOrNameActivity search(FriendFindByIdOrNameActivity screen, String text) throws InterruptedException {
        // Passing true submits the query. The wait ends once the screen's progress dialog is not
        // showing.
        screen.searchView.setQuery(text, true);
        AppDriver.waitUntil("search " + text, 20000, () -> !screen.mProgressDlg.isShowing());
        return screen;
    }

    @Test
    public void findByIdAndByPhoneOpensTheProfileAndNonsenseFindsNothing() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        String number = Stubs.newNumber();
        // Bat is registered with "bat" plus the number as the fourth argument, which is the text
        // the ID search then looks for.
        Peer bat = Peer.register(number, "Bat", "Male", "bat" + number);
        FriendFindByIdOrNameActivity screen = (FriendFindByIdOrNameActivity) find(main, R.id.btnFindById);
        ListView list = (ListView) screen.findViewById(R.id.listView);

        search(screen, "bat" + number);
        assertEquals("Bat", ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getText().toString());
        search(screen, "nonsense-" + number);
        // A search that finds nothing leaves the list empty and shows the failure toast.
        assertEquals(0, list.getCount());
        assertEquals(main.getString(R.string.msg_for_find_friends_failure), ShadowToast.getTextOfLatestToast());
        // The bare phone number also finds Bat, as a single row.
        search(screen, number);
        assertEquals(1, list.getCount());

        FriendListTest.tap(list, "Bat");
        Activity profile = AppDriver.start(shadowOf(screen).getNextStartedActivity());
        assertEquals("Bat", ((TextView) profile.findViewById(R.id.txtName)).getText().toString());
        // A stranger's profile offers a friend request but no chat button.
        assertTrue(profile.findViewById(R.id.btnRequestFriend).isShown());
        assertFalse(profile.findViewById(R.id.btnChat).isShown());
        bat.close();
    }

    @Test
    public void nearbyListsOthersWithDistanceFilteredByGender() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        Peer bat = Peer.register(Stubs.newNumber(), "Bat", "Male", "");
        Peer dulmaa = Peer.register(Stubs.newNumber(), "Dulmaa", "Female", "");
        // Each peer sends its own position in a Nearby query. Bat is 0.004 degrees of latitude
        // north, about 445 m, hence Within 500m. Dulmaa is 0.02 degrees north, about 2.2 km, hence
        // Within 3km.
        query(bat, "cmd", "findfriends", "type", "Nearby", "param", "All", "lat", String.valueOf(lat + 0.004), "lon", String.valueOf(lon));
        query(dulmaa, "cmd", "findfriends", "type", "Nearby", "param", "All", "lat", String.valueOf(lat + 0.02), "lon", String.valueOf(lon));
        // The device's fix is set after the peers have reported and before the Nearby screen
        // opens.
        deviceAt(main, lat, lon);

        Activity nearby = find(main, R.id.btnNearby);
        ListView list = nearby.findViewById(R.id.listView);
        AppDriver.waitUntil("nearby people", 20000, () -> list.getChildCount() == 2);
        // texts flattens each row's texts in order: the name, then the distance band.
        assertEquals("[Bat, Within 500m, Dulmaa, Within 3km]", AppDriver.texts(list).toString());

        shadowOf(nearby).clickMenuItem(R.id.action_nearby_option);
        // Picking the female option narrows the same list to Dulmaa alone, and the male option to
        // Bat.
        FriendListTest.row(popup(nearby), main.getString(R.string.nearby_option_female)).performClick();
        AppDriver.waitUntil("women nearby", 20000, () -> AppDriver.texts(list).toString().equals("[Dulmaa, Within 3km]"));
        shadowOf(nearby).clickMenuItem(R.id.action_nearby_option);
        FriendListTest.row(popup(nearby), main.getString(R.string.nearby_option_male)).performClick();
        AppDriver.waitUntil("men nearby", 20000, () -> AppDriver.texts(list).toString().equals("[Bat, Within 500m]"));
        bat.close();
        dulmaa.close();
    }

    /**
     * Same layout as in ChatListTest.chooseFrom: the popup's items sit in the second child of its
     * content view.
     */
    static ViewGroup popup(Activity activity) {
        return (ViewGroup) ((ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(1);
    }

    /** Two strong jolts of the accelerometer, as a shaken phone gives them, then the 4 seconds the screen waits. */
    static void shake(Activity screen, Sensor accelerometer) throws InterruptedException {
        SensorManager sm = (SensorManager) screen.getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 2; i++) {
            // Each event jolts the x axis at 30 while z keeps about gravity. Two such events 250
            // ms apart in real time make one shake.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {30f, 5f, 9.8f}).build());
            Thread.sleep(250);
        }
        // Advancing the looper five seconds covers the screen's 4-second wait, so the result or
        // the toast is there afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void shakeFindsWhoShookNearbyAndNoMatchSaysNoShake() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        Peer dulmaa = Peer.register(Stubs.newNumber(), "Dulmaa", "Female", "");
        deviceAt(main, lat, lon);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added to the sensor manager before the shake screen opens, so the
        // screen finds it when it registers.
        shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        Activity screen = find(main, R.id.btnShake);

        // With nobody else shaking, the shake ends in the noshake toast and no result layout.
        shake(screen, accelerometer);
        assertEquals(main.getString(R.string.noshake), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.findViewById(R.id.layout_result).isShown());

        // Dulmaa first tells the server she shook, then sends a Shake search 0.004 degrees north,
        // which puts her within 500m.
        query(dulmaa, "class", "inform", "cmd", "shake");
        query(dulmaa, "cmd", "findfriends", "type", "Shake", "lat", String.valueOf(lat + 0.004), "lon", String.valueOf(lon));
        Thread.sleep(1600);   // the detector ignores shakes for a moment after one
        shake(screen, accelerometer);
        assertTrue(screen.findViewById(R.id.layout_result).isShown());
        assertEquals("Dulmaa", ((TextView) screen.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("Within 500m", ((TextView) screen.findViewById(R.id.txt_distance)).getText().toString());
        // The gender image is checked by the resource its drawable was created from.
        assertEquals(R.drawable.female_icon, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.txt_gender)).getDrawable()).getCreatedFromResId());
        dulmaa.close();
    }

    @Test
    public void aFriendRequestCarriesTheGreetingAndAnEmptyOneCannotBeSent() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        String number = Stubs.newNumber();
        Peer bat = Peer.register(number, "Bat");
        // Collects every presence that reaches Bat. The loop below skips those that are not
        // subscribe requests.
        PacketCollector requests = bat.xmpp.createPacketCollector(new PacketTypeFilter(Presence.class));
        FriendFindByIdOrNameActivity screen = search((FriendFindByIdOrNameActivity) find(main, R.id.btnFindById), number);
        FriendListTest.tap((ListView) screen.findViewById(R.id.listView), "Bat");
        Activity profile = AppDriver.start(shadowOf(screen).getNextStartedActivity());
        profile.findViewById(R.id.btnRequestFriend).performClick();
        Activity greeting = AppDriver.start(shadowOf(profile).getNextStartedActivity());

        EditText text = greeting.findViewById(R.id.editName);
        // The greeting starts as the default text with Bat's name.
        assertEquals(main.getString(R.string.greeting_default_msg, "Bat"), text.getText().toString());
        text.setText("");
        // With empty text the Next button is disabled.
        assertFalse(greeting.findViewById(R.id.btn_next).isEnabled());
        text.setText("Hi Bat, it's Anu");
        // The counter shows the length over a 60-character limit: "Hi Bat, it's Anu" has 16
        // characters.
        assertEquals("16/60", ((TextView) greeting.findViewById(R.id.txt_len)).getText().toString());
        greeting.findViewById(R.id.btn_next).performClick();
        assertEquals(main.getString(R.string.friend_profile_alert_request_successed), ShadowToast.getTextOfLatestToast());

        Presence request;
        // Reads presences until a subscribe one arrives. A ten-second timeout yields null and ends
        // the loop.
        do {
            request = (Presence) requests.nextResult(10000);
        } while (request != null && request.getType() != Presence.Type.subscribe);
        // The greeting travels as the status of the subscribe presence.
        assertEquals("Hi Bat, it's Anu", request.getStatus());
        bat.close();
    }
}
