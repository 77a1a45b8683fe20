/*
 * Builds avatar option rows on top of the base sheet. Each row comes from the shared row layout
 * and gets the common height and a background chosen by its position (top, middle or bottom). A
 * tap forwards an id to the IndexListener and starts dismissal. The two builders order these steps
 * differently, but because dismiss() only starts an animation, the listener runs while the sheet
 * is still showing in both cases.
 */
package net.alnetro.lexy.view.actionsheet;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.alnetro.lexy.R;
import net.alnetro.lexy.listener.IndexListener;

/**
 * The two-argument constructor builds shoot, album and cancel rows. The three-argument constructor
 * builds shoot, album and cancel rows, plus a delete row when showDelButton is true. Options report R.id.photograph,
 * R.id.from_photo_album or R.id.del_btn.
 */
public class AvatarMenu extends ActionSheet {

	/**
	 * May be null, in which case option rows ignore taps and only Cancel or Back closes the sheet.
	 */
	private IndexListener listener;

	public AvatarMenu(Activity activity, IndexListener listener) {
		super(activity);
		this.listener = listener;
		buildPhotoButtons();
	}
	
	
	public AvatarMenu(Activity activity, IndexListener listener,boolean showDelButton) {
		super(activity);
		this.listener = listener;
		buildEditButtons(showDelButton);
	}

	private void buildPhotoButtons() {

		// Width is MATCH_PARENT and height comes from the common_action_sheet_height dimension in
		// pixels, which gives every row the same size.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.action_sheet_common_button, null);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources
				.getDimensionPixelSize(R.dimen.common_action_sheet_height)));
		layout.setBackgroundResource(R.drawable.actionsheet_top);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// This builder dismisses before reporting. buildEditButtons does the reverse,
					// and the visible result is the same.
					dismiss();
					listener.onIndexSelected(R.id.photograph);
				}
			}
		});
		((TextView) layout.findViewById(R.id.action_sheet_button)).setText(R.string.shoot_photo);
		contentView.addView(layout);

		layout = (RelativeLayout) inflater.inflate(R.layout.action_sheet_common_button, null);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources
				.getDimensionPixelSize(R.dimen.common_action_sheet_height)));
		layout.setBackgroundResource(R.drawable.actionsheet_bottom);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					dismiss();
					listener.onIndexSelected(R.id.from_photo_album);
				}
			}
		});
		((TextView) layout.findViewById(R.id.action_sheet_button)).setText(R.string.select_photo_from_album);
		contentView.addView(layout);
		
		// Cancel is always added last, after the option rows, so it sits at the bottom of the
		// sheet.
		layout = (RelativeLayout) inflater.inflate(R.layout.action_sheet_cancel_button, null);
		Button btnCancel = (Button) layout.findViewById(R.id.action_sheet_btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		contentView.addView(layout);
	}

	
	/**
	 * With showDelButton false this adds three views, the same rows as buildPhotoButtons; with
	 * true it adds four, inserting a delete row before Cancel.
	 */
	private void buildEditButtons(boolean showDelButton){
		
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.action_sheet_common_button, null);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources
				.getDimensionPixelSize(R.dimen.common_action_sheet_height)));
		layout.setBackgroundResource(R.drawable.actionsheet_top);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onIndexSelected(R.id.photograph);
					dismiss();
				}
			}
		});
		((TextView) layout.findViewById(R.id.action_sheet_button)).setText(R.string.shoot_photo);
		contentView.addView(layout);

		layout = (RelativeLayout) inflater.inflate(R.layout.action_sheet_common_button, null);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources
				.getDimensionPixelSize(R.dimen.common_action_sheet_height)));
		// Middle background when the delete row follows, else bottom.
		layout.setBackgroundResource(showDelButton ? R.drawable.actionsheet_middle : R.drawable.actionsheet_bottom);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onIndexSelected(R.id.from_photo_album);
					dismiss();
				}
			}
		});
		((TextView) layout.findViewById(R.id.action_sheet_button)).setText(R.string.select_photo_from_album);
		contentView.addView(layout);
		
		// The delete row takes the bottom background because it becomes the last option row. It
		// reports R.id.del_btn.
		if (showDelButton) {
		layout = (RelativeLayout) inflater.inflate(R.layout.action_sheet_common_button, null);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources
				.getDimensionPixelSize(R.dimen.common_action_sheet_height)));
		layout.setBackgroundResource(R.drawable.actionsheet_bottom);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onIndexSelected(R.id.del_btn);
					dismiss();
				}
			}
		});
		((TextView) layout.findViewById(R.id.action_sheet_button)).setText(R.string.delete);
		contentView.addView(layout);
		}
		
		layout = (RelativeLayout) inflater.inflate(R.layout.action_sheet_cancel_button, null);
		Button btnCancel = (Button) layout.findViewById(R.id.action_sheet_btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		contentView.addView(layout);
	}

}
