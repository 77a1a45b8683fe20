/*
 * Runs the login screen: it prefills the stored current user, checks the account and password
 * format, and asks LoginPresenter to log in, showing a mask and loading view while the presenter
 * works. Typing an account looks up a known user to show their avatar on the logo. Register and
 * reset-password screens are started for a result, and a user they return is filled in and logged
 * in straight away. On success the user becomes the application's current user and the home screen
 * opens.
 */
package net.alnetro.lexy.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;

import java.util.List;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.UserView;
import net.alnetro.lexy.mvp.presenter.LoginPresenter;
import net.alnetro.lexy.view.avatar.AvatarLoader;
import net.alnetro.linkus.helper.FormatUtils;
import net.alnetro.linkus.helper.view.ClearEditText;
import net.alnetro.linkus.sdk.LinkusException;

import rx.functions.Action1;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements UserView {

    /**
     * the login button
     */
    private Button loginButton;
    /**
     * Opens the reset-password screen under request code 11.
     */
    private Button findPassButton;
    /**
     * the register button
     */
    private Button registerButton;
    /**
     * the username
     */
    private ClearEditText usernameInput;
    /**
     * the password
     */
    private ClearEditText passwordInput;
    /**
     * Shows the avatar of the user matching the typed account, and counts clicks toward the
     * environment switch.
     */
    private ImageView logoView;
    /**
     * Shown together with loadingView by showEmptyTip and hidden by showEmpty.
     */
    private View maskView;
    private View loadingView;

    @Override
    public BasePresenter createPresenter() {
        return initPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        LinkusException ex = (LinkusException) getIntent().getSerializableExtra("LinkusException");
        // Shows any LinkusException passed in the starting intent under the key "LinkusException".
        super.showException(ex);

        initViews();
        super.setBackEnabled(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each field is saved only when not empty, so an empty field adds no key.
        if (!TextUtils.isEmpty(usernameInput.getText())) {
            outState.putCharSequence("username", usernameInput.getText());
        }
        if (!TextUtils.isEmpty(passwordInput.getText())) {
            outState.putCharSequence("password", passwordInput.getText());
        }
    }

    @Override
    protected BaseView getView() {
        return this;
    }

    public LoginPresenter initPresenter() {
        return new LoginPresenter();
    }

    private void initViews() {
        logoView = (ImageView) findViewById(R.id.login_icon);
        loginButton = (Button) findViewById(R.id.login_btn);
        findPassButton = (Button) findViewById(R.id.find_pass_btn);
        registerButton = (Button) findViewById(R.id.register_btn);
        usernameInput = (ClearEditText) findViewById(R.id.username);
        passwordInput = (ClearEditText) findViewById(R.id.password);
        maskView = findViewById(R.id.mask);
        loadingView = findViewById(R.id.loading);

        /* logo默认logo的处理 */
        addSubscription(RxTextView.textChanges(usernameInput).subscribe(new Action1<CharSequence>() {

            @Override
            public void call(CharSequence charSequence) {
                updateLoginIcon(charSequence);
            }

            public void updateLoginIcon(CharSequence charSequence) {
                // Both a missing user and a null conversion fall back to the default portrait.
                User user = ((LoginPresenter) presenter).findUser(charSequence.toString());
                RosterItemDB rosterItemDB = null;
                if (user != null) {
                    rosterItemDB = user.toRosterItemDB();
                }
                if (rosterItemDB != null) {
                    AvatarLoader.getInstance().loadAvatar(rosterItemDB, logoView);
                } else {
                    logoView.setImageResource(R.drawable.ic_portrait);
                }
            }
        }));

        // The stored current user, if any, prefills the form before the click listeners are
        // attached.
        User user = ((LoginPresenter) presenter).getCurrentUser();
        if (user != null) {
            fillCredentials(user.username, user.password);
        }

        loginButton.setOnClickListener(clickListener);
        findPassButton.setOnClickListener(clickListener);
        registerButton.setOnClickListener(clickListener);
        super.requestInputFocus(usernameInput);

        // 连续点击logo 10次，进入环境切换界面
        addSubscription(RxView.clicks(logoView).buffer(10).subscribe(new Action1<List<Void>>() {

            @Override
            public void call(List<Void> t) {
                onLogoClicked(t);
            }

            public void onLogoClicked(List<Void> t) {
                Intent envIntent = new Intent(LoginActivity.this, SwitchEnvironmentActivity.class);
                launch(envIntent);
            }
        }));
        // Clearing the account also empties the password so it is never left beside another
        // account.
        usernameInput.setmOnClearIconClickListener(new ClearEditText.OnClearListener() {
            @Override
            public void onClear(View v) {
                passwordInput.setText("");
            }
        });

    }

    /**
     * Does nothing when the username is empty; otherwise sets both fields with the cursor at the
     * end, skipping the password cursor when the password is empty.
     */
    protected void fillCredentials(String username, String password) {
        if (!TextUtils.isEmpty(username)) {
            usernameInput.setText(username);
            usernameInput.setSelection(username.length());
            passwordInput.setText(password);
            if (!TextUtils.isEmpty(password)) {
                passwordInput.setSelection(password.length());
            }
        }
    }

    /**
     * Checks in order: account present, trimmed account is a mobile number or email by
     * FormatUtils, password present; the first failure shows its toast and returns false.
     */
    private boolean validateInput() {
        String username = usernameInput.getText().toString();
        if (TextUtils.isEmpty(username)) {
            showToastRes(R.string.plz_input_account);
            return false;
        }
        username = username.trim();
        if (!FormatUtils.isMobile(username) && !FormatUtils.isEmail(username)) {
            showToastRes(R.string.wrong_format_account);
            return false;
        }
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showToastRes(R.string.plz_input_password);
            return false;
        }
        return true;
    }

    /**
     * the click listener
     */
    private android.view.View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.find_pass_btn:
                    openResetPassword();
                    break;

                case R.id.login_btn:
                    // The keyboard is hidden before validation so any error toast is not covered.
                    hideKeyboard(v.getWindowToken());
                    if (validateInput()) {
                        ((LoginPresenter) presenter).login2(usernameInput.getText().toString(), passwordInput.getText().toString());
                    }
                    break;
                case R.id.register_btn:
                    openRegister();
                    break;

                default:
                    break;

            }
        }
    };

    /**
     * Request code 10 is matched in onActivityResult.
     */
    protected void openRegister() {
        launchForResult(new Intent(this, RegisterActivity.class), 10);
    }

    protected void openResetPassword() {
        launchForResult(new Intent(this, ResetPwdActivity.class), 11);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful register (10) or reset (11) result is handled, and only if it carries
        // a "user" extra.
        if (resultCode == RESULT_OK && (10 == requestCode || 11 == requestCode)) {
            // 注册或重置密码返回
            User user = (User) data.getSerializableExtra("user");
            if (user != null) {
                fillCredentials(user.username, user.password);
                ((LoginPresenter) presenter).login2(user.username, user.password);
            }
        }
    }

    /**
     * Used as the busy indicator during login: the mask covers the form and the loading view
     * shows.
     */
    @Override
    public void showEmptyTip() {
        maskView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEmpty() {
        maskView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Losing the session on this screen exits the whole app.
     */
    @Override
    protected void onSessionCleared() {
        LinkusApplication.getInstance().exitApp();
    }

    /**
     * The current user is stored before goHome, and finishing removes the login screen once home
     * opens.
     */
    @Override
    public void showUser(User user) {
        LinkusApplication.setCurrentUser(user);
        goHome();
        finish();
    }

}
