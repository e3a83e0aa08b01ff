package com.norvaro.pica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import com.norvaro.pica.ui.MainTabNavigationActivity;

/** The main screen's More tab, as a user taps it. */
public class MoreTab {
    public static final int STARS = 0, MY_PAGE = 1, NOTICES = 2, ITEM_STORE = 3, SETTINGS = 4;

    /** Shows the More tab, taps the button at the position and returns the screen it opens. */
    public static Activity open(Activity main, final int position) throws Exception {
        ((MainTabNavigationActivity) main).mViewPager.setCurrentItem(3);
        final GridView grid = (GridView) main.findViewById(R.id.gridView);
        AppDriver.waitUntil("More tab button " + position, 10000, () -> grid.getChildCount() > position);
        grid.getChildAt(position).findViewById(R.id.itemLayout).performClick();
        return AppDriver.start(shadowOf(main).getNextStartedActivity());
    }

    /** The position of the button with that text (the event and promotion buttons come last). */
    public static int position(Activity main, String text) throws Exception {
        ((MainTabNavigationActivity) main).mViewPager.setCurrentItem(3);
        final GridView grid = (GridView) main.findViewById(R.id.gridView);
        AppDriver.waitUntil("More tab", 10000, () -> grid.getChildCount() > 4);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppDriver.texts(grid.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no More button " + text);
    }
}
