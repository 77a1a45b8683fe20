/*
 * Adds manual serial entry to the barcode scanning screen. The toolbar's function button opens an
 * input dialog. A confirmed serial that passes SerialValidator goes to handleScanResult, just as a
 * scanned code would, while an invalid one only shows a toast.
 */
package net.alnetro.lexy.activity;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import net.alnetro.lexy.R;
import net.alnetro.lexy.store.SerialValidator;
import net.alnetro.linkus.helper.dialog.MessageDialog;
import net.alnetro.linkus.helper.view.ClearEditText;

public class ScanBarCodeActivity extends ZXingCaptureActivity {

	private MessageDialog inputDialog;

	private ClearEditText barcodeEdit;

	@Override
	protected void bindViews(View contentView) {

		super.bindViews(contentView);
		titleText.setText(R.string.scan_device);
		funText.setText(R.string.input);
		funText.setVisibility(View.VISIBLE);// 显示扫码输入入口
		funButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInputDialog();// 手动输入
			}
		});
	}

	public void showInputDialog() {

		View layout = LayoutInflater.from(this).inflate(
				R.layout.dialog_input_barcode, null);
		// The dialog's edit field is looked up after show(), and the confirm listener reads it
		// only later, when the user confirms.
		inputDialog = new MessageDialog(this, layout,
				this.getString(R.string.input_barcode),
				this.getString(R.string.confirm), true, true);
		inputDialog.setOnSuccessListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface,
					int paramInt) {
				String sn = barcodeEdit.getText().toString();
				if (!SerialValidator.isValidSerial(sn)) {
					showToast(getString(R.string.invalid_barcode));
				} else {
					handleScanResult(sn);
				}
			}
		});

		inputDialog.show();

		barcodeEdit = (ClearEditText) inputDialog
				.findViewById(R.id.clearEditText1);
	}

	/**
	 * Posts the toast to the UI thread, so callers on any thread can use it.
	 */
	public void showToast(final String message) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ScanBarCodeActivity.this.getApplicationContext(),
						message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
