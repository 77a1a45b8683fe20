/*
 * Base for the app's two-button dialogs. Setters store settings in fields, and onCreate applies
 * them once: it inflates dialog_base, lets the subclass adjust the fields in initView, then shows
 * or hides the title, message or custom view, and each button by its text. Button taps call the
 * abstract onPositiveClick and onNegativeClick, and the positive tap dismisses only when its hook
 * returns true. On dismissal the dialog runs onDismissed, drops its views and context, and then
 * calls the listener given to setOnDismissListener. Settings therefore count only if set before
 * the dialog is first shown.
 */
package net.alnetro.linkus.helper.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.alnetro.linkus.helper.AppResources;

public abstract class BaseDialog extends Dialog {
	private String title;
	private String message;
	private String positiveText;
	private String negativeText;

	/**
	 * Zero leaves the layout's own colors; any other value is applied in onCreate.
	 */
	private int titleColor;
	private int positiveTextColor;
	private int negativeTextColor;

	private boolean fullscreen = false;
	private boolean showTitle = true;
	/**
	 * Values of zero or less leave the window size alone; fixed sizes win over custom ones, and
	 * fullscreen wins over both.
	 */
	private int customWidth = 0;
	private int customHeight = 0;
	private int fixedWidth = 0;
	private int fixedHeight = 0;
	private int contentPadding = 0;

	/**
	 * Stored here for subclasses to call from their click hooks; this class never invokes them
	 * itself.
	 */
	protected OnClickListener successListener;
	private final int sentinel = -1;
	protected OnClickListener cancelListener;
	protected OnDismissListener dismissListener;
	protected Context context;
	private boolean cancelable = true;

	protected View customView;

	protected TextView messageView;

	protected Button negativeButton;

	protected Button positiveButton;

	public BaseDialog(Context context){
		super(context, AppResources.style.Dialog);
		this.context = context;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	/**
	 * Only records the flag; onCreate turns it into the Dialog's cancel settings and the key
	 * handling.
	 */
	public void setCancelable2(boolean cancelable) {
		this.cancelable = cancelable;
	}

	protected abstract void onDismissed();

	protected abstract void onNegativeClick();

	protected abstract boolean onPositiveClick();

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		setContentView(AppResources.layout.dialog_base);
		// Runs right after inflation and before any field is read, so a subclass can still change
		// title visibility, sizes and button texts here.
		initView();

		LinearLayout topLayout = (LinearLayout) findViewById(AppResources.id.dialog_top);
		View titleLine = findViewById(AppResources.id.title_line);
		if (showTitle) {
			topLayout.setVisibility(View.VISIBLE);
			TextView titleView = (TextView) findViewById(AppResources.id.dialog_title);
			titleView.setText(getTitle());
			// A color of zero keeps the layout's default for both the title text and the line
			// under it.
			if (titleColor != 0) {
				titleLine.setBackgroundColor(titleColor);
				titleView.setTextColor(titleColor);
			}
		} else {
			topLayout.setVisibility(View.GONE);
			titleLine.setVisibility(View.GONE);
		}

		messageView = (TextView) findViewById(AppResources.id.dialog_message);
		messageView.setText(getMessage());
		// A custom view fills the custom panel and hides the message panel; without one, the
		// custom panel is hidden.
		if (customView != null) {
			((FrameLayout) findViewById(AppResources.id.dialog_custom)).addView(this.customView,
					new WindowManager.LayoutParams(-1, -1));
			findViewById(AppResources.id.dialog_contentPanel).setVisibility(View.GONE);
		} else {
			findViewById(AppResources.id.dialog_customPanel).setVisibility(View.GONE);
		}

		positiveButton = (Button) findViewById(AppResources.id.dialog_positivebutton);
		negativeButton = (Button) findViewById(AppResources.id.dialog_negativebutton);
		
		if (positiveTextColor != 0) {
            positiveButton.setTextColor(positiveTextColor);
        }
		if (negativeTextColor != 0) {
            negativeButton.setTextColor(negativeTextColor);
        }
		
		// An empty positive text hides the button and the divider, and the negative button takes
		// the single-button background.
		if (positiveText == null || (positiveText != null && positiveText.length() <= 0)) {
			positiveButton.setVisibility(View.GONE);
			findViewById(AppResources.id.positiveBtnDivLine).setVisibility(View.GONE);
			negativeButton.setBackgroundResource(AppResources.drawable.dialog_btn_bg);
		} else {
			positiveButton.setText(positiveText);
			positiveButton.setOnClickListener(createPositiveListener());
		}
		
		if (negativeText == null || (negativeText != null && negativeText.length() <= 0)) {
			negativeButton.setVisibility(View.GONE);
			findViewById(AppResources.id.positiveBtnDivLine).setVisibility(View.GONE);
			positiveButton.setBackgroundResource(AppResources.drawable.dialog_btn_bg);
		} else {
			negativeButton.setText(negativeText);
			negativeButton.setOnClickListener(createNegativeListener());
		}
		
		// Checks for null only, so empty strings hide the buttons but keep the bottom line.
		// MessageDialog's "" negative text, for example, leaves the line visible.
		if(negativeText == null && positiveText == null){
			findViewById(AppResources.id.bottom_line).setVisibility(View.GONE);
		}

		// A cancelable dialog is only dismissed here by the search or back key; a non-cancelable one by none
		setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (!isCancelable() || ((keyCode != 84) && (keyCode != 4))) {

				} else if (isShowing()) {
					dismiss();
				}
				return false;
			}
		});

		// The later checks override the earlier ones. With custom width 600 and fixed width 400
		// the window is 400 wide, and fullscreen makes both dimensions MATCH_PARENT.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if (getCustomWidth() > 0) {
			params.width = getCustomWidth();
		}
		if (getCustomHeight() > 0) {
			params.height = getCustomHeight();
		}
		if (getFixedWidth() > 0) {
			params.width = getFixedWidth();
		}
		if (getFixedHeight() > 0) {
			params.height = getFixedHeight();
		}
		if (fullscreen) {
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		if (cancelable) {
			setCanceledOnTouchOutside(true);
			setCancelable(true);
		} else {
			setCanceledOnTouchOutside(false);
			setCancelable(false);
		}

		getWindow().setAttributes(params);
		// Calls the superclass directly, because this class's setOnDismissListener only stores a
		// listener for the internal one to call.
		super.setOnDismissListener(createDismissListener());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	protected abstract void initView();

	/**
	 * Clears the internal listener and the held views and context after onDismissed, then notifies
	 * the stored listener with a null dialog argument.
	 */
	protected OnDismissListener createDismissListener() {
		OnDismissListener listener = new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onDismissed();
				BaseDialog.super.setOnDismissListener(null);
				customView = null;
				context = null;
				positiveButton = null;
				negativeButton = null;
				if (dismissListener != null) {
					dismissListener.onDismiss(null);
				}
			}
		};
		return listener;
	}

	protected View.OnClickListener createPositiveListener() {
		return new View.OnClickListener() {
			public void onClick(View paramView) {
				// A false return keeps the dialog open, for example to reject input.
				if (onPositiveClick()) {
					dismiss();
				}
			}
		};
	}

	protected View.OnClickListener createNegativeListener() {
		return new View.OnClickListener() {
			public void onClick(View paramView) {
				// The hook runs first, then the dialog always closes.
				onNegativeClick();
				dismiss();
			}
		};
	}

	public void setOnSuccessListener(OnClickListener onSuccessListener) {
		this.successListener = onSuccessListener;
	}

	/**
	 * Overridden so that a caller's listener runs after this class's cleanup instead of replacing
	 * it.
	 */
	@Override
	public void setOnDismissListener(OnDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public void setOnCancelListener(OnClickListener listener) {
		this.cancelListener = listener;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * An overload of Dialog's setTitle that only stores the text; onCreate puts it into the
	 * dialog_title view.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	protected String getMessage() {
		return message;
	}

	protected void setMessage(String message) {
		this.message = message;
	}

	public void setShowTitle(boolean show) {
		this.showTitle = show;
	}

	protected int getCustomWidth() {
		return this.customWidth;
	}

	protected void setCustomWidth(int customWidth) {
		this.customWidth = customWidth;
	}

	protected int getCustomHeight() {
		return this.customHeight;
	}

	public int getFixedWidth() {
		return this.fixedWidth;
	}

	public int getFixedHeight() {
		return this.fixedHeight;
	}

	public void setPositiveText(String text) {
		this.positiveText = text;
	}

	public String getNegativeText() {
		return this.negativeText;
	}

	public void setNegativeText(String text) {
		this.negativeText = text;
	}

	public TextView getMessageView() {
		return this.messageView;
	}
}
