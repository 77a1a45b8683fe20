/*
 * Inflates the popup layout once and routes both buttons to this object. onClick dismisses the
 * popup and then passes the clicked view's id to the listener, so callers compare that id with
 * R.id.fun_btn or R.id.del_btn.
 */
package net.alnetro.lexy.view.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import net.alnetro.lexy.R;
import net.alnetro.lexy.listener.IndexListener;

/**
 * Small popup on an installed skin's row: "use" reports R.id.fun_btn, "delete" R.id.del_btn. It
 * closes after a choice or a tap outside. Needs no Activity, so the application context will do.
 */
public class SkinActionPopup implements View.OnClickListener {

	private PopupWindow popupWindow;
	private IndexListener listener;

	public SkinActionPopup(Context context, IndexListener listener) {
		this.listener = listener;
		View root = LayoutInflater.from(context).inflate(R.layout.popup_skin_action, null);
		root.findViewById(R.id.fun_btn).setOnClickListener(this);
		root.findViewById(R.id.del_btn).setOnClickListener(this);
		// The last argument makes the window focusable, so it takes key input such as back while
		// shown.
		popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is what lets a tap outside dismiss the popup.
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
	}

	public void show(View anchor) {
		// Drops below the anchor and then shifts right by half its width and up by half its
		// height; for an anchor 200 by 80 that is +100, -40, placing the popup's corner at the
		// anchor's centre.
		popupWindow.showAsDropDown(anchor, anchor.getWidth() / 2, -anchor.getHeight() / 2);
	}

	@Override
	public void onClick(View v) {
		popupWindow.dismiss();
		if (listener != null) {
			// A null listener just closes the popup.
			listener.onIndexSelected(v.getId());
		}
	}
}
