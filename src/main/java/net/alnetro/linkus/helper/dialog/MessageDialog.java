/*
 * Concrete BaseDialog for simple prompts. Constructors fill in message, title and button texts.
 * initView, run from BaseDialog.onCreate, fixes the width at 300 dp and decides whether a negative
 * button appears. The positive button dismisses after notifying successListener with which 1, and
 * the negative button notifies cancelListener with which 0 before BaseDialog dismisses.
 */
package net.alnetro.linkus.helper.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import net.alnetro.linkus.helper.AppResources;

public class MessageDialog extends BaseDialog {
	/**
	 * Copied into BaseDialog only in initView, where false empties the negative text and hides
	 * that button.
	 */
	boolean hasNegativeButton;
	/**
	 * Separate from BaseDialog's own flag; initView passes only a false value on.
	 */
	boolean showTitle;

	public MessageDialog(Context ctx, String title, String message) {
		// The positive button text defaults to the confirm string.
		this(ctx, title, message, ctx.getString(AppResources.string.confirm));
	}

	public MessageDialog(Context ctx, String title, String message, String positiveText) {
		super(ctx);
		super.setMessage(message);
		super.setPositiveText(positiveText);
		this.hasNegativeButton = false;
		this.showTitle = true;
		super.setTitle(title);
	}

	public MessageDialog(Context ctx, String message, boolean hasNegativeButton) {
		super(ctx);
		super.setMessage(message);
		super.setPositiveText(ctx.getString(AppResources.string.confirm));
		this.hasNegativeButton = hasNegativeButton;
		this.showTitle = true;
		// The title is always the tips string here, and only a confirm button appears unless
		// hasNegativeButton is true.
		super.setTitle(ctx.getString(AppResources.string.tips));
	}

	public MessageDialog(Context ctx, String message) {
		this(ctx, message, false);
	}

	public MessageDialog(Context ctx, View customView, String title, String positiveText,
			boolean hasNegativeButton, boolean showTitle) {
		super(ctx);
		super.setPositiveText(positiveText);
		// No message is set, because BaseDialog hides the message panel when a custom view is
		// present.
		this.customView = customView;
		this.hasNegativeButton = hasNegativeButton;
		this.showTitle = showTitle;
		super.setTitle(title);
	}

	public MessageDialog(Context ctx, String message, String positiveText,
			String negativeText, String title, boolean isCancelable) {
		super(ctx);
		super.setMessage(message);
		super.setPositiveText(positiveText);
		// Always has a negative button; an empty negativeText is replaced by the cancel string in
		// initView.
		this.hasNegativeButton = true;
		super.setNegativeText(negativeText);
		this.showTitle = true;
		super.setTitle(title);
		super.setCancelable2(isCancelable);
	}
	
	public MessageDialog(Context ctx, String title, String message, String positiveText, boolean hasNegativeButton, boolean showTitle){
		super(ctx);
		super.setMessage(message);
		super.setPositiveText(positiveText);
		this.hasNegativeButton = hasNegativeButton;
		this.showTitle = showTitle;
		super.setTitle(title);
	}
	
	@Override
	protected void initView() {
		// A custom width, so BaseDialog's fixed width or fullscreen settings would still override
		// it.
		super.setCustomWidth(dp2px(context, 300.0f));
		if (this.hasNegativeButton) {
			// Keeps a caller's text and falls back to the cancel string only when none was given.
			if (TextUtils.isEmpty(super.getNegativeText())) {
				super.setNegativeText(context.getString(AppResources.string.cancel));
			}
		} else {
			// An empty string rather than null hides the negative button but keeps BaseDialog's
			// bottom line.
			super.setNegativeText("");
		}
		if (!showTitle) {
			super.setShowTitle(false);
		}
	}

	public int dp2px(Context context, float dpVal) {
		// Rounds to the nearest pixel by adding 0.5 before truncating: 300 dp at density 1.5 gives
		// 450.5, then 450.
		return (int) (dpVal * (context.getResources().getDisplayMetrics().density) + 0.5f);
	}

	@Override
	protected void onDismissed() {
		
	}

	@Override
	protected void onNegativeClick() {
		if (cancelListener != null) {
			cancelListener.onClick(this, 0);
		}
	}

	@Override
	protected boolean onPositiveClick() {
		if(successListener != null){
			successListener.onClick(this, 1);
		}
		// Always true, so the dialog closes after every positive tap, whether or not a listener is
		// set.
		return true;
	}
}
