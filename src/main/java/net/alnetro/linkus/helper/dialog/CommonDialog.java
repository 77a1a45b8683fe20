/*
 * MessageDialog under another name. Each constructor passes its arguments unchanged to the
 * matching MessageDialog constructor, so all behavior comes from MessageDialog.
 */
package net.alnetro.linkus.helper.dialog;

import android.content.Context;

public class CommonDialog extends MessageDialog {

	public CommonDialog(Context ctx, String title, String message) {
		super(ctx, title, message);
	}

	public CommonDialog(Context ctx, String message, boolean hasNegativeButton) {
		super(ctx, message, hasNegativeButton);
	}

	public CommonDialog(Context ctx, String message, String positiveText,
			String negativeText, String title, boolean isCancelable) {
		super(ctx, message, positiveText, negativeText, title, isCancelable);
	}
}
