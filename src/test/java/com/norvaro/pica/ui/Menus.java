package com.norvaro.pica.ui;

import android.app.Activity;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;

/** The options menu of a screen, as its action bar holds it. */
class Menus {

    /** The menu the activity makes and prepares; perform an item's action on it as a tap would. */
    static Menu options(Activity activity) {
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }
}
