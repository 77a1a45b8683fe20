/*
 * Returns the screen's pixel width through the helper library and its height from the display
 * metrics of the given context.
 */
package net.alnetro.lexy.store;

import android.content.Context;

import net.alnetro.linkus.helper.view.DisplayHelper;

/**
 * Screen size in pixels.
 */
public class DisplayUtils {

	public static int getScreenWidth(Context context) {
		return DisplayHelper.getScreenWidth(context);
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
