/*
 * Runs direct onboarding, where the phone first joins the device's own access point, using an
 * OnboardingPresenter in direct mode. The router SSID, password, BSSID and IP come in as intent
 * extras from OnboardingActivity and are passed to the presenter. The first layout asks the user
 * to join the device's network. The next button starts configuration if the presenter reports the
 * phone is on the device's Wi-Fi, and otherwise opens Wi-Fi settings; onResume starts it on return
 * once the presenter reports the device connected. After startDirectConfig, presenter callbacks
 * move the status rows forward and end with success or a retry that goes back to the device list.
 */
package net.alnetro.lexy.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.OnboardingResult;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.OnboardingView;
import net.alnetro.lexy.mvp.presenter.OnboardingPresenter;
import net.alnetro.linkus.helper.FileOpener;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.onboarding.DeviceQrInfo;

public class OnboardingDirectActivity extends BaseActivity implements OnboardingView {
    private static LinkusLogger logger = LinkusLogger.getLogger("OnboardingDirectActivity");
    private Button nextButton;
    private Button retryButton;
    private Button connectOriWifiButton;

    private View linkDeviceLayout;
    private View linkWifiLayout;
    private View connectOriWifiLayout;
    private View retryLayout;

    private TextView connectDeviceApText;
    private TextView connectOriWifiText;
    private TextView activateFailedToOriWifiText;

    private Drawable checkIcon = null;
    private Drawable blueDotIcon = null;
    private Drawable loadingIcon = null;

    private View connectDeviceApLoading;
    private View connectOriWifiLoading;
    private View searchDeviceLoading;

    public OnboardingPresenter newPresenter() {
        return new OnboardingPresenter(OnboardingResult.ONBOARDING_DIRECT);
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
        setContentView(R.layout.activity_onboarding_direct);

        // The keys match those set by OnboardingActivity's direct-config button; any extra that is
        // missing arrives as null.
        String ssid = getIntent().getStringExtra("SSID");
        String psw = getIntent().getStringExtra("PSD");
        String bssid = getIntent().getStringExtra("BSSID");
        String ip = getIntent().getStringExtra("IP");
        initViews();
        ((OnboardingPresenter) presenter).setRouterInfo(ssid, psw, bssid, ip);
    }

    private void initViews() {
        initTitleBar();
        setTitleText(R.string.direct_config);
        linkDeviceLayout = findViewById(R.id.link_device_layout);
        linkDeviceLayout.setVisibility(View.VISIBLE);

        linkWifiLayout = findViewById(R.id.link_wifi_layout);
        linkWifiLayout.setVisibility(View.GONE);

        nextButton = (Button) findViewById(R.id.next_btn1);
        nextButton.setOnClickListener(clickListener);

        connectOriWifiButton = (Button) findViewById(R.id.connect_oriwifi_btn);
        connectOriWifiButton.setOnClickListener(clickListener);

        retryButton = (Button) findViewById(R.id.retry_btn);
        retryButton.setOnClickListener(clickListener);

        retryLayout = findViewById(R.id.retry_layout);
        connectOriWifiLayout = findViewById(R.id.connect_oriwifi_layout);

        connectDeviceApText = (TextView) findViewById(R.id.connect_device_ap_txt);
        connectOriWifiText = (TextView) findViewById(R.id.connect_ori_wifi_txt);
        activateFailedToOriWifiText = (TextView) findViewById(R.id.activate_failed_to_oriwifi_text);

        connectDeviceApLoading = findViewById(R.id.connect_device_ap_loading);
        connectOriWifiLoading = findViewById(R.id.connect_ori_wifi_loading);
        searchDeviceLoading = findViewById(R.id.search_device_loading);

        // setCompoundDrawables uses the drawable's own bounds, so each icon is given its minimum
        // size here.
        checkIcon = getResources().getDrawable(R.drawable.ic_check);//要这样才能显示
        checkIcon.setBounds(0, 0, checkIcon.getMinimumWidth(), checkIcon.getMinimumHeight());
        blueDotIcon = getResources().getDrawable(R.drawable.bluedot);
        blueDotIcon.setBounds(0, 0, blueDotIcon.getMinimumWidth(), blueDotIcon.getMinimumHeight());

        loadingIcon = getResources().getDrawable(R.drawable.common_loading6);
        loadingIcon.setBounds(0, 0, loadingIcon.getMinimumWidth(), loadingIcon.getMinimumHeight());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers coming back from Wi-Fi settings: once the presenter reports the device connected,
        // configuration starts without another tap on next.
        if(((OnboardingPresenter) presenter).deviceConnected) {
            startDirectConfig();
        }
    }

    private void startDirectConfig() {
        // Swaps the instructions for the progress layout. The reconnect button is made invisible
        // but keeps its space until showWaitingReconnect or showWrongNetwork shows it.
        linkDeviceLayout.setVisibility(View.GONE);
        linkWifiLayout.setVisibility(View.VISIBLE);

        connectOriWifiButton.setVisibility(View.INVISIBLE);
        connectDeviceApLoading.setVisibility(View.VISIBLE);

        ((OnboardingPresenter) presenter).startDirectOnboarding();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.next_btn1:
                    // If the phone is not yet on the device's network, the user is sent to Wi-Fi
                    // settings, and onResume continues on return.
                    if (((OnboardingPresenter) presenter).isOnDeviceWifi()) {
                        startDirectConfig();
                    } else {
                        FileOpener.openWifiSettings(getApplicationContext());
                    }
                    break;
                case R.id.connect_oriwifi_btn:
                    FileOpener.openWifiSettings(getApplicationContext());
                    break;
                case R.id.retry_btn:
                    // Retry starts over from the device scan and closes this screen.
                    openActivity(OnboardingSelectDeviceActivity.class);
                    OnboardingDirectActivity.this.finish();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * A blue dot on the left and a check mark on the right mark a status row as done.
     */
    public void applyStatusIcon(final TextView textView) {
        textView.setCompoundDrawables(blueDotIcon, null, checkIcon, null);
    }

    @Override
    public void showDeviceAdded(DeviceQrInfo qrInfo) {
        // Subscribes the device and shows its LID with the success message before closing.
        subscribeDevice2(qrInfo, true);
        hideLoading();
        showError(qrInfo.LID + getString(R.string.device_activate_succ));
        finish();

    }

    @Override
    public void showOnboardingFailed() {
        // All spinners stop and the retry section replaces the reconnect section.
        hideLoading();
        hideLoadingIcons();
        connectOriWifiLayout.setVisibility(View.GONE);
        retryLayout.setVisibility(View.VISIBLE);
        searchDeviceLoading.setVisibility(View.GONE);
    }

    @Override
    public void showWaitingReconnect() {
        // Marks the device-AP step done and moves the spinner to the reconnect row. The button
        // lets the user open Wi-Fi settings to rejoin the home network.
        applyStatusIcon(connectDeviceApText);
        connectOriWifiLoading.setVisibility(View.VISIBLE);
        connectDeviceApLoading.setVisibility(View.GONE);
        connectOriWifiButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showWrongNetwork(String msg) {
        applyStatusIcon(connectDeviceApText);
        // The GONE check means only the first call builds the message and reveals the reconnect
        // section; later calls only set the icon. For msg HomeNet the text is the
        // please_connect_wifi string followed by a space and "HomeNet"。.
        if (activateFailedToOriWifiText.getVisibility() == View.GONE) {
            String wifiNotTips = this.getString(R.string.please_connect_wifi) + " \"" + msg + "\"。";
            connectDeviceApLoading.setVisibility(View.GONE);
            activateFailedToOriWifiText.setText(wifiNotTips);
            activateFailedToOriWifiText.setVisibility(View.VISIBLE);
            connectOriWifiLayout.setVisibility(View.VISIBLE);
            connectOriWifiButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingIcons() {
        connectDeviceApLoading.setVisibility(View.GONE);
        connectOriWifiLoading.setVisibility(View.GONE);
        searchDeviceLoading.setVisibility(View.GONE);
    }

    @Override
    public void initPresenter() {
        connectDeviceApLoading.setVisibility(View.GONE);
        connectOriWifiLayout.setVisibility(View.GONE);
        searchDeviceLoading.setVisibility(View.VISIBLE);
        connectOriWifiLoading.setVisibility(View.GONE);
        applyStatusIcon(connectDeviceApText);
        applyStatusIcon(connectOriWifiText);
    }
}
