/*
 * Progress dialog whose layout is inflated in the constructor, so setMessage can change its text
 * before or after it is shown.
 */
package net.alnetro.linkus.helper.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import net.alnetro.linkus.helper.AppResources;

public class LoadingDialog extends Dialog {
	private TextView messageView;

	public LoadingDialog(Context context) {
		super(context, AppResources.style.ProgressDialog);
		setContentView(AppResources.layout.custom_progress_dialog);
		messageView = (TextView) findViewById(AppResources.id.dialogText);
	}

	public void setMessage(int strId) {
		// Does nothing if the layout has no dialogText view.
		if (messageView != null) {
			messageView.setText(strId);
		}
	}
}
