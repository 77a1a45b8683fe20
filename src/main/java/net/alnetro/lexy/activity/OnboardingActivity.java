/*
 * Collects the home Wi-Fi password and hands it to an OnboardingPresenter in broadcast mode, then
 * shows three timed progress rows while waiting for the device. onCreate asks the presenter to
 * load Wi-Fi info for the device SSID passed in the intent, and leaves the screen if the router
 * SSID or BSSID is still null. The activate button saves the password, starts the presenter and
 * schedules three ProgressTask timers on TaskEngine. The presenter answers through the
 * OnboardingView callbacks: showDeviceAdded on success, or showOnboardingFailed, which reveals a
 * button that hands the router details to OnboardingDirectActivity. The timers are cancelled on
 * success, on failure and in onDestroy.
 */
package net.alnetro.lexy.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.TimerTask;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.OnboardingResult;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.OnboardingView;
import net.alnetro.lexy.mvp.presenter.OnboardingPresenter;
import net.alnetro.lexy.view.dialog.LogoutDialogHelper;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.TaskEngine;
import net.alnetro.linkus.sdk.onboarding.DeviceQrInfo;

public class OnboardingActivity extends BaseActivity implements View.OnClickListener, OnboardingView {
    private static LinkusLogger logger = LinkusLogger.getLogger("OnboardingActivity");
    private CheckBox showPassCheck;

    private Button activateButton;
    private Button directConfigButton;
    private TextView apSsidText;
    private EditText apPasswordEdit;
    private TextView activateFailedText;
    private View activateTipsButton;
    private View progressLayout;
    private TextView sendInfoText;
    private TextView waitingDeviceText;
    private TextView searchDeviceText;

    /**
     * Kept so cancelTimers can stop them; they stay null until the first activation, and each
     * activation replaces them with new tasks.
     */
    private ProgressTask sendInfoTask;
    private ProgressTask waitingDeviceTask;
    private ProgressTask searchTask;

    private TextView sendInfoLoading;
    private TextView waitingDeviceLoading;
    private TextView searchDeviceLoading;

    /**
     * Loaded in initViews, so applyStatusIcon and ProgressTask must not run before initViews.
     */
    private Drawable checkIcon = null;
    private Drawable blueDotIcon = null;

    public OnboardingPresenter newPresenter() {
        return new OnboardingPresenter(OnboardingResult.ONBOARDING_BROADCAST);
    }

    @Override
    public BasePresenter createPresenter() {
        return newPresenter();
    }

    @Override
    protected BaseView getView() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        initViews();

        // The extra is set by OnboardingSelectDeviceActivity.openOnboarding from the device the
        // user picked in the list.
        String strSSID = getIntent().getStringExtra("deviceSsid");
        ((OnboardingPresenter) presenter).loadWifiInfo(strSSID);

        //ensure phone is connected to wifi when start onboarding
        if (((OnboardingPresenter) presenter).routerSsid == null || ((OnboardingPresenter) presenter).routerBssid == null) {
            showToastRes(R.string.ensure_mobile_phone_connect_wifi);
            closeActivity();
            // Returning here stops the SSID label and password field from being filled after the
            // activity has been closed.
            return;
        }

        apSsidText.setText(((OnboardingPresenter) presenter).routerSsid);
        // The password is looked up by router SSID, as saved by an earlier activation or
        // direct-config hand-off; the cursor goes to its end.
        String wifiPwd = AppDataManager.getInstance().getHomeWiFiPassword(((OnboardingPresenter) presenter).routerSsid);
        if (!TextUtils.isEmpty(wifiPwd)) {
            apPasswordEdit.setText(wifiPwd);
            apPasswordEdit.setSelection(wifiPwd.length());
        }
    }

    /**
     * A blue dot on the left and a check mark on the right mark a progress row as done.
     */
    public void applyStatusIcon(final TextView textView) {
        textView.setCompoundDrawables(blueDotIcon, null, checkIcon, null);
    }

    @Override
    public void initPresenter() {
        applyStatusIcon(sendInfoText);
        sendInfoLoading.setVisibility(View.GONE);
        searchDeviceLoading.setVisibility(View.VISIBLE);
    }

    private void startProgressTimers() {
        // The whole reset runs on the UI thread because it touches views. The rows finish at fixed
        // times: send-info starts at 500 ms and adds 10 every 500 ms, so it reaches 100 at 500 + 9
        // × 500 = 5000 ms. Waiting starts at 5500 ms with the same pace and ends at 10000 ms.
        // Search starts at 11000 ms and adds 5 every 3000 ms, so it needs 20 ticks and ends at
        // 11000 + 19 × 3000 = 68000 ms.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The button stays disabled until showDeviceAdded or showOnboardingFailed enables
                // it again.
                activateButton.setEnabled(false);

                // Clears text from an earlier run; only the first row's percentage starts visible.
                sendInfoLoading.setText("");
                sendInfoLoading.setVisibility(View.VISIBLE);
                waitingDeviceLoading.setVisibility(View.INVISIBLE);
                waitingDeviceLoading.setText("");
                searchDeviceLoading.setVisibility(View.INVISIBLE);
                searchDeviceLoading.setText("");

                progressLayout.setVisibility(View.VISIBLE);
                sendInfoTask = new ProgressTask(sendInfoText, sendInfoLoading, 10);
                TaskEngine.getInstance().schedule(sendInfoTask, 500, 500);

                waitingDeviceTask = new ProgressTask(waitingDeviceText, waitingDeviceLoading, 10);
                TaskEngine.getInstance().schedule(waitingDeviceTask, 5500, 500);

                searchTask = new ProgressTask(searchDeviceText, searchDeviceLoading, 5);
                TaskEngine.getInstance().schedule(searchTask, 11000, 3000);

                // Removes check marks left by an earlier run so every row starts with only its
                // blue dot.
                clearProgressIcons();
            }
        });
    }

    private void clearProgressIcons() {
        sendInfoText.setCompoundDrawables(blueDotIcon, null, null, null);
        waitingDeviceText.setCompoundDrawables(blueDotIcon, null, null, null);
        searchDeviceText.setCompoundDrawables(blueDotIcon, null, null, null);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops ProgressTask from posting view updates after the activity is gone.
        super.onDestroy();
        cancelTimers();
    }

    @Override
    public void showWaitingReconnect() {}

    @Override
    public void showWrongNetwork(String msg) {}

    @Override
    public void showDeviceAdded(DeviceQrInfo qrInfo) {
        // Re-enables the button, stops the timers and shows the device's LID with a success
        // message before closing the screen and subscribing the device.
        activateButton.setEnabled(true);
        cancelTimers();
        hideLoading();
        showError(qrInfo.LID + getString(R.string.device_activate_succ));
        OnboardingActivity.this.finish();
        subscribeDevice2(qrInfo, true);
    }

    private void cancelTimers() {
        // Each task may still be null if activation never started.
        if (searchTask != null) {
            TaskEngine.getInstance().cancelScheduledTask(searchTask);
        }
        if (waitingDeviceTask != null) {
            TaskEngine.getInstance().cancelScheduledTask(waitingDeviceTask);
        }
        if (sendInfoTask != null) {
            TaskEngine.getInstance().cancelScheduledTask(sendInfoTask);
        }
    }

    @Override
    public void showOnboardingFailed() {
        // The timers stop so no row can reach its check mark after the failure, and the
        // direct-config button becomes the way forward.
        cancelTimers();
        activateButton.setEnabled(true);
        progressLayout.setVisibility(View.GONE);
        activateFailedText.setVisibility(View.VISIBLE);
        directConfigButton.setVisibility(View.VISIBLE);
        activateFailedText.setText(R.string.activate_failed_to_direct_onboarding);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activate_btn:
                hideKeyboard(view.getWindowToken());
                // The SSID label holds the presenter's router SSID; an empty label means
                // activation is skipped.
                if (hasSsid()) {
                    activateFailedText.setVisibility(View.GONE);
                    directConfigButton.setVisibility(View.GONE);
                    activateButton.setEnabled(false);
                    final String wifiPassword = apPasswordEdit.getText().toString();
                    logger.e("----- startOnBoarding-----" + ((OnboardingPresenter) presenter).routerSsid);
                    // The password is saved before onboarding starts, so the next visit to this
                    // screen fills it in even if this attempt fails.
                    AppDataManager.getInstance().saveHomeWiFiPassword(((OnboardingPresenter) presenter).routerSsid, wifiPassword);
                    startActivation(wifiPassword);
                    hideKeyboard(view.getWindowToken());
                }
                break;
            case R.id.activate_tips_btn:
                LogoutDialogHelper.showActivateDialog(this);
                break;
            case R.id.direct_config_btn:
                // The extra keys SSID, BSSID, PSD and IP are the ones
                // OnboardingDirectActivity.onCreate reads. The typed password is passed as it
                // stands, and this screen finishes so Back does not return to it.
                Intent intent = new Intent(this, OnboardingDirectActivity.class);
                intent.putExtra("SSID", ((OnboardingPresenter) presenter).routerSsid);
                intent.putExtra("BSSID", ((OnboardingPresenter) presenter).routerBssid);
                intent.putExtra("PSD", apPasswordEdit.getText().toString());
                intent.putExtra("IP", ((OnboardingPresenter) presenter).phoneIp);
                launchActivity(intent);
                AppDataManager.getInstance().saveHomeWiFiPassword(((OnboardingPresenter) presenter).routerSsid, apPasswordEdit.getText().toString());
                OnboardingActivity.this.finish();
                break;
            default:
                break;
        }
    }

    private void initViews() {
        initTitleBar();
        showBackButton();
        setTitleText(R.string.device_activated);

        activateButton = (Button) findViewById(R.id.activate_btn);
        directConfigButton = (Button) findViewById(R.id.direct_config_btn);
        // Hidden until showOnboardingFailed offers direct configuration.
        directConfigButton.setVisibility(View.GONE);

        apSsidText = (TextView) findViewById(R.id.ap_ssid);
        apPasswordEdit = (EditText) findViewById(R.id.ap_psd);
        activateFailedText = (TextView) findViewById(R.id.activate_failed_text);
        activateTipsButton = findViewById(R.id.activate_tips_btn);
        showPassCheck = (CheckBox) findViewById(R.id.show_pass);

        showPassCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password in plain text and unchecked masks it; the box label
                // switches to match.
                if (isChecked) {
                    apPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showPassCheck.setText(OnboardingActivity.this.getString(R.string.hide_pass));
                } else {
                    apPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showPassCheck.setText(OnboardingActivity.this.getString(R.string.show_pass));
                }
                // Puts the cursor at the end of the password after its display changes.
                Selection.setSelection(apPasswordEdit.getText(), apPasswordEdit.getText().length());
            }
        });
        activateButton.setOnClickListener(this);
        directConfigButton.setOnClickListener(this);
        activateTipsButton.setOnClickListener(this);

        progressLayout = findViewById(R.id.muticast_progress_layout);
        sendInfoText = (TextView) findViewById(R.id.send_info_txt);
        waitingDeviceText = (TextView) findViewById(R.id.waiting_device_txt1);

        searchDeviceText = (TextView) findViewById(R.id.search_device_txt1);
        // setCompoundDrawables draws a drawable at its own bounds, so each icon needs explicit
        // bounds here or it takes no space.
        checkIcon = getResources().getDrawable(R.drawable.ic_check);//要这样才能显示
        checkIcon.setBounds(0, 0, checkIcon.getMinimumWidth(), checkIcon.getMinimumHeight());
        blueDotIcon = getResources().getDrawable(R.drawable.bluedot);
        blueDotIcon.setBounds(0, 0, blueDotIcon.getMinimumWidth(), blueDotIcon.getMinimumHeight());

        sendInfoLoading = (TextView) findViewById(R.id.send_info_loading);
        waitingDeviceLoading = (TextView) findViewById(R.id.waiting_device_loading);
        searchDeviceLoading = (TextView) findViewById(R.id.search_device_loading);
    }

    private boolean hasSsid() {
        // An empty SSID label returns false.
        String ssid = apSsidText.getText().toString();
        if (ssid == null || ssid.length() == 0) {
            return false;
        }
        return true;
    }

    private void startActivation(String wifiPassword) {
        ((OnboardingPresenter) presenter).startOnboarding(wifiPassword);
        startProgressTimers();
    }

    /**
     * Time-based progress for one row: each tick adds step to progress, so a step of 10 needs 10
     * ticks and a step of 5 needs 20. At 100 or more it marks the row done, hides the percentage
     * and cancels itself.
     */
    private class ProgressTask extends TimerTask {
        private int progress;
        private TextView iconView;
        private TextView percentText;
        private int step;

        public ProgressTask(TextView iconView, TextView percentText, int step) {
            this.iconView = iconView;
            this.percentText = percentText;
            this.step = step;
        }

        @Override
        public void run() {
            // The timer fires off the UI thread, so the work is posted there; progress is only
            // read and changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress += step;
                    if (progress >= 100) {
                        iconView.setCompoundDrawables(blueDotIcon, null, checkIcon, null);
                        percentText.setVisibility(View.INVISIBLE);
                        percentText.setText("");
                        TaskEngine.getInstance().cancelScheduledTask(ProgressTask.this);
                    } else {
                        // With no percentage view, the row still counts up and gets its check mark
                        // at 100.
                        if (percentText != null) {
                            percentText.setVisibility(View.VISIBLE);
                            percentText.setText(progress + "%");
                        }
                    }
                }
            });
        }
    }

}
