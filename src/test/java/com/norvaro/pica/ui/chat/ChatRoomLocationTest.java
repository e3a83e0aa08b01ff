/*
 * Checks location messages end to end in a one-to-one chat. A set GPS fix and a stubbed geocoder
 * address feed the map screen that the room starts for a result, and the place it returns must
 * reach the peer as a location(...) text with coordinates and address parts. A received location
 * text must open the map on that place, while a location text with no coordinates stays plain
 * text. Results are handed between activities by hand, and the room is paused and resumed around
 * the map as if it were in the background.
 */
package com.norvaro.pica.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.ChatRooms;
import com.norvaro.pica.Peer;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.ui.ChatRoomActivity;
import com.norvaro.pica.ui.MapActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

/** The place the map shows is sent as a location message; a received one opens on the map. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomLocationTest {

    /**
     * JUnit runs this after each test, even a failed one, so rooms opened by one test do not carry
     * into the next.
     */
    @After
    public void leaveTheChatRooms() {
        ChatRooms.closeAll();
    }

    @Test
    public void aPickedPlaceIsSentAndAReceivedOneOpensOnTheMap() throws Exception {
        Activity main = SignedIn.main(Stubs.newNumber(), "Bat");
        String me = DatabaseUtils.getUserPhone(main.getContentResolver()) + "@chat.messenger.example";
        Peer anu = Peer.register(Stubs.newNumber(), "Anu");
        anu.send(me, "Where are you?");
        ChatRoomActivity room = ChatRooms.open(main, "Where are you?");

        LocationManager lm = (LocationManager) room.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.918);
        here.setLongitude(106.917);
        // The last known GPS fix is set before the location menu item is used, so the map screen
        // has this point to start from.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ChatRooms.menu(room, R.string.location);
        ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
        // Popping the plain started-activity queue here stops the later getNextStartedActivity
        // call from returning this map start instead of the one the received location opens.
        shadowOf(room).getNextStartedActivity();
        ChatRooms.pause(room);
        assertEquals(MapActivity.class.getName(), pick.intent.getComponent().getClassName());
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, pick.intent).create();
        Address address = new Address(Locale.US);
        address.setFeatureName("Sukhbaatar Square");
        address.setAdminArea("Ulaanbaatar");
        address.setCountryName("Mongolia");
        // The geocoder is taken from the map activity's field named coder after create, so its
        // stubbed result is in place before the activity is started and resumed.
        shadowOf((Geocoder) ReflectionHelpers.getField(map.get(), "coder")).setFromLocation(Collections.singletonList(address));
        map.start().postCreate(null).resume().visible();
        final View panel = map.get().findViewById(R.id.viewsContainer);
        // The address panel is polled for up to 10000 ms rather than checked once, because the
        // address is not shown in the same step as resume.
        ChatRooms.waitUntil("the address of the place", 10000, () -> panel.getVisibility() == View.VISIBLE);
        panel.performClick();
        assertTrue(map.get().isFinishing());
        shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(map.get()).getResultIntent());
        ChatRooms.resume(room);
        String sent = anu.nextMessage(10000);
        // The longitude pattern accepts both 106.9169… and 106.9170…, since the double 106.917 may
        // print just below its decimal value. The address parts are joined with _ and ^ in the
        // order feature, admin area, country.
        assertTrue(sent, sent.matches("location\\(47\\.918\\d*,106\\.91(69|70)\\d*:Sukhbaatar Square_Ulaanbaatar\\^Mongolia\\)"));

        // A received text like this must be shown on three lines, split at _ and ^, and the part
        // after ^ is passed on as the feature extra.
        anu.send(me, "location(48.5,107.25:Mongolia_Tuv^Zuunmod)");
        final ListView messages = ChatRooms.messages(room);
        ChatRooms.waitUntil("the received place", 10000, () -> AppDriver.texts(messages).contains("Mongolia\nTuv\nZuunmod"));
        messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.text_layout).performClick();
        Intent show = shadowOf(room).getNextStartedActivity();
        assertEquals(48.5, show.getDoubleExtra("latitude", 0), 0);
        assertEquals("Zuunmod", show.getStringExtra("feature"));
        MapActivity shown = (MapActivity) AppDriver.start(show);
        // A map opened to show a received place hides the pointer layout and shows the
        // self-position one.
        assertEquals(View.GONE, shown.findViewById(R.id.lyt_pointer).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.lyt_selfpos).getVisibility());

        anu.send(me, "location(here)");
        // location(here) carries no coordinates, so the chat must show it as its raw text.
        ChatRooms.waitUntil("a text that is no place", 10000, () -> AppDriver.texts(messages).contains("location(here)"));
        anu.close();
    }
}
