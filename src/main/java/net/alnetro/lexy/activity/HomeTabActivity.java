/*
 * Hosts the main screen: a four-page ViewPager driven by a bottom RadioGroup, with the device,
 * group, discover and settings fragments. On creation it requests runtime permissions, builds the
 * pages, selects the device tab, then has the HomePresenter refresh data, start location and load
 * the trust list. The presenter reports back through the view callbacks below, and most of them
 * are forwarded to the device list fragment. A second back press within two seconds disconnects
 * and releases BLE before finishing.
 */
package net.alnetro.lexy.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.alnetro.ble.manager.BleManager;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.ApkVersionInfo;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.WeatherInfo;
import net.alnetro.lexy.fragment.DevicesListFragment;
import net.alnetro.lexy.fragment.DiscoverFragment;
import net.alnetro.lexy.fragment.GroupListFragment;
import net.alnetro.lexy.fragment.SettingFragment;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.lexy.mvp.view.ApkVersionView;
import net.alnetro.lexy.mvp.view.WeatherView;
import net.alnetro.lexy.mvp.view.ViewContracts;
import net.alnetro.lexy.mvp.presenter.HomePresenter;
import net.alnetro.lexy.store.PermissionUtils;
import net.alnetro.lexy.view.dialog.LogoutDialogHelper;
import net.alnetro.linkus.helper.dialog.MessageDialog;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;

/**
 * Acts as the view for the version, weather, reset, roster and CWMP-RPC contracts, so one
 * HomePresenter can push every kind of result into this screen.
 */
public class HomeTabActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, ApkVersionView, WeatherView, ViewContracts.ResetView, ViewContracts.RosterListView, ViewContracts.CwmprpcView {

    private RadioButton deviceTab;
    private RadioGroup tabGroup;
    private ViewPager contentPager;
    private DevicesListFragment devicesFragment;
    private GroupListFragment groupFragment;
    /**
     * The order of this list is the pager position that onCheckedChanged uses: device 0, group 1,
     * discover 2, settings 3.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private long lastBackPressTime;

    /**
     * Asked for under request code 2, which onRequestPermissionsResult matches.
     */
    public String[] permissions = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Every cast of presenter to HomePresenter in this class depends on this returning
     * initPresenter's HomePresenter.
     */
    @Override
    public BasePresenter createPresenter() {
        return initPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_tab);
        super.setBackEnabled(false);
        PermissionUtils.requestDeniedPermissions(this, permissions, 2);

        devicesFragment = new DevicesListFragment();
        groupFragment = new GroupListFragment();
        fragments.add(devicesFragment);
        fragments.add(groupFragment);
        fragments.add(new DiscoverFragment());
        fragments.add(new SettingFragment());
        contentPager = (ViewPager) findViewById(R.id.tabcontent);
        // With four pages a limit of 4 keeps every fragment alive, so devicesFragment and
        // groupFragment can be updated even while another tab is shown.
        contentPager.setOffscreenPageLimit(4);
        contentPager.setAdapter(new HomeAdapter(getSupportFragmentManager()));

        tabGroup = (RadioGroup) findViewById(R.id.home_tab);
        tabGroup.setOnCheckedChangeListener(this);
        deviceTab = (RadioButton) findViewById(R.id.tab_item_device);
        // The listener is attached first, so checking the device tab also runs onCheckedChanged
        // and moves the pager to page 0.
        deviceTab.setChecked(true);

        loadData();

        ((HomePresenter)presenter).loadTrustList();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made in onCreate is followed up; other codes go no further than the
        // superclass.
        if (requestCode == 2) {
            PermissionUtils.checkAndRequestPermissions(this, permissions, new PermissionUtils.PermissionCallback() {
                @Override
                public void onAllPermissionsGranted() {
                    ((HomePresenter)presenter).startLocation();
                }

                // Nothing is done here; only full grant or rationale lead to any action.
                @Override
                public void onRequestPermissions(String... permissions) {

                }

                @Override
                public void onShowRationale(String... permissions) {

                    // Uses the inherited dialog field; confirming it opens the app's system
                    // settings page so the user can grant the permissions by hand.
                    dialog = new MessageDialog(HomeTabActivity.this, "获取权限失败，请去设置中心打开权限");
                    dialog.setOnSuccessListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PermissionUtils.openAppSettings(HomeTabActivity.this);
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    public HomePresenter initPresenter() {
        return new HomePresenter(this);
    }

    @Override
    protected BaseView getView() {
        return this;
    }

    /**
     * Maps each tab id to its fixed pager index; an id not listed leaves the page unchanged.
     */
    public void onCheckedChanged(RadioGroup arg0, int id) {
        switch (id) {
            case R.id.tab_item_device:
                contentPager.setCurrentItem(0);
                break;
            case R.id.tab_item_group:
                contentPager.setCurrentItem(1);
                break;
            case R.id.tab_item_discover:
                contentPager.setCurrentItem(2);
                break;
            case R.id.tab_item_me:
                contentPager.setCurrentItem(3);
                break;
        }

    }

    @Override
    public void showApkVersion(ApkVersionInfo apkVersionInfo) {
        LogoutDialogHelper.showUpdateDialog(HomeTabActivity.this, apkVersionInfo);

    }

    @Override
    public void onCwmprpcResult(CwmprpcIQ iq) {
        // Results without an inform part are dropped, so only informs update device status.
        if (iq.inform != null) {
            devicesFragment.updateDeviceStatus(iq);
        }
    }

    @Override
    public void showWeatherExtras(String city, HashMap<String, String> extras) {
        devicesFragment.updateDeviceData(city, extras);
    }

    @Override
    public void showRosterEntry(RosterItemDB targetItem) {
        // The fragment is updated first, then the presenter is asked to refresh the same device.
        devicesFragment.updateDevice(targetItem);
        ((HomePresenter)presenter).refreshDevice(targetItem);
        Log.d("HomeActivity", "presenceChange:" + targetItem.devicetype + " mode:" + targetItem.mode + " status:" + targetItem.chargingStatus);
    }

    @Override
    public void showRosterPage(List<RosterItemDB> rosterItemDBs) {
        // The fragment gets the presenter's full roster list, not the page passed in; that page is
        // only handed to refreshDevices.
        devicesFragment.setRosterItems(((HomePresenter) presenter).getRosterItems());
        ((HomePresenter)presenter).refreshDevices(rosterItemDBs);
    }

    @Override
    public void showRosterSearch(List<RosterItemDB> rosterItemDBs) {
        // As with pages, search and filter results reach the fragment through the presenter's list
        // rather than the parameter.
        devicesFragment.setRosterItems(((HomePresenter) presenter).getRosterItems());
    }

    @Override
    public void showRosterFiltered(List<RosterItemDB> rosterItemDBs) {
        devicesFragment.setRosterItems(((HomePresenter) presenter).getRosterItems());
    }


    @Override
    public void showWeather(WeatherInfo weatherInfo) {
        devicesFragment.showWeather(weatherInfo);

    }

    @Override
    public void onResetConfirm() {
        devicesFragment.showOfflineTips();
    }

    /**
     * Cancelling a reset puts the screen back online: hides the tips, reloads groups, reruns the
     * startup refresh and requeries all roster items.
     */
    @Override
    public void onResetCancel() {
        devicesFragment.hideOfflineTips();
        groupFragment.refreshGroups();
        loadData();
        refreshPresenterData();
    }

    public void refreshPresenterData() {
        ((HomePresenter)presenter).queryAllRosterItems();
    }


    /**
     * The refresh and location start shared by onCreate and onResetCancel.
     */
    private void loadData() {

        ((HomePresenter)presenter).refresh();

        ((HomePresenter)presenter).startLocation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Example: a press at 10000 ms after a last press at 0 differs by more than 2000, so only
        // the toast shows and 10000 is stored; a press at 11500 differs by 1500 and exits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 两次返回间隔不超过2秒才退出
            if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                lastBackPressTime = System.currentTimeMillis();
            } else {
                // BLE connections are dropped and the manager released before finishing, so none
                // outlive the screen.
                BleManager.getInstance().disconnectAll();
                BleManager.getInstance().release();
                finish();
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * A non-static inner class so it can read the outer fragments list; its count is that list's
     * size.
     */
    public class HomeAdapter extends FragmentPagerAdapter {

        public HomeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            return fragments.get(index);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }
}
