/*
 * Fills the base sheet with two option rows and a cancel row, each inflated from the shared row
 * layouts. A tap on an option row passes a resource id to the IndexListener and then starts
 * dismissal. The cancel button only dismisses.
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

public class AddDeviceActionSheet extends ActionSheet {

	private IndexListener listener;

	public AddDeviceActionSheet(Activity activity, IndexListener listener) {
		super(activity);
		this.listener = listener;
		// Runs after super(), which has already created contentView; rows appear in the order they
		// are added.
		initButtons();
	}

	private void initButtons() {
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.action_sheet_common_button, null);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources
				.getDimensionPixelSize(R.dimen.common_action_sheet_height)));
		// A top background here and a bottom background on the next row make the two options look
		// like one joined block.
		layout.setBackgroundResource(R.drawable.actionsheet_top);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null listener, an option tap neither reports an id nor closes the sheet;
				// only Cancel or Back closes it then.
				if (listener != null) {
					// The add_wifi row reports R.id.photograph, so the listener must map that id
					// to this row.
					listener.onIndexSelected(R.id.photograph);
					dismiss();
				}
			}
		});
		((TextView) layout.findViewById(R.id.action_sheet_button)).setText(R.string.add_wifi);
		contentView.addView(layout);

		layout = (RelativeLayout) inflater.inflate(R.layout.action_sheet_common_button, null);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources
				.getDimensionPixelSize(R.dimen.common_action_sheet_height)));
		layout.setBackgroundResource(R.drawable.actionsheet_bottom);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The add_ble row reports R.id.from_photo_album.
					listener.onIndexSelected(R.id.from_photo_album);
					dismiss();
				}
			}
		});
		((TextView) layout.findViewById(R.id.action_sheet_button)).setText(R.string.add_ble);
		contentView.addView(layout);

		// The cancel row uses its own layout, and only its inner button reacts to taps; the row
		// view itself gets no listener.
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
