/*
 * Settings screen whose rows and logout button share one click listener, onClick, which picks the
 * action from the clicked view's id. Most rows open another activity, and the add and activate
 * rows start a barcode scan. The logout button only shows a confirmation tip. Logging out happens
 * in onDialogConfirm, once the user confirms that tip.
 */
package net.alnetro.lexy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import net.alnetro.lexy.R;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.presenter.DeviceSettingsPresenter;
import net.alnetro.linkus.helper.dialog.MessageDialog;
import net.alnetro.linkus.sdk.LinkusLogger;

public class SettingActivity extends VCardActivity implements
		View.OnClickListener {
	private static LinkusLogger logger = LinkusLogger
			.getLogger(SettingActivity.class.getName());
	public Button  exitLoginButton;
	public View  changePasswordLayout, aboutUsLayout, feedbackLayout,messageLayout;
	private View  plugMgrLayout,gestureUnlockLayout,autoLockLayout;
	private MessageDialog dialog2 = null;
	private View messageIcon = null;
	@Override
	public BasePresenter createPresenter() {
		return createSettingPresenter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initToolbar();
		initSettingViews();
	}

	/**
	 * Each row found here is registered with this activity as its listener, so all their clicks go
	 * through onClick.
	 */
	private void initSettingViews() {
		setEditable(false);
		initViews();
		exitLoginButton = (Button) findViewById(R.id.exit_login);
		changePasswordLayout = findViewById(R.id.change_password_layout);
		plugMgrLayout = findViewById(R.id.plug_mgr_layout);
		gestureUnlockLayout = findViewById(R.id.gesture_based_unlocking_layout);
		autoLockLayout = findViewById(R.id.autolock_layout);
		aboutUsLayout = findViewById(R.id.about_us_layout);
		feedbackLayout = findViewById(R.id.feedback_layout);
		messageLayout = findViewById(R.id.message_layout);
		messageLayout.setOnClickListener(this);
		changePasswordLayout.setOnClickListener(this);
		exitLoginButton.setOnClickListener(this);
		plugMgrLayout.setOnClickListener(this);
		aboutUsLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		gestureUnlockLayout.setOnClickListener(this);
		autoLockLayout.setOnClickListener(this);
		findViewById(R.id.add_device_layout).setOnClickListener(this);
		findViewById(R.id.activate_device_layout).setOnClickListener(this);
		messageIcon = findViewById(R.id.message_icon);
	}

	@Override
	public void initToolbar() {
		super.initToolbar();
		super.showBackButton();
		super.showRightButton();
		super.setTitleRes(R.string.setting);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.change_password_layout:
			openChangePassword();
			break;
		case R.id.about_us_layout:
			openAboutUs();
			break;
		case R.id.feedback_layout:
			openFeedback();
			break;
		case R.id.plug_mgr_layout:
			openPlugManager();
			break;
		case R.id.exit_login:
			// Only shows the confirmation tip; the logout itself waits for onDialogConfirm.
			showTip(getString(R.string.plz_confirm_logout));
			break;
		// Both rows scan a device's QR code to add it.
		case R.id.add_device_layout:
		case R.id.activate_device_layout:
			scanBarCode(13);
			break;
		case R.id.message_layout:
			goNotifications();
			break;

		// Clicks from views with no case above are ignored.
		default:
			break;
		}
	}

	private void openFeedback() {
		openActivity(new Intent(SettingActivity.this,
				FeedbackActivity.class));
	}

	@Override
	protected void onDialogConfirm() {
		// super.onDialogConfirm runs first, and only then is logoutAndGoLogin called.
		super.onDialogConfirm();
		logoutAndGoLogin();
	};

	protected void openChangePassword() {
		openActivity(new Intent(SettingActivity.this,
				ChangePasswordActivity.class));
	}

	protected void openAboutUs() {
		openActivity(new Intent(SettingActivity.this,
				AboutUsActivity.class));
	}

	protected void openPlugManager() {}

	@Override
	public void onResume() {
		super.onResume();
	}

	public DeviceSettingsPresenter<?> createSettingPresenter() {
		// The presenter is built with null as its only constructor argument.
		return new DeviceSettingsPresenter(null);
	}

	@Override
	protected BaseView getView() {
		return this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key event is passed on to super.onKeyDown.
		return super.onKeyDown(keyCode, event);
	}
}
