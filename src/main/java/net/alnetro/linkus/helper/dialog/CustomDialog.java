/*
 * Wraps a caller's view in a MessageDialog that stays open when OK is pressed.
 */
package net.alnetro.linkus.helper.dialog;

import android.content.Context;
import android.view.View;

/**
 * A dialog around the caller's view. OK does not close it: the success listener checks the input
 * and closes the dialog itself once the input is accepted.
 */
public class CustomDialog extends MessageDialog {

	public CustomDialog(Context ctx, View customView, String title, String positiveText,
			boolean hasNegativeButton, boolean showTitle) {
		super(ctx, customView, title, positiveText, hasNegativeButton, showTitle);
	}

	/**
	 * The base positive handling still runs first. Returning false instead of its result is what
	 * keeps the dialog open after OK.
	 */
	@Override
	protected boolean onPositiveClick() {
		super.onPositiveClick();
		return false;
	}
}
