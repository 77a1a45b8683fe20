/*
 * Drives the BLE pairing screen. While a view is attached, the presenter is BleManager's
 * connection callback, and it relays each scan or connection event to a DeviceSettingsView method
 * on the main thread. When built with an activity, it also creates a BleDiscoveryPresenter helper
 * for that activity and detaches it together with itself. saveDeviceInfo writes the paired
 * device's roster entry and device record to the local database off the UI path and only logs the
 * outcome.
 */
package net.alnetro.lexy.mvp.presenter;

import android.util.Log;

import net.alnetro.ble.bean.BLEDeviceInfo;
import net.alnetro.ble.callback.BleConnectionCallback;
import net.alnetro.ble.manager.BleManager;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.BluetoothPairActivity;
import net.alnetro.lexy.bean.DeviceInfoDB;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.lexy.mvp.view.DeviceSettingsView;
import net.alnetro.lexy.mvp.base.BasePresenter;

import rx.Observable;
import rx.Subscriber;

/**
 * Ble配对界面Presenter
 */
public class BlePairPresenter extends BasePresenter<DeviceSettingsView> implements BleConnectionCallback {
    /**
     * Null when the no-argument constructor is used; detachView checks for that before detaching
     * it.
     */
    private BleDiscoveryPresenter helper;

    public BlePairPresenter() {
    }

    public BlePairPresenter(BluetoothPairActivity activity) {
        helper = new BleDiscoveryPresenter();
        helper.attachView(activity);
    }

    @Override
    public void attachView(DeviceSettingsView view) {
        super.attachView(view);
        // Installed with a setter and removed in detachView with clearConnectionCallback, so the
        // callback follows the view's attach and detach.
        BleManager.getInstance().setConnectionCallback(this);
    }

    @Override
    public void detachView() {
        super.detachView();
        if (helper != null) {
            helper.detachView();
        }
        BleManager.getInstance().clearConnectionCallback();
    }


    /**
     * 保存Ble配对设备的联系人和设备信息到本地数据库
     */
    public void saveDeviceInfo(final BLEDeviceInfo info) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                // Skips all database writes if the subscriber has already unsubscribed, for
                // example because the presenter was detached first.
                if (!subscriber.isUnsubscribed()) {
                    //存储联系人
                    RosterItemDB rosterItem = new RosterItemDB(info.LID);
                    rosterItem.name = info.name;
                    rosterItem.displayName = info.name;
                    rosterItem.devicetype = info.devicetype;
                    rosterItem.presenceType = info.presenceType;
                    // Every roster entry saved here is given auth 2, whatever the device reported.
                    rosterItem.auth = 2;
                    // Called after name and displayName are filled in, so it works on the device
                    // name.
                    rosterItem.setDisplayName();
                    // Checks whether a roster row with this LID exists: re-pairing the same device
                    // updates that row, and a new device gets an insert.
                    if (DaoFactory.getRosterDao().exists(rosterItem.LID))
                        DaoFactory.getRosterDao().update(rosterItem);
                    else
                        DaoFactory.getRosterDao().insert(rosterItem);
                    //存储设备信息
                    DeviceInfoDB deviceInfoDB = new DeviceInfoDB(info.LID);
                    deviceInfoDB.mac_address = info.mac_address;
                    deviceInfoDB.modelname = info.modelname;
                    deviceInfoDB.firmwareversion = info.firmwareversion;
                    // The manufacturer comes from an app string resource, not from the BLE device
                    // info.
                    deviceInfoDB.manufacturer = LinkusApplication.getInstance().getResources().getString(R.string.lexy_manufacturer);
                    DaoFactory.getDeviceDao().saveOrUpdate(deviceInfoDB);
                    // Emits true only after both writes return; a DAO exception goes to the
                    // subscriber's error path.
                    subscriber.onNext(true);
                }

            }
        }).compose(RxSchedulers.<Boolean>ioToMainTransformer()).subscribe(new LinkusSubscriber<Boolean>() {
            @Override
            public void onValue(Boolean aBoolean) {
                // The result is only logged; the view is not told that the save finished.
                Log.d("bleDeviceInfoUpdate", " aBoolean:" + aBoolean);
            }
        }));
    }
    @Override
    public void onScanStart() {

        // Each connection callback below is posted to the main thread, because it may be called
        // from a BLE thread while it touches the view.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.showSettingsLoading();
            }
        });
    }

    @Override
    public void onConnecting(final String state) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.showSettingText(state);
            }
        });
    }

    @Override
    public void onError(final String error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.showSettingDetail(error);
            }
        });
    }

    @Override
    public void onDeviceRemoved(final String error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.showSettingError(error);
            }
        });
    }

    @Override
    public void onScanStateChanged(final boolean isStartScan) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.showSettingToggle(isStartScan);
            }
        });
    }


    @Override
    public void onScanTimeout() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A scan timeout is shown to the user through showSettingsSaved.
                view.showSettingsSaved();
            }
        });
    }

    /**
     * 停止搜索蓝牙设备
     */
    public void stopScan() {
        // Stops scanning through BleManager's pairing stop.
        BleManager.getInstance().stopPairing();
    }

    /*
     * 断开当前连接, 需要时连接指定mac地址的设备
     */
    public void connectDevice(String macAddress, boolean b) {
        // The current connection is always dropped first; a new connection to macAddress is made
        // only when b is true.
        BleManager.getInstance().disconnectConnecting();
        if (b) {
            BleManager.getInstance().connect(macAddress);
        }
    }
}
