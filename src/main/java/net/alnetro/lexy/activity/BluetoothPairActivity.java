/*
 * Screen that runs one Bluetooth pairing attempt and shows its progress as text. Pairing starts
 * through BleManager when the screen opens and on every retry tap. BlePairPresenter reports back
 * through the DeviceSettingsView and BleDeviceView callbacks, whose names are reused here for the
 * scan, connect, failure and timeout states. A failure or a timeout shows the retry button, and
 * startPairing hides it again. Once the device is identified, the presenter is asked to save it.
 */
package net.alnetro.lexy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.alnetro.ble.bean.BLEDeviceInfo;
import net.alnetro.ble.manager.BleManager;
import net.alnetro.lexy.R;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.presenter.BlePairPresenter;
import net.alnetro.lexy.mvp.view.BleDeviceView;
import net.alnetro.lexy.mvp.view.DeviceSettingsView;

/**
 * Adding a Bluetooth device: BleManager scans for 15 s and pairs with the first supported device it finds; once
 * the device is identified it is stored as a roster entry with its device info.
 */
public class BluetoothPairActivity extends BaseActivity implements DeviceSettingsView, BleDeviceView {
    private TextView statusText;
    private View retryButton;

    @Override
    public BasePresenter createPresenter() {
        // The presenter gets the screen when it is constructed, and BaseActivity.onCreate also
        // attaches it as the view.
        return new BlePairPresenter(this);
    }

    @Override
    protected BaseView getView() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_pair);
        initTitleBar();
        setTitleRes(R.string.add_ble);
        statusText = (TextView) findViewById(R.id.pair_status);
        retryButton = findViewById(R.id.retry_btn);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPairing();
            }
        });
        // Pairing starts only after both views are looked up, because startPairing writes to them.
        startPairing();
    }

    private void startPairing() {
        retryButton.setVisibility(View.GONE);
        statusText.setText(R.string.ble_searching);
        BleManager.getInstance().startPairing();
    }

    @Override
    protected void onDestroy() {
        ((BlePairPresenter) presenter).stopScan();
        // Scanning is stopped while the presenter is still attached; super.onDestroy detaches it
        // next.
        super.onDestroy();
    }

    /** The paired device is identified. */
    @Override
    public void showBleDevice(BLEDeviceInfo device) {
        ((BlePairPresenter) presenter).saveDeviceInfo(device);
        // The screen does no saving itself and only appends device.name straight after the success
        // text.
        statusText.setText(getString(R.string.ble_pair_success) + device.name);
    }

    /** The scan started. */
    @Override
    public void showSettingsLoading() {
        statusText.setText(R.string.ble_searching);
    }

    /** Connecting to the device found. */
    @Override
    public void showSettingText(String deviceId) {
        statusText.setText(getString(R.string.ble_connecting) + deviceId);
    }

    /** Scanning or connecting failed. */
    @Override
    public void showSettingDetail(String msg) {
        statusText.setText(msg);
        // Tapping retry calls startPairing, which hides the button again and restarts the search.
        retryButton.setVisibility(View.VISIBLE);
    }

    /**
     * The connector reports the device "removed" (from the ones being added) once the link is up
     * and the device is asked for its model: still connecting until it is identified.
     */
    @Override
    public void showSettingError(String deviceId) {
        statusText.setText(getString(R.string.ble_connecting) + deviceId);
    }

    /** The scan state alone changes nothing on this screen. */
    @Override
    public void showSettingToggle(boolean scanning) {
    }

    /** No device was found within 15 s. */
    @Override
    public void showSettingsSaved() {
        statusText.setText(R.string.ble_not_found);
        retryButton.setVisibility(View.VISIBLE);
    }
}
