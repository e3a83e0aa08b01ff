/*
 * Robolectric tests sign in, open the stars screen from the More tab, follow Pica News from its
 * profile and check the follow through ImApp's star info. tapStar selects a pager page, waits for
 * the named row in that page's list and starts the screen the click asked for. follow builds on
 * tapStar and returns both the stars screen and the profile so that each test can go on from
 * either one. The other tests toggle the follow on the star's home screen, or find the star on the
 * followed page and wait for its first chat message.
 */
package com.norvaro.pica.ui.plusfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.MoreTab;
import com.norvaro.pica.R;
import com.norvaro.pica.SignedIn;
import com.norvaro.pica.Stubs;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.ui.ChatRoomActivity;
import com.norvaro.pica.ui.itemstore.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Pica star's profile and home, follow and unfollow, the followed list, its first message and a chat. */
@RunWith(RobolectricTestRunner.class)
public class PicaStarTest {

    /** The stars screen's page (0 recommended, 1 followed, 2 messages): taps the row with the name; returns the screen it opens. */
    static Activity tapStar(final Activity stars, int page, final String name) throws Exception {
        ((ViewPager) stars.findViewById(R.id.pager)).setCurrentItem(page);
        // The page's fragment is looked up by a tag built from the pager id and the page number,
        // so it must exist once setCurrentItem has run.
        final ListView list = (ListView) ((RecommendedPlusFriendActivity) stars).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView().findViewById(R.id.listView);
        // The list fills asynchronously, so this polls for up to 20 s; the row is then fetched
        // again because the lambda yields only a boolean.
        AppDriver.waitUntil(name + " listed", 20000, () -> Store.row(list, name) != null);
        View row = Store.row(list, name);
        int position = list.getPositionForView(row);
        // The position and the adapter's id are passed so that the list's item listener gets the
        // same arguments as a real tap would give it.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Robolectric records started intents instead of launching them, so the next one is handed
        // to AppDriver.start to create the screen.
        return AppDriver.start(shadowOf(stars).getNextStartedActivity());
    }

    /** More → PICA Star → Pica News → Follow; returns the stars screen and the profile. */
    static Activity[] follow() throws Exception {
        Activity stars = MoreTab.open(SignedIn.main(Stubs.newNumber(), "Anu"), MoreTab.STARS);
        final PlusFriendProfileActivity profile = (PlusFriendProfileActivity) tapStar(stars, 0, "Pica News");
        final TextView button = (TextView) profile.findViewById(R.id.btnAddFriend);
        // The status text appearing shows that the profile has loaded; only then is the button
        // checked for its unfollowed label.
        AppDriver.waitUntil("profile", 10000, () -> "Follow Pica News to get the news".equals(((TextView) profile.findViewById(R.id.txtStatus)).getText().toString()));
        assertEquals("Add friend", button.getText().toString());
        button.performClick();
        // The follow completes asynchronously, and the button's label turning to "1:1 chat" marks
        // that it is done.
        AppDriver.waitUntil("followed", 10000, () -> "1:1 chat".equals(button.getText().toString()));
        return new Activity[] {stars, profile};
    }

    @Test
    public void openAStarsProfileAndFollowIt() throws Exception {
        follow();
        assertTrue("the stand-in keeps the follow", ImApp.getInstance().getPicaStarInfo("plsnews", true).isFriend);
        // A second star, plsmusic, stays unfollowed, which shows that the follow reached only the
        // tapped star.
        assertFalse(ImApp.getInstance().getPicaStarInfo("plsmusic", true).isFriend);
    }

    @Test
    public void homeUnfollowAndFollowAgain() throws Exception {
        Activity profile = follow()[1];
        profile.findViewById(R.id.btnVisitHome).performClick();
        assertTrue(profile.isFinishing());
        // The home button starts its screen for a result, so the intent is read with
        // getNextStartedActivityForResult and not getNextStartedActivity.
        Activity home = AppDriver.start(shadowOf(profile).getNextStartedActivityForResult().intent);
        final TextView button = (TextView) home.findViewById(R.id.btnAddFriend);
        assertTrue(AppDriver.texts(home.getWindow().getDecorView()).contains("Pica News"));
        // On home the same button toggles: the first click unfollows and brings back "Add friend",
        // and the second follows again, shown by any other label.
        button.performClick();
        AppDriver.waitUntil("unfollowed", 10000, () -> "Add friend".equals(button.getText().toString()));
        assertFalse(ImApp.getInstance().getPicaStarInfo("plsnews", true).isFriend);
        button.performClick();
        AppDriver.waitUntil("followed", 10000, () -> !"Add friend".equals(button.getText().toString()));
        assertTrue(ImApp.getInstance().getPicaStarInfo("plsnews", true).isFriend);
    }

    @Test
    public void theFollowedStarIsListedGreetsAndChats() throws Exception {
        Activity[] followed = follow();
        // The profile is finished, and the test goes on from the stars screen, whose page 1 lists
        // the followed stars.
        followed[1].finish();
        Activity stars = followed[0];
        ((ViewPager) stars.findViewById(R.id.pager)).setCurrentItem(1);
        final ListView list = (ListView) ((RecommendedPlusFriendActivity) stars).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView().findViewById(R.id.listView);
        AppDriver.waitUntil("Pica News listed", 20000, () -> Store.row(list, "Pica News") != null);
        View row = Store.row(list, "Pica News");
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The chat is built through a controller so that the test can drive its lifecycle itself
        // at the end.
        ActivityController<ChatRoomActivity> chat = Robolectric.buildActivity(ChatRoomActivity.class, shadowOf(stars).getNextStartedActivity()).setup();
        final View screen = chat.get().getWindow().getDecorView();
        AppDriver.waitUntil("the star's first message", 20000, () -> {
            for (String t : AppDriver.texts(screen)) {
                if (t.contains("Thanks for following Pica News.")) {
                    return true;
                }
            }
            return false;
        });
        chat.pause().stop().destroy();   // the user leaves the chat
    }
}
