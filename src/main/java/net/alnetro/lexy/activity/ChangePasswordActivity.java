/*
 * Screen that collects the old, new and repeated password and passes them to PasswordPresenter in
 * one call; it does no checking of its own. The presenter answers through ListActionView callbacks
 * whose names do not match their use here: hideLoading means success, and five others each stand
 * for one failed check, shown as a toast. On success the new password is copied into the stored
 * user before the screen closes, so every failure keeps the screen open for another try.
 */
package net.alnetro.lexy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.ModifyPasswordInfo;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.presenter.PasswordPresenter;
import net.alnetro.lexy.mvp.view.ListActionView;
import net.alnetro.lexy.store.AppDataManager;

/**
 * Changing the password: old password, new password and its confirmation. PasswordPresenter checks them and
 * reports each failed check through its own callback.
 */
public class ChangePasswordActivity extends BaseActivity implements ListActionView {
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText rePasswordEdit;

    @Override
    public BasePresenter createPresenter() {
        // Built with no view argument; BaseActivity.onCreate attaches the screen to it.
        return new PasswordPresenter();
    }

    @Override
    protected BaseView getView() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initTitleBar();
        setTitleRes(R.string.change_password);

        oldPasswordEdit = (EditText) findViewById(R.id.old_password);
        newPasswordEdit = (EditText) findViewById(R.id.password);
        rePasswordEdit = (EditText) findViewById(R.id.repassword);
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field text is passed exactly as typed, with no trimming; every check happens
                // in the presenter.
                hideKeyboard(v.getWindowToken());
                ((PasswordPresenter) presenter).validateAndChangePassword(new ModifyPasswordInfo(),
                        oldPasswordEdit.getText().toString(), newPasswordEdit.getText().toString(),
                        rePasswordEdit.getText().toString());
            }
        });
    }

    /**
     * The presenter calls this once the server has taken the new password. The stored user gets
     * it too, since the automatic login and the next change check use it.
     */
    @Override
    public void hideLoading() {
        // The overlay is closed first, then the stored user is updated, then the screen closes.
        super.hideLoading();
        User user = LinkusApplication.getCurrentUser();
        if (user != null) {
            // Taken from the field again at success time rather than from the request that was
            // sent.
            user.password = newPasswordEdit.getText().toString();
            AppDataManager.getInstance().saveLoggedUser(user);
        }
        showToastRes(R.string.reset_password_succ);
        closePage();
    }

    /** A field is empty. */
    @Override
    public void onCancel() {
        showToastRes(R.string.plz_input_password);
    }

    /** A password has the wrong format. */
    @Override
    public void onRetry() {
        showToastRes(R.string.wrong_format_password);
    }

    /** The old password is wrong. */
    @Override
    public void showSelectionMode() {
        showToastRes(R.string.wrong_old_password);
    }

    /** The new password equals the old one. */
    @Override
    public void clearSelection() {
        showToastRes(R.string.same_password);
    }

    /** The confirmation differs from the new password. */
    @Override
    public void selectAll() {
        showToastRes(R.string.two_passwords_not_match);
    }
}
