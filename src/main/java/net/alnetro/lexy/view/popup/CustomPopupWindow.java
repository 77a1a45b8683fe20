/*
 * Passes the size to SizedActionSheet's constructor and exposes its addContentView and
 * showAsDropDown as setContentView and showBelow.
 */
package net.alnetro.lexy.view.popup;

import android.app.Activity;
import android.view.View;

import net.alnetro.lexy.view.actionsheet.SizedActionSheet;

/**
 * Fixed-size popup that drops down under an anchor, such as the title bar.
 */
public class CustomPopupWindow extends SizedActionSheet {

	public CustomPopupWindow(Activity activity, int popupWidth, int popupHeight) {
		super(activity, popupWidth, popupHeight);
	}

	public void setContentView(View v) {
		addContentView(v);
	}

	public void showBelow(View anchor) {
		showAsDropDown(anchor);
	}
}
