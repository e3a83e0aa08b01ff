package com.norvaro.pica.views;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickActionPopup: an action id, a title, an optional icon and the text colour.
 */
public class QuickActionItem {

	final int actionId;
	final String title;
	final Drawable icon;
	final int textColor;

	public QuickActionItem(int actionId, String title, Drawable icon, int textColor) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
		this.textColor = textColor;
	}
}
