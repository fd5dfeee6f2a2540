/*
 * Stands in for the ActionItem of the "quick action" popup-menu library the app was built with
 * (not on Maven Central): one entry of a QuickAction menu.
 */
package com.util.quick_action;

import android.graphics.drawable.Drawable;

public class ActionItem {
	private final int actionId;
	private final String title;
	private final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	int getActionId() {
		return actionId;
	}

	String getTitle() {
		return title;
	}

	Drawable getIcon() {
		return icon;
	}
}
