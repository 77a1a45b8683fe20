/*
 * Checks the input for a password change and submits it to the user API. validateAndChangePassword
 * runs its checks in a fixed order: logged-in user, old password, new password, then confirmation.
 * Each failure calls its own view method and stops. When all checks pass, it calls
 * submitPasswordChange, which encodes both passwords into a separate ModifyPasswordInfo and sends
 * it with modifyPassword, reporting the result through the view.
 */
package net.alnetro.lexy.mvp.presenter;

import android.text.TextUtils;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.lexy.bean.ModifyPasswordInfo;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.view.ListActionView;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.linkus.helper.InputChecker;
import net.alnetro.linkus.helper.codec.PasswordEncoder;
import net.alnetro.linkus.sdk.LinkusException;

import rx.Observable;
import rx.Subscriber;

/**
 * 修改密码界面
 */
public class PasswordPresenter extends BasePresenter<ListActionView> {


    /**
     * 提交修改密码
     */
    public void submitPasswordChange(final ModifyPasswordInfo passwordInfo) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // A new object is built so that the caller's passwordInfo keeps its plain-text
                    // values; only the copy holds the encoded passwords.
                    ModifyPasswordInfo p2 = new ModifyPasswordInfo();
                    try {
                        p2.jid = passwordInfo.jid;
                        p2.old_password = PasswordEncoder
                                .encode(passwordInfo.old_password);
                        p2.new_password = PasswordEncoder
                                .encode(passwordInfo.new_password);
                        // The confirmation is set to the encoded new password, since
                        // validateAndChangePassword has already checked that the two match.
                        p2.re_password = p2.new_password;
                    } catch (Exception e) {
                        // An encoding failure is reported as code -1000.
                        subscriber.onError(new LinkusException(-1000));
                    }
                    // A LinkusException thrown by the API reaches the outer catch and is passed to
                    // onError.
                    ApiFactory.getUserApi().modifyPassword(p2);

                    // Null is emitted as the Void value to mark success.
                    subscriber.onNext(null);
                } catch (LinkusException e) {
                    subscriber.onError(e);
                }

            }
        }).compose(RxSchedulers.<Void>ioToMainTransformer()).subscribe(new LinkusSubscriber<Void>() {
            @Override
            public void onStart() {
                super.onStart();
                // The empty tip is shown when the request starts; on success the view gets
                // showEmpty and hideLoading, and on error it gets showEmpty and onError.
                view.showEmptyTip();
            }

            @Override
            public void onValue(Void aVoid) {
                view.showEmpty();
                view.hideLoading();
            }

            @Override
            public void onLinkusError(LinkusException e) {
                view.showEmpty();
                view.onError(e);
            }
        }));
    }

    /**
     * 验证并修改密码
     */
    public void validateAndChangePassword(final ModifyPasswordInfo passwordInfo, final String oldPassword, final String newPassword, final String chkPassword) {

        // The view methods are called directly inside call(), under mainThreadTransformer rather
        // than the io transformer used for the request.
        addSubscription(Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    // With no current user, the method returns without calling the view.
                    User user = LinkusApplication.getCurrentUser();
                    if (user == null) {
                        return;
                    }
                    // The caller's passwordInfo is filled in place with the jid and the plain-text
                    // passwords before it is handed to submitPasswordChange.
                    passwordInfo.jid = user.JID;
                    passwordInfo.old_password = oldPassword;
                    // An empty old password calls onCancel.
                    if (TextUtils.isEmpty(passwordInfo.old_password)) {
                        view.onCancel();
                        return;
                    }
                    // A malformed old password calls onRetry, and one that differs from the stored
                    // user.password calls showSelectionMode.
                    if (InputChecker.isValidPassword(passwordInfo.old_password)) {
                        if (!passwordInfo.old_password.equals(user.password)) {
                            view.showSelectionMode();
                            return;
                        }
                    } else {
                        view.onRetry();
                        return;
                    }
                    passwordInfo.new_password = newPassword;
                    // An empty new password calls onCancel, the same as an empty old one.
                    if (TextUtils.isEmpty(passwordInfo.new_password)) {
                        view.onCancel();
                        return;
                    }
                    if (InputChecker.isValidPassword(passwordInfo.new_password)) {
                        // A new password equal to the old one calls clearSelection; for example,
                        // old "abc123" with new "abc123".
                        if (passwordInfo.old_password.equals(passwordInfo.new_password)) {
                            view.clearSelection();//密码一样, 清除选中
                            return;
                        }
                    } else {
                        view.onRetry();
                        return;
                    }
                    passwordInfo.re_password = chkPassword;
                    // A null confirmation, or one that differs from the new password, calls
                    // selectAll; an empty confirmation also ends here because it cannot equal a
                    // non-empty new password.
                    if ((passwordInfo.re_password == null)
                            || (!passwordInfo.re_password.equals(passwordInfo
                            .new_password))) {
                        view.selectAll();
                        return;
                    }
                    // Only reached after every check passes; the request runs in its own
                    // subscription.
                    submitPasswordChange(passwordInfo);
                }
            }
        }).compose(RxSchedulers.<Boolean>mainThreadTransformer()).subscribe());
    }

}
