/*
 * Base class that ties each screen to an MVP presenter and gives all screens one set of title-bar,
 * navigation, dialog and loading helpers. onCreate gets a presenter from createPresenter through
 * getPresenter, gets the view from getView and attaches them. onDestroy detaches the presenter,
 * unsubscribes the tracked Rx subscriptions and dismisses both dialogs before super.onDestroy.
 * Most public methods are alternative names that forward to one AbstractActivity call, so changing
 * a target changes every alias that uses it. Back presses go through goBack, which checks
 * backEnabled, and several BaseView callbacks are remapped onto the loading overlay.
 */
package net.alnetro.lexy.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.service.CoreService;
import net.alnetro.linkus.helper.app.AbstractActivity;
import net.alnetro.linkus.helper.dialog.LoadingDialog;
import net.alnetro.linkus.helper.dialog.MessageDialog;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.TaskEngine;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.onboarding.DeviceQrInfo;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Base of the app's screens: creates the presenter P and attaches the screen as its view before
 * the subclass's onCreate code runs, and releases both with the screen. Title bar, loading
 * overlay and toasts come from AbstractActivity; the other names the screens use hand on to those.
 */
public abstract class BaseActivity<P extends BasePresenter> extends AbstractActivity implements BaseView {

    /**
     * Shared by every screen; in this class it logs only failed device subscriptions.
     */
    private static LinkusLogger logger = LinkusLogger.getLogger(BaseActivity.class.getSimpleName());

    /**
     * Set in onCreate and null before then, or if createPresenter returns null; subclasses cast it
     * to their concrete presenter type.
     */
    protected P presenter;

    /** The title bar and its right-hand button (fun_btn) and text (fun_tv), under their other names. */
    public View titleBar;
    public View rightButton;
    public View confirmButton;
    public TextView rightTextView;

    /** Confirm dialog shown by showMessageDialog; subclasses may put their own dialog here. */
    protected MessageDialog dialog;
    private LoadingDialog loadingDialog;
    /**
     * Created by the first addSubscription, so it stays null for screens that never add one;
     * onDestroy allows for that.
     */
    private CompositeSubscription subscriptions;
    /**
     * Read by goBack; true by default, so back works unless setBackEnabled(false) is called.
     */
    private boolean backEnabled = true;

    public abstract P createPresenter();

    /**
     * May return null; the presenter is attached only when both are non-null.
     */
    protected abstract BaseView getView();

    public P getPresenter() {
        // Each call builds a new instance through createPresenter; onCreate keeps the one it
        // receives in presenter.
        return createPresenter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super runs first, so AbstractActivity's setup is complete before the presenter is
        // created.
        super.onCreate(savedInstanceState);
        presenter = getPresenter();
        BaseView view = getView();
        if (presenter != null && view != null) {
            // Attached before the subclass's own onCreate code runs, so the view is in place for
            // anything that code asks of the presenter.
            presenter.attachView(view);
        }
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            // Detached before super.onDestroy, so the presenter no longer refers to the screen
            // while it is torn down.
            presenter.detachView();
        }
        if (subscriptions != null) {
            // Releases everything added through addSubscription; an RxJava CompositeSubscription
            // that has been unsubscribed also unsubscribes anything added to it afterwards.
            subscriptions.unsubscribe();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        // The loading dialog goes too, so no dialog window is left behind on a finished screen.
        dismissLoading();
        super.onDestroy();
    }

    /**
     * Ties a subscription to this screen; it is released in onDestroy.
     */
    protected void addSubscription(Subscription s) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        subscriptions.add(s);
    }

    ////////////////
    // title bar
    ////////////////

    @Override
    public void findTitleViews() {
        super.findTitleViews();
        // The aliases point at the views AbstractActivity has just found; rightButton and
        // confirmButton are the same view.
        titleBar = navigateLayout;
        rightButton = funButton;
        confirmButton = funButton;
        rightTextView = funText;
    }

    public void initTitleBar() {
        findTitleViews();
    }

    public void initToolbar() {
        findTitleViews();
    }

    public void initTitleBarWithTitle(int titleResId) {
        initTitleBar(titleResId);
    }

    public void initLoadingView() {
        initLoadingLayout();
    }

    /**
     * The discover page shows neither the back nor the function button.
     */
    public void initDiscoverView() {
        hideBackButton();
        hideFunButton();
    }

    public void setTitleRes(int titleResId) {
        setTitleText(titleResId);
    }

    public void setToolbarTitle(int titleResId) {
        setTitleText(titleResId);
    }

    public void setTitleString(String title) {
        setTitleText(title);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setTitleBarColor(int color) {
        setNavigateBackground(color);
    }

    public void showBackButton() {
        if (backButton != null) {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    public void setBackVisible(boolean visible) {
        if (visible) {
            showBackButton();
        } else {
            hideBackButton();
        }
    }

    public void enableTitleBack() {
        showBackButton();
    }

    /**
     * false hides the back button and makes both it and the back key do nothing.
     */
    public void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
        // The flag is kept even when there is no back button, so the back key is still blocked;
        // only the visibility change needs the view.
        if (backButton != null) {
            setBackVisible(enabled);
        }
    }

    public void setFunButtonText(int strId) {
        setFunText(strId);
    }

    public void setRightText(int strId) {
        setFunText(strId);
    }

    public void setRightTextRes(int strId) {
        setFunText(strId);
    }

    public void setFunButtonIcon(int resId) {
        setFunImage(resId);
    }

    public void setRightIcon(int resId) {
        setFunImage(resId);
    }

    public void showRightButton() {
        if (funButton != null) {
            funButton.setVisibility(View.VISIBLE);
        }
    }

    ////////////////
    // back
    ////////////////

    /**
     * Back button and back key come here.
     */
    @Override
    protected void goBack() {
        // When disabled the press is dropped, and neither handleBackPress nor AbstractActivity's
        // goBack runs.
        if (backEnabled) {
            handleBackPress();
        }
    }

    /**
     * handleBackPress and handleBack form a chain that subclasses can override at either level;
     * without an override, both end in AbstractActivity's goBack.
     */
    protected void handleBackPress() {
        handleBack();
    }

    protected void handleBack() {
        super.goBack();
    }

    public void closePage() {
        finishWithAnim();
    }

    public void closeActivity() {
        finishWithAnim();
    }

    public void close() {
        finishWithAnim();
    }

    public void finishActivity() {
        finishWithAnim();
    }

    ////////////////
    // navigation
    ////////////////

    public void openActivity(Intent intent) {
        startActivityWithAnim(intent);
    }

    public void launchActivity(Intent intent) {
        openActivity(intent);
    }

    public void launchActivity(Class<? extends Activity> activity) {
        openActivity(activity);
    }

    public void launch(Intent intent) {
        openActivity(intent);
    }

    public void startPage(Intent intent) {
        openActivity(intent);
    }

    public void openActivityForResult(Intent intent, int requestCode) {
        startActivityForResultWithAnim(intent, requestCode);
    }

    public void launchForResult(Intent intent, int requestCode) {
        openActivityForResult(intent, requestCode);
    }

    public void launchActivityForResult(Intent intent, int requestCode) {
        openActivityForResult(intent, requestCode);
    }

    public void startForResult(Intent intent, int requestCode) {
        openActivityForResult(intent, requestCode);
    }

    public void goHome() {
        Intent intent = new Intent(this, HomeTabActivity.class);
        // CLEAR_TOP closes the screens above HomeTabActivity when it is already in the task,
        // instead of stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openActivity(intent);
    }

    public void goLogin() {
        openActivity(LoginActivity.class);
    }

    public void goNotifications() {
        openActivity(NotifiActivity.class);
    }

    /**
     * Opens the device page; it returns to the screen named by "activity_from" when the device is
     * removed.
     */
    public void openDeviceDetail(RosterItemDB item, Class<?> from) {
        Intent intent = new Intent(this, DeviceDataActivity.class);
        intent.putExtra("device_lid", item.LID);
        // The class is passed as its fully qualified name; for example, HomeTabActivity.class
        // becomes "net.alnetro.lexy.activity.HomeTabActivity".
        intent.putExtra("activity_from", from.getName());
        openActivity(intent);
    }

    public void openDevice(RosterItemDB item, Class<?> from) {
        openDeviceDetail(item, from);
    }

    /**
     * The scanned or typed code comes back under the "result" extra: a serial (14) on
     * ScanBarCodeActivity, a QR code (12, 13) on ZXingCaptureActivity, which also reads a picture.
     */
    public void scanBarCode(int requestCode) {
        // Only 14 selects the barcode scanner; every other code, including 12 and 13, opens the QR
        // capture screen.
        Class<?> scanner = requestCode == 14 ? ScanBarCodeActivity.class : ZXingCaptureActivity.class;
        openActivityForResult(new Intent(this, scanner), requestCode);
    }

    /**
     * 13: a device's QR code was scanned to add the device.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results pass through untouched, so subclasses handle
        // their own codes alongside this one.
        if (requestCode == 13 && resultCode == RESULT_OK) {
            DeviceQrInfo qrInfo = ManagerFactory.getDeviceManager().decodeDeviceInfo(data.getStringExtra("result"));
            // A null result is treated as an unreadable code and shown as a format error; nothing
            // is subscribed.
            if (qrInfo == null) {
                showToastRes(R.string.wrong_qrcode_format);
            } else {
                subscribeDevice2(qrInfo, true);
            }
        }
    }

    public void startCoreService() {
        startService(new Intent(this, CoreService.class));
    }

    /**
     * Subscribes to a newly added device off the main thread, so it may be called after finish().
     * When not logged in, CoreService subscribes it after the next login.
     */
    public void subscribeDevice2(final DeviceQrInfo qrInfo, final boolean owner) {
        if (!ManagerFactory.getConnectionManager().isLogin()) {
            // A single slot, so a second code scanned while offline replaces the first.
            CoreService.pendingDeviceQrInfo = qrInfo;
            return;
        }
        TaskEngine.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // CoreService opens the fill page when this LID shows up in the roster.
                    CoreService.pendingLid = qrInfo.LID;
                    ManagerFactory.getDeviceManager().subscribeDevice(qrInfo, owner);
                } catch (LinkusException e) {
                    // Failures are only logged, and the user gets no message from this path.
                    logger.e(e);
                }
            }
        });
    }

    /**
     * The user's own logout: no automatic re-login, then the login screen in a new task.
     */
    public void logoutAndGoLogin() {
        CoreService.stopLoginRecovery();
        LinkusApplication.getInstance().logout(null);
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the whole back stack, so back from the login screen
        // leaves the app instead of returning to a logged-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        openActivity(intent);
        finish();
    }

    /** Connection and session hooks. */
    protected void onReconnected() {
    }

    protected void onDisconnected() {
    }

    protected void onSessionCleared() {
    }

    public void refreshDeviceState() {
    }

    public void requestInputFocus(EditText editText) {
        editText.requestFocus();
        showKeyboardDelayed(editText);
    }

    ////////////////
    // toasts and dialogs
    ////////////////

    @Override
    public void showToastRes(int resId) {
        showToast(resId);
    }

    @Override
    public void showError(String message) {
        showShortToast(message);
    }

    public void showToastMessage(String message) {
        showShortToast(message);
    }

    public void showMessage(String message) {
        showShortToast(message);
    }

    /**
     * A plain tip; it never leads to onDialogConfirm.
     */
    public void showTip(int resId) {
        showMessage(getString(resId));
    }

    @Override
    public void onError(LinkusException e) {
        showError(e);
    }

    public void showException(LinkusException e) {
        onError(e);
    }

    /**
     * Confirm leads to onDialogConfirm.
     */
    public void showMessageDialog(String title, String message) {
        // Only one confirm dialog is kept: an earlier one is dismissed and replaced, so onDestroy
        // has only the latest one to close.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new MessageDialog(this, title, message, getString(R.string.confirm), true, true);
        dialog.setOnSuccessListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Dismissed before the hook runs, so the dialog is already gone when
                // onDialogConfirm is called.
                d.dismiss();
                onDialogConfirm();
            }
        });
        dialog.show();
    }

    public void showConfirmDialog(int msgResId) {
        showMessageDialog(getString(R.string.tips), getString(msgResId));
    }

    public void showTip(String message) {
        showMessageDialog(getString(R.string.tips), message);
    }

    protected void onDialogConfirm() {
    }

    public void showLoading(int msgResId, DialogInterface.OnCancelListener cancelListener) {
        // Any loading dialog already on screen is closed first, so at most one shows and the field
        // holds that one.
        dismissLoading();
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(msgResId);
        loadingDialog.setOnCancelListener(cancelListener);
        loadingDialog.show();
    }

    public void dismissLoading() {
        // The isShowing check makes repeated calls, including the one from onDestroy, do nothing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    ////////////////
    // loading overlay (ids loading, dialogMainIcon, loadingText)
    ////////////////

    /**
     * Shows the overlay with the spinner and the text; no toast is made.
     */
    @Override
    public void showToast(String message) {
        showLoading(message);
    }

    @Override
    public void showEmptyTip() {
        showToast("");
    }

    /**
     * The overlay in its error state: the text without the spinner, tappable to retry.
     */
    @Override
    public void showLoading() {
        showDefaultLoadingError();
    }

    /**
     * Hides the overlay without going through a subclass's hideLoading, which some screens use as
     * their success callback.
     */
    @Override
    public void showEmpty() {
        super.hideLoading();
    }

    public void showLoadingView() {
        showEmptyTip();
    }

    public void showProgressDialog() {
        showEmptyTip();
    }

    public void showContentView() {
        showEmpty();
    }

    @Override
    public void onLoadingClick() {
        hideProgress();
    }

    /**
     * Called when the user taps the overlay in its error state.
     */
    public void hideProgress() {
    }
}
