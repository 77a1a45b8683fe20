/*
 * Shows a bottom sheet as a full-window, focusable popup placed over the activity's decor view.
 * Subclasses add their rows to contentView after this constructor returns. show() opens the popup
 * and slides contentView in. dismiss() only starts the slide-out, and the hide animation's end
 * listener is what actually closes the popup. A tap on the root area or a Back key press also goes
 * through dismiss().
 */
package net.alnetro.lexy.view.actionsheet;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import net.alnetro.lexy.R;

public class ActionSheet {

	/**
	 * These fields are public so that subclasses can inflate rows, read dimensions and add views
	 * to contentView.
	 */
	public Activity activity;
	public Resources resources;

	public PopupWindow popupWindow;
	public RelativeLayout rootLayout;
	public LinearLayout contentView;
	public LayoutInflater inflater;

	private Animation hideAnimation;
	private Animation showAnimation;

	public ActionSheet(Activity activity) {
		this.activity = activity;
		this.resources = activity.getResources();
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The popup is built eagerly, so contentView already exists when a subclass constructor
		// starts adding rows after super().
		initPopup();
		initAnimations();
	}

	private void initPopup() {
		if (popupWindow == null) {

			rootLayout = (RelativeLayout) inflater.inflate(R.layout.action_sheet_base, null);
			contentView = (LinearLayout) rootLayout.findViewById(R.id.action_sheet_contentView);

			// A tap that lands on the root and is not consumed by a child view (the backdrop
			// around the content) dismisses the sheet.
			rootLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			// The root must be focusable in touch mode to receive key events. Back is consumed on
			// ACTION_DOWN only, and every other key returns false so it passes through.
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

			// setLayerType exists from API 11, so older devices skip it.
			if (Build.VERSION.SDK_INT >= 11) {
				rootLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			// Sized MATCH_PARENT in both directions, so the dimmed backdrop fills the window. The
			// final true makes the popup focusable, which lets Back reach the key listener.
			popupWindow = new PopupWindow(rootLayout, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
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
				// The popup closes only after the slide-out finishes. Code that runs right after
				// dismiss() therefore still sees the sheet on screen.
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
			}
		});

		showAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_bottom);
	}

	/**
	 * Starts the hide animation only, and does nothing if contentView is null. Calling it twice
	 * restarts the animation.
	 */
	public void dismiss() {

		if (contentView != null) {
			contentView.startAnimation(hideAnimation);
		}
	}

	public void show() {
		if (popupWindow == null) {
			initPopup();
		}
		// NO_GRAVITY with offset 0,0 pins the full-size popup to the window's origin.
		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
		if (contentView != null) {
			contentView.startAnimation(showAnimation);
		}
	}

}
