/*
 * Shows a bitmap in a wrap-content popup centred in the anchor's window. A tap on the popup's root
 * or anywhere outside it closes the popup.
 */
package net.alnetro.lexy.view.actionsheet;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import net.alnetro.lexy.R;

public class QrCodeDialog {

	private Activity activity;
	private LayoutInflater inflater;
	
	private PopupWindow popupWindow;
	private ImageView imageView;
	
	public QrCodeDialog(Activity activity){
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The popup is built at construction, so show() normally finds it already created.
		initPopup();
	}
	
	private void initPopup() {
		if (popupWindow == null) {

			RelativeLayout rootLayout = (RelativeLayout) inflater.inflate(R.layout.image_popup, null);
			imageView = (ImageView) rootLayout.findViewById(R.id.image_view);
			popupWindow = new PopupWindow(rootLayout,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					true);
			// Outside touches close the popup. The empty BitmapDrawable is set because PopupWindow
			// needs a background to handle those touches.
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			rootLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
	}
	
	public void dismiss(){
		if(popupWindow != null){
			popupWindow.dismiss();
		}
	}
	
	/**
	 * A null bitmap leaves the image view as it was, so the previously shown image, or the layout
	 * default, appears.
	 */
	public void show(View anchor, Bitmap bitmap){
		if (popupWindow == null) {
			initPopup();
		}
		
		if(bitmap != null){
			imageView.setImageBitmap(bitmap);
		}
		// CENTER with offset 0,0 places the popup in the middle of the window that holds the
		// anchor, not next to the anchor.
		popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}
}
