package com.norvaro.pica.ui.itemstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.norvaro.pica.AppDriver;
import com.norvaro.pica.MoreTab;
import com.norvaro.pica.R;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;

import java.lang.reflect.Field;

/** The item store as a user works it: tabs, rows, the "my items" menu. */
public class Store {

    /** More → Item store. */
    public static ItemStoreActivity open(Activity main) throws Exception {
        return (ItemStoreActivity) MoreTab.open(main, MoreTab.ITEM_STORE);
    }

    /** Shows the store's tab: 0 best, 1 themes, 2 stickers, 3 free. */
    public static void tab(ItemStoreActivity store, int tab) {
        store.mViewPager.setCurrentItem(tab);
    }

    /** Shows the tab, waits for the row with the title, taps it; returns the screen it opens. */
    public static Activity tapRow(Activity screen, int listId, final String title) throws Exception {
        final ListView list = (ListView) screen.findViewById(listId);
        AppDriver.waitUntil("row " + title, 20000, () -> position(list, title) >= 0);
        list.setSelection(position(list, title));
        AppDriver.waitUntil("row " + title + " on screen", 5000, () -> row(list, title) != null);
        View row = row(list, title);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return AppDriver.start(shadowOf(screen).getNextStartedActivity());
    }

    /** The list position of the store item with the title, or -1. */
    static int position(ListView list, String title) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ItemStoreItem && title.equals(((ItemStoreItem) item).title)) {
                return i;
            }
        }
        return -1;
    }

    /** The next started activity's intent with that action or class name, skipping others started before it. */
    public static android.content.Intent started(String actionOrClass) {
        android.content.Intent i;
        while ((i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (actionOrClass.equals(i.getAction()) || (i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName()))) {
                return i;
            }
        }
        throw new AssertionError("nothing started: " + actionOrClass);
    }

    /** The visible row showing the text, or null. */
    public static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The action bar's "My items" menu, then its entry with the title; returns the screen it opens. */
    public static Activity myItems(ItemStoreActivity store, String title) throws Exception {
        shadowOf(store).clickMenuItem(R.id.action_more_option);
        Field window = store.moreActionPopup.getClass().getDeclaredField("mWindow");
        window.setAccessible(true);
        PopupWindow popup = (PopupWindow) window.get(store.moreActionPopup);
        if (!popup.isShowing()) {
            throw new AssertionError("the My items menu is not showing");
        }
        ViewGroup items = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(1);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (AppDriver.texts(items.getChildAt(i)).contains(title)) {
                items.getChildAt(i).performClick();
                return AppDriver.start(shadowOf(store).getNextStartedActivity());
            }
        }
        throw new AssertionError("no menu entry " + title);
    }
}
