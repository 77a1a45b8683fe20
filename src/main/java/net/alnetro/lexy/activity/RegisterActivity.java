/*
 * Registers a new account by phone number, SMS code and password. initViews wires three throttled
 * click streams and one checkbox stream. The code button validates the number and asks the
 * presenter whether it is registered. The register button validates every field into the shared
 * registerInfo and hands it to the presenter. The presenter answers through the DeviceActionView
 * callbacks: showActionDone starts the SMS countdown, and showDeviceRemoved returns the
 * credentials to the caller and closes the screen.
 */
package net.alnetro.lexy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxCompoundButton;

import java.util.concurrent.TimeUnit;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.RegisterInfo;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.DeviceActionView;
import net.alnetro.lexy.mvp.presenter.RegisterPresenter;
import net.alnetro.lexy.store.SmsCodeTimer;
import net.alnetro.lexy.view.dialog.LogoutDialogHelper;
import net.alnetro.linkus.helper.InputValidator;

import rx.functions.Action1;
import rx.functions.Func1;

public class RegisterActivity extends BaseActivity implements DeviceActionView {
	/**
	 * Built once in onCreate and reused for every attempt; each validation pass overwrites its
	 * fields, so values from a failed attempt stay until rewritten.
	 */
	private RegisterInfo registerInfo;
	private Button getCodeButton, registerButton;
	private EditText codeEdit, mobileEdit, passwordEdit, rePasswordEdit;
	private SmsCodeTimer countDownTimer;
	private CheckBox showPassBox;
	private TextView cannotReceiveCodeView;

	@Override
	public BasePresenter createPresenter() {
		return initPresenter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initToolbar();
		initViews();
		registerInfo = new RegisterInfo();
	}

	public RegisterPresenter initPresenter() {
		return new RegisterPresenter();
	}

	@Override
	protected BaseView getView() {
		return this;
	}

	private void initViews() {
		mobileEdit = (EditText) findViewById(R.id.mobilephone);
		passwordEdit = (EditText) findViewById(R.id.password);
		rePasswordEdit = (EditText) findViewById(R.id.repassword);
		registerButton = (Button) findViewById(R.id.register_btn);
		getCodeButton = (Button) findViewById(R.id.get_vicode_btn);
		codeEdit = (EditText) findViewById(R.id.verification_code);
		cannotReceiveCodeView = (TextView) findViewById(R.id.can_not_rec_vicode);
		// throttleFirst lets the first click through and drops any others in the following second.
		// The filter runs before the subscriber, so checkRegisterInput has already filled
		// registerInfo when register is called. A false result drops the click, and nothing
		// reaches the presenter.
		addSubscription(RxView
				.clicks(registerButton)
				.throttleFirst(1L, TimeUnit.SECONDS)
				.filter(new Func1<Void, Boolean>() {
					@Override
					public Boolean call(Void v) {
						Log.d("RegisterActivity", " filter");
						hideKeyboard(registerButton.getWindowToken());
						return checkRegisterInput();
					}
				}).subscribe(new Action1<Void>() {
					@Override
					public void call(Void v) {
						Log.d("RegisterActivity", " subscribe");
						((RegisterPresenter) presenter).register(registerInfo);
					}
				}));
		// Only the phone number is checked before asking the presenter; the presenter receives it
		// trimmed of surrounding spaces.
		addSubscription(RxView
				.clicks(getCodeButton)
				.throttleFirst(1L, TimeUnit.SECONDS)
				.filter(new Func1<Void, Boolean>() {
					@Override
					public Boolean call(Void v) {
						return checkMobile();
					}
				}).subscribe(new Action1<Void>() {
					@Override
					public void call(Void p) {
						((RegisterPresenter) presenter).checkMobileRegistered(mobileEdit.getText()
								.toString().trim());
					}
				}));

		addSubscription(RxView.clicks(cannotReceiveCodeView)
				.throttleFirst(1L, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
					@Override
					public void call(Void v) {
						LogoutDialogHelper.showSmsCodeFailDialog((Context) RegisterActivity.this);
					}
				}));

		showPassBox = (CheckBox) findViewById(R.id.show_pass);
		// RxBinding emits the box's current state on subscription as well as on each change, so
		// both fields get their transformation once at startup too.
		addSubscription(RxCompoundButton.checkedChanges(showPassBox).subscribe(new Action1<Boolean>() {

			@Override
			public void call(Boolean checked) {
				Log.d("RegisterActivity", " subscribe_showPass");
				if (checked) {
					// 显示密码
					passwordEdit
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
					rePasswordEdit
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
					showPassBox.setText(getString(R.string.hide_pass));
				} else {
					// 隐藏密码
					passwordEdit
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					rePasswordEdit
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
					showPassBox.setText(getString(R.string.show_pass));
				}
				// Swapping the transformation method resets the selection, so the cursor is put
				// back at the end of each field's text.
				Selection.setSelection(passwordEdit.getText(),
						passwordEdit.getText().length());
				Selection.setSelection(rePasswordEdit.getText(), rePasswordEdit
						.getText().length());
			}
		}));
	}

	/**
	 * Shows one toast and returns false on the first failure: empty text first, then a format
	 * rejected by isValidMobile; the text is not trimmed for either test.
	 */
	protected boolean checkMobile() {
		String mobile = mobileEdit.getText().toString();
		if (TextUtils.isEmpty(mobile)) {
			showToastRes(R.string.plz_input_mobile);
			return false;
		}
		if (!InputValidator.isValidMobile(mobile)) {
			showToastRes(R.string.wrong_format_mobile);
			return false;
		}
		return true;
	}

	/**
	 * Checks the number, SMS code, password and repeated password in that order, stopping with
	 * that field's toast at the first failure. Fields are stored in registerInfo as they are read,
	 * so a failure leaves earlier ones filled. Example: valid number and code but an empty
	 * password sets mobile and smscode, shows plz_input_password and returns false.
	 */
	protected boolean checkRegisterInput() {
		if (checkMobile()) {
			try {
				registerInfo.mobile = mobileEdit.getText().toString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			registerInfo.smscode = codeEdit.getText().toString().trim();
			if (TextUtils.isEmpty(registerInfo.smscode)) {
				showToastRes(R.string.plz_input_smscode);
				return false;
			}
			if (!InputValidator.isValidSmsCode(registerInfo.smscode)) {
				showToastRes(R.string.wrong_format_smscode);
				return false;
			}

			String pwd = passwordEdit.getText().toString();
			if (TextUtils.isEmpty(pwd)) {
				showToastRes(R.string.plz_input_password);
				return false;
			}
			if (!InputValidator.isValidPassword(pwd)) {
				showToastRes(R.string.wrong_format_password);
				return false;
			}
			registerInfo.password = pwd;
			String rePwd = rePasswordEdit.getText().toString();
			// re_password gets the password's value only when the two typed strings are equal.
			if (rePwd!=null&&rePwd.equals(pwd)) {
				registerInfo.re_password = registerInfo.password;
			} else {
				showToastRes(R.string.two_passwords_not_match);
				return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void initToolbar() {
		super.initToolbar();
		super.showBackButton();
		super.setTitleRes(R.string.register);
	}

	@Override
	public void showActionDone() {
		// The timer is given the code button along with 60000 and 1000; the button is disabled
		// here, and nothing in this class enables it again.
		countDownTimer = new SmsCodeTimer(60000, 1000, getCodeButton);
		countDownTimer.start();
		getCodeButton.setEnabled(false);
		showToastRes(R.string.plz_input_smscode);
	}

	@Override
	public void showDeviceRemoved() {
		Intent intent = new Intent();
		User user = new User();
		// The password comes from the field as it reads now, not from registerInfo.
		if (registerInfo != null) {
			user.username = registerInfo.mobile;
			user.password = passwordEdit.getText().toString();
		}
		intent.putExtra("user", user);
		// -1 is Activity.RESULT_OK; the caller reads the User from the "user" extra.
		setResult(-1, intent);
		finishActivity();
	}

}
