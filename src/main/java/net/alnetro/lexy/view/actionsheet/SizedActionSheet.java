/*
 * Builds an action sheet popup with a width and height given by the caller. It is shown as a
 * drop-down below an anchor view, and callers supply its content through addContentView. Showing
 * slides contentView in. dismiss() starts the slide-out, and the animation's end listener closes
 * the popup. A tap on the root area or a Back key press also dismisses it.
 */
package net.alnetro.lexy.view.actionsheet;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import net.alnetro.lexy.R;

public class SizedActionSheet {

	public Activity activity;
	public Resources resources;

	public PopupWindow popupWindow;
	public RelativeLayout rootLayout;
	public LinearLayout contentView;
	public LayoutInflater inflater;

	private Animation hideAnimation;
	private Animation showAnimation;

	/**
	 * Kept so that showAsDropDown can create the popup with the same size if it is missing.
	 */
	private int popupWidth;
	private int popupHeight;

	public SizedActionSheet(Activity activity, int popupWidth, int popupHeight) {
		this.activity = activity;
		this.resources = activity.getResources();
		this.popupWidth = popupWidth;
		this.popupHeight = popupHeight;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The popup exists from construction, so addContentView can be called straight away.
		createPopup(popupWidth, popupHeight);
		initAnimations();
	}

	private void createPopup(int popupWidth, int popupHeight) {
		if (popupWindow == null) {

			rootLayout = (RelativeLayout) inflater.inflate(R.layout.action_sheet_base, null);
			contentView = (LinearLayout) rootLayout.findViewById(R.id.action_sheet_contentView);

			rootLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			// Focusable in touch mode so the root receives key events. Only a Back ACTION_DOWN is
			// consumed.
			rootLayout.setFocusableInTouchMode(true);
			rootLayout.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					if (event.getAction() == KeyEvent.ACTION_DOWN) {

						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dismiss();
							return true;
						}
					}
					return false;
				}
			});

			if (Build.VERSION.SDK_INT >= 11) {
				rootLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			// The sizes go straight to PopupWindow, so they are pixel values or LayoutParams
			// constants such as WRAP_CONTENT.
			popupWindow = new PopupWindow(rootLayout, popupWidth, popupHeight, true);
			popupWindow.setFocusable(true);
			popupWindow.setAnimationStyle(R.style.PopupAnimation);
		}
	}

	private void initAnimations() {

		hideAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_to_bottom);
		hideAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The popup closes only when the slide-out ends, not when dismiss() is called.
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});

		showAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_bottom);
	}

	/**
	 * Views are appended in call order. The call is ignored if contentView is null.
	 */
	public void addContentView(View v) {

		if (contentView != null) {
			contentView.addView(v);
		}
	}

	public void dismiss() {

		if (contentView != null) {
			contentView.startAnimation(hideAnimation);
		}
	}

	/**
	 * PopupWindow places the sheet below the anchor's bottom-left corner, with no offset.
	 */
	public void showAsDropDown(View anchor) {
		if (popupWindow == null) {
			createPopup(popupWidth, popupHeight);
		}
		popupWindow.showAsDropDown(anchor);
		if (contentView != null) {
			contentView.startAnimation(showAnimation);
		}
	}

	/**
	 * Returns the live popup, so changes made by the caller apply to the sheet that is shown.
	 */
	public PopupWindow getPopupWindow(){
		return popupWindow;
	}
}
