/*
 * Invites an account to a device with read or write access. The device lid comes from the intent,
 * and the level starts at read (3) until a row is tapped. A throttled tap on the add button sends
 * the typed account, the lid and the level to the presenter's checkInvite. The presenter answers
 * through three callbacks: showScanStart prompts for a QR scan, showScanStop reports success and
 * closes the page, and showScanResult reports a badly formatted account.
 */
package net.alnetro.lexy.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jakewharton.rxbinding.view.RxView;

import java.util.concurrent.TimeUnit;

import net.alnetro.lexy.R;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.ScanView;
import net.alnetro.lexy.mvp.presenter.InvitePresenter;
import net.alnetro.linkus.helper.dialog.MessageDialog;

import rx.functions.Action1;

public class AuthInviteActivity extends BaseActivity implements ScanView {
	private ImageView writeImage;
	private ImageView readImage;
	private View writeLayout;
	private View readLayout;
	private Button addButton;
	private EditText accountInput;
	private String deviceLid;
	/**
	 * Starts at 3 (read). setAccessMode is not called during setup, so until a row is tapped the
	 * check images keep whatever visibility the layout gives them.
	 */
	private int accessLevel = 3;
	private MessageDialog scanDialog = null;

	@Override
	public BasePresenter createPresenter() {
		return initPresenter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_invite_user);

		deviceLid = getIntent().getStringExtra("device_lid");
		initViews();
	}

	public InvitePresenter initPresenter() {
		return new InvitePresenter();
	}

	@Override
	protected BaseView getView() {
		return this;
	}

	private void initViews() {
		initTitleBar();
		setTitleRes(R.string.auth_invite_user);

		accountInput = (EditText) findViewById(R.id.edittext);
		addButton = (Button) findViewById(R.id.add_authorize_btn);
		addButton.setOnClickListener(clickListener);

		readLayout = findViewById(R.id.read_layout);
		writeLayout = findViewById(R.id.write_layout);
		readImage = (ImageView) findViewById(R.id.read_img);
		writeImage = (ImageView) findViewById(R.id.write_img);

		readLayout.setOnClickListener(clickListener);
		writeLayout.setOnClickListener(clickListener);

		// The account text is read at tap time, and only one checkInvite runs per one-second
		// window.
		addSubscription(RxView.clicks(addButton).throttleFirst(1L, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
				((InvitePresenter) presenter).checkInvite(accountInput.getText().toString(), deviceLid, accessLevel);
			}
		}));
	}

	/**
	 * Only the two access rows are handled here; any other view id is ignored.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.read_layout:
				setAccessMode(false);
				break;
			case R.id.write_layout:
				setAccessMode(true);
				break;
			}
		}
	};

	/**
	 * @param writeSetting true selects write access (2), false read access (3)
	 */
	private void setAccessMode(boolean writeSetting) {
		if (writeSetting) {
			readImage.setVisibility(View.INVISIBLE);
			writeImage.setVisibility(View.VISIBLE);
			accessLevel = 2;
		} else {
			readImage.setVisibility(View.VISIBLE);
			writeImage.setVisibility(View.INVISIBLE);
			accessLevel = 3;
		}
	}

	@Override
	public void showScanStart() {
		// The dialog is built once and reused. The isShowing check stops a second prompt from
		// stacking if the presenter calls this again while it is open.
		if (scanDialog == null) {
			scanDialog = new MessageDialog(this, getString(R.string.plz_scan_qrcode), getString(R.string.scan),
					getString(R.string.cancel), getString(R.string.tips), true);
			scanDialog.setOnSuccessListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (scanDialog != null) {
						// The prompt is dismissed before the scanner starts.
						scanDialog.dismiss();
					}
					scanBarCode(12);
				}
			});
		}
		if (!scanDialog.isShowing()) {
			scanDialog.show();
		}
	}

	@Override
	public void showScanStop() {
		showToastRes(R.string.auth_invite_send_success);
		// The page closes after a successful invite, so a second invite needs the page to be
		// opened again.
		closePage();
	}

	@Override
	public void showScanResult() {
		showToastRes(R.string.wrong_format_account);
	}

}
