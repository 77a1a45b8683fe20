/*
 * Scans nearby Wi-Fi networks for SSIDs that AppDataManager knows as device types and lists them;
 * tapping one opens OnboardingActivity with that SSID. The screen has no presenter. onCreate binds
 * the views, builds the adapter over foundSsids and starts a scan. startScan schedules a
 * TaskEngine timer that scans once a second for five ticks, collects matching SSIDs off the UI
 * thread, then publishes them to the shared list on the UI thread. Every scan trigger and the list
 * tap first pass through isWifiReady.
 */
package net.alnetro.lexy.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import net.alnetro.lexy.R;
import net.alnetro.lexy.adapter.DeviceTypeAdapter2;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.linkus.helper.FileOpener;
import net.alnetro.linkus.helper.NetworkStateUtils;
import net.alnetro.linkus.helper.PermissionUtils;
import net.alnetro.linkus.sdk.TaskEngine;
import net.alnetro.linkus.sdk.onboarding.WifiHelper;

public class OnboardingSelectDeviceActivity extends BaseActivity {
    private DeviceTypeAdapter2 deviceAdapter = null;
    /**
     * Backs the adapter and is only changed on the UI thread, in startScan and in the timer's
     * posted publish step.
     */
    private ArrayList<String> foundSsids = new ArrayList<String>();
    private WifiHelper wifiHelper = null;
    private ListView deviceListView;
    private View noDeviceView;
    private View loadingView = null;
    private View researchButton = null;
    private View researchLayout;
    private View resultLayout;
    private TextView searchText;
    private ImageView searchAnimView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_select);
        // Despite its name this only binds views and listeners; it must run before the adapter is
        // attached because it sets deviceListView.
        initPresenter();
        // The result is ignored: when Wi-Fi is not ready this only shows the toast and opens
        // settings, and the scan below still starts.
        isWifiReady();

        wifiHelper = new WifiHelper(this);

        deviceAdapter = new DeviceTypeAdapter2(this, foundSsids);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isWifiReady()) {
                    String ssid = foundSsids.get(position);
                    openOnboarding(ssid);
                }
            }

        });
        startScan();
    }

    private void initPresenter() {
        initTitleBarWithTitle(R.string.discover_devices);
        showBackButton();

        deviceListView = (ListView) findViewById(R.id.listview);
        noDeviceView = findViewById(R.id.no_device_searched);
        // The app's label is put into the no-device tip text.
        String appName = FileOpener.getAppLabel((Context) this, getPackageName());
        searchText = (TextView) this.findViewById(R.id.device_search_text);
        String strSearchText = getResources().getString(R.string.no_device_searched_tips) + appName + getResources().getString(R.string.no_device_searched_tips2);
        searchText.setText(strSearchText);
        loadingView = findViewById(R.id.loading);
        searchAnimView = (ImageView) findViewById(R.id.search_anim);

        researchLayout = findViewById(R.id.research_layout);
        resultLayout = findViewById(R.id.result_layout);
        researchButton = findViewById(R.id.research_txt);
        researchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isWifiReady()) {
                    startScan();
                }
            }
        });

        final Button searchAgainButton = (Button) this.findViewById(R.id.search_again);
        searchAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isWifiReady()) {
                    return;
                }

                // Location permission is requested if missing, but the scan starts right away
                // either way, and request code 1 is not handled in this class.
                if(!PermissionUtils.hasPermissions(getApplicationContext(), new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})){
                    ActivityCompat.requestPermissions(OnboardingSelectDeviceActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }

                startScan();
            }
        });
        researchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isWifiReady()) {
                    return;
                }
                // A tap on this layout rescans only while the result layout is not visible.
                if (resultLayout.getVisibility() != View.VISIBLE) {
                    startScan();
                }
            }
        });
    }

    @Override
    protected BaseView getView() {
        return null;
    }

    @Override
    public BasePresenter createPresenter() {
        return null;
    }

    private boolean isWifiReady() {
        // Ready means Wi-Fi is connected and getWifiState returns 1. Otherwise it shows a toast
        // and opens Wi-Fi settings, so every gated action also sends the user there.
        boolean ready = true;
        if (!NetworkStateUtils.isWifiConnected(getApplicationContext())
                || NetworkStateUtils.getWifiState(getApplicationContext()) != 1) {
            //  Ensure the phone is connected to the wifi router, then try again
            showToastRes(R.string.ensure_mobile_phone_connect_wifi);
            FileOpener.openWifiSettings(getApplicationContext());
            ready = false;
        }
        return ready;
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void showEmptyTip() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) searchAnimView.getDrawable()).start();
        }
    }

    @Override
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            ((AnimationDrawable) searchAnimView.getDrawable()).stop();
        }
    }

    private void startScan() {
        // The list is cleared at once so old results vanish while the new scan runs.
        showEmptyTip();
        foundSsids.clear();
        deviceAdapter.notifyDataSetChanged();
        // Each call schedules a new task with its own found list and counter, first tick at 1000
        // ms and then every 1000 ms, so results come after about 5000 ms.
        TaskEngine.getInstance().schedule(new TimerTask() {
            private final ArrayList<String> found = new ArrayList<String>();
            private int scanCount = 0;

            @Override
            public void run() {
                wifiHelper.startScan();
                List<ScanResult> scanResults = wifiHelper.getWifiList();
                if (scanResults != null) {
                    for (ScanResult result : scanResults) {
                        // An SSID is kept only if AppDataManager maps it to a device type, and
                        // contains drops repeats across the five scans.
                        if (AppDataManager.getInstance().getDeviceTypeByName(result.SSID) != null && !found.contains(result.SSID)) {
                            found.add(result.SSID);
                        }
                    }
                }

                scanCount++;
                // On the fifth tick the merged results replace the list, so a device seen only on
                // the third scan is still shown; an empty result shows the no-device view.
                if (scanCount == 5) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                            foundSsids.clear();
                            foundSsids.addAll(found);
                            deviceAdapter.notifyDataSetChanged();
                            if (foundSsids.size() == 0) {
                                noDeviceView.setVisibility(View.VISIBLE);
                            } else {
                                noDeviceView.setVisibility(View.GONE);
                            }
                        }
                    });
                    // The task cancels itself after publishing, so it never runs past five ticks.
                    TaskEngine.getInstance().cancelScheduledTask(this);
                }
            }
        }, 1000, 1000);
    }

    // start onboarding UI with SSID
    protected void openOnboarding(String ssid) {
        // The SSID goes in the deviceSsid extra that OnboardingActivity.onCreate reads, and this
        // list closes so Back skips it.
        Intent intent = new Intent(this, OnboardingActivity.class);
        intent.putExtra("deviceSsid", ssid);
        launchActivity(intent);
        OnboardingSelectDeviceActivity.this.finish();
    }
}
