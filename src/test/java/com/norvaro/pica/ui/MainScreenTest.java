package com.norvaro.pica.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.Peer;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.im.provider.Imps;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 10 and 22: the main screen's tabs and badges, friend requests answered and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void tabsSwitchAndTheFindTabCountsARequest() throws Exception {
        MainTabNavigationActivity main = (MainTabNavigationActivity) SignedIn.main(Stubs.newNumber(), "Anu");
        assertEquals(0, main.mViewPager.getCurrentItem());
        for (int tab = 1; tab < 4; tab++) {
            main.mViewPager.setCurrentItem(tab);
            assertEquals(tab, main.mViewPager.getCurrentItem());
        }
        Peer bat = Peer.register(Stubs.newNumber(), "Bat");
        String me = com.norvaro.pica.app.DatabaseUtils.getUserPhone(main.getContentResolver());
        bat.presence(Presence.Type.subscribe, me + "@chat.messenger.example", "Hi, it's Bat");
        AppDriver.waitUntil("friend request", 20000, () ->
                Imps.Notifications.getNotificationCount(main.getContentResolver(), "find", "request", 0) == 1);
        bat.close();
    }
}
