/*
 * Resets a forgotten password for an account given as a phone number or user id. The code button
 * runs checkAccount, which rebuilds registerInfo, and then asks the presenter to check that
 * account. The reset button validates the account, SMS code and both password fields into
 * registerInfo before the presenter resets the password. The presenter answers through the
 * RefreshView callbacks: showRefreshing starts the SMS countdown, and showRefreshDone returns the
 * account and new password to the caller and closes the screen.
 */
package net.alnetro.lexy.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
import net.alnetro.lexy.mvp.view.RefreshView;
import net.alnetro.lexy.mvp.presenter.ResetPasswordPresenter;
import net.alnetro.lexy.store.SmsCodeTimer;
import net.alnetro.lexy.view.dialog.LogoutDialogHelper;
import net.alnetro.linkus.helper.InputValidator;
import net.alnetro.linkus.sdk.LinkusLogger;

import rx.functions.Action1;
import rx.functions.Func1;

public class ResetPwdActivity extends BaseActivity implements RefreshView {

	private static LinkusLogger logger = LinkusLogger
			.getLogger(ResetPwdActivity.class.getSimpleName());
	/**
	 * Null until the first checkAccount call, which replaces it with a new instance every time.
	 */
	private RegisterInfo registerInfo;
	private Button getCodeButton, resetButton;
	private EditText accountEdit, codeEdit, passwordEdit, rePasswordEdit;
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
		setContentView(R.layout.activaty_reset_psd);
		initToolbar();
		initViews();
	}

	public ResetPasswordPresenter initPresenter() {
		return new ResetPasswordPresenter();
	}

	@Override
	protected BaseView getView() {
		return this;
	}

	@Override
	public void initToolbar() {
		super.initToolbar();
		super.showBackButton();
		super.setTitleRes(R.string.password_forget_text);
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		accountEdit = (EditText) findViewById(R.id.mobilephone);
		passwordEdit = (EditText) findViewById(R.id.password);
		rePasswordEdit = (EditText) findViewById(R.id.repassword);
		resetButton = (Button) findViewById(R.id.reset_btn);
		getCodeButton = (Button) findViewById(R.id.get_vicode_btn);
		codeEdit = (EditText) findViewById(R.id.verification_code);
		cannotReceiveCodeView = (TextView) findViewById(R.id.can_not_rec_vicode);
		// throttleFirst passes the first click and drops others within one second. The filter
		// hides the keyboard and validates, and only a true result reaches resetPassword with the
		// freshly filled registerInfo.
		addSubscription(RxView
				.clicks(resetButton)
				.throttleFirst(1L, TimeUnit.SECONDS)
				.filter(new Func1<Void, Boolean>() {
					@Override
					public Boolean call(Void p) {
						hideKeyboard(resetButton.getWindowToken());
						return checkResetInput();
					}
				}).subscribe(new Action1<Void>() {

					@Override
					public void call(Void v) {
						((ResetPasswordPresenter) presenter).resetPassword(registerInfo);
					}
				}));
		// checkAccount in the filter has just rebuilt registerInfo, so only one of mobile or uid
		// has been set from the typed account when the presenter is called.
		addSubscription(RxView
				.clicks(getCodeButton)
				.throttleFirst(1L, TimeUnit.SECONDS)
				.filter(new Func1<Void, Boolean>() {
					@Override
					public Boolean call(Void p) {
						return checkAccount();
					}
				})
				.subscribe(new Action1<Void>() {
					@Override
					public void call(Void v) {
						((ResetPasswordPresenter) presenter).checkAccount(registerInfo.mobile, registerInfo.uid);
					}
				}));

		addSubscription(RxView.clicks(cannotReceiveCodeView)
				.throttleFirst(1L, TimeUnit.SECONDS).subscribe(new Action1<Void>() {
					@Override
					public void call(Void v) {
						LogoutDialogHelper.showSmsCodeFailDialog((Context) ResetPwdActivity.this);
					}
				}));

		showPassBox = (CheckBox) findViewById(R.id.show_pass);
		// RxBinding emits the current checked state on subscription, so both password fields are
		// set once at startup as well as on each toggle.
		addSubscription(RxCompoundButton.checkedChanges(showPassBox).subscribe(new Action1<Boolean>() {
			@Override
			public void call(Boolean checked) {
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
				// 获取Editable
				// 文本，光标移动到末尾
				Selection.setSelection(passwordEdit.getText(),
						passwordEdit.getText().length());
				Selection.setSelection(rePasswordEdit.getText(), rePasswordEdit
						.getText().length());
			}
		}));

	}

	@Override
	public void showRefreshing() {
		// The timer gets the code button with 60000 and 1000; the button is disabled after the
		// toast, and nothing in this class enables it again.
		countDownTimer = new SmsCodeTimer(60000, 1000, getCodeButton);
		countDownTimer.start();
		showToastRes(R.string.plz_input_smscode);
		getCodeButton.setEnabled(false);
	}

	@Override
	public void showRefreshDone() {
		Intent intent = new Intent();
		User user = new User();
		// registerInfo is still null if no account was ever validated, and then the User goes back
		// empty. username falls back to uid when no mobile was stored, matching how checkAccount
		// files the account.
		if (registerInfo != null) {
			if (!TextUtils.isEmpty(registerInfo.mobile)) {
				user.username = registerInfo.mobile;
			}else {
				user.username = registerInfo.uid;
			}
			user.password = registerInfo.password;
		}
		intent.putExtra("user", user);
		// -1 is Activity.RESULT_OK; the caller reads the User from the "user" extra.
		setResult(-1, intent);
		finishActivity();
	}

	/**
	 * Replaces registerInfo on every call, so fields from earlier attempts never carry over. The
	 * trimmed account is tried as a mobile number first and as a uid only if that fails, so text
	 * both validators accept is stored as mobile. Empty text, or text matching neither, shows a
	 * toast and returns false.
	 */
	protected boolean checkAccount() {
		registerInfo = new RegisterInfo();
		String account = accountEdit.getText().toString().trim();
		if (TextUtils.isEmpty(account)) {
			showToastRes(R.string.plz_input_account);
			return false;
		}
		if (InputValidator.isValidMobile(account)) {
			registerInfo.mobile = account;
		} else if (InputValidator.isValidUid(account)) {
			registerInfo.uid = account;
		} else {
			showToastRes(R.string.wrong_format_account);
			return false;
		}
		return true;
	}

	@Override
	public void hideProgress() {
	}

	/**
	 * Runs checkAccount first, then checks the SMS code and the passwords in order, stopping with
	 * one toast at the first failure. Example: a valid account with an empty code field stores
	 * smscode as "", shows plz_input_smscode and returns false. The password is stored before its
	 * own checks, while re_password is copied only when the repeat matches.
	 */
	protected boolean checkResetInput() {
		if (checkAccount()) {
			registerInfo.smscode = codeEdit.getText().toString().trim();
			if (TextUtils.isEmpty(registerInfo.smscode)) {
				showToastRes(R.string.plz_input_smscode);
				return false;
			}
			if (!InputValidator.isValidSmsCode(registerInfo.smscode)) {
				showToastRes(R.string.wrong_format_smscode);
				return false;
			}

			registerInfo.password = passwordEdit.getText().toString();
			if (TextUtils.isEmpty(registerInfo.password)) {
				showToastRes(R.string.plz_input_password);
				return false;
			}
			if (!InputValidator.isValidPassword(registerInfo.password)) {
				showToastRes(R.string.wrong_format_password);
				return false;
			}
			String rePwd = rePasswordEdit.getText().toString();
			if (rePwd!=null&&rePwd.equals(registerInfo.password)) {
				registerInfo.re_password = registerInfo.password;
			} else {
				showToastRes(R.string.two_passwords_not_match);
				return false;
			}
			return true;
		}
		return false;
	}
}
