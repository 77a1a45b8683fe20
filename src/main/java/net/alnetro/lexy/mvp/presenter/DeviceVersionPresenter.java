/*
 * Runs the device version screen. It shows device details and the barcode, checks for firmware
 * updates for the device and its slave, starts those updates, and sends BLE version requests and
 * files. Most methods take an Observable, either built here or taken from DevicePresenter, and
 * apply RxSchedulers.ioToMainTransformer. They subscribe a LinkusSubscriber that forwards the
 * result to the FirmwareView and hand the subscription to addSubscription. Device state such as
 * deviceInfo and deviceInfoDB is shared with the parent and updated by these calls. The
 * constructor attaches three helper presenters to the same activity, and they are detached
 * together with this one.
 */
package net.alnetro.lexy.mvp.presenter;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import net.alnetro.ble.manager.BleManager;
import net.alnetro.ble.manager.BleManager3;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.DeviceVersionActivity;
import net.alnetro.lexy.bean.DeviceInfoDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.mvp.view.FirmwareView;
import net.alnetro.lexy.event.LinkusSubscriber;
import net.alnetro.lexy.event.RxSchedulers;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.bean.FirmwareUpdateInfo;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import rx.Observable;
import rx.Subscriber;

public class DeviceVersionPresenter extends DevicePresenter<FirmwareView> {

    /**
     * Helper presenters bound to the activity alongside this one; detachView detaches each of
     * them.
     */
    private final FirmwareUpdatePresenter connectionBinder;
    private BleDevicePresenter progressBinder;
    private BleOtaPresenter statusBinder;

    /**
     * Looks up the roster entry by lid before the parent constructor loads its stored record. It
     * then attaches each helper to the activity, which acts as the view for all of them.
     */
    public DeviceVersionPresenter(DeviceVersionActivity activity, String lid) {
        super(activity, DaoFactory.getRosterDao().findByLid(lid));
        connectionBinder = new FirmwareUpdatePresenter();
        connectionBinder.attachView(activity);
        progressBinder = new BleDevicePresenter();
        progressBinder.attachView(activity);
        statusBinder = new BleOtaPresenter();
        statusBinder.attachView(activity);
    }

    @Override
    public void attachView(FirmwareView view) {
        super.attachView(view);
    }

    @Override
    public void detachView() {
        // The helpers are detached first, and then the base class detaches this presenter's view.
        connectionBinder.detachView();
        progressBinder.detachView();
        statusBinder.detachView();
        super.detachView();
    }

    /**
     * Shows device details. If deviceInfo is already cached, only its Wi-Fi SSID is refreshed.
     * Otherwise the full info is fetched, copied into the record and saved.
     */
    public void loadDeviceInfo() {
        addSubscription(Observable.create(new Observable.OnSubscribe<DeviceInfo>() {
                    @Override
                    public void call(Subscriber<? super DeviceInfo> sub) {
                        if (deviceInfo != null) {
                            try {
                                // This path identifies the user by JID, while the other device
                                // calls in this file pass userBareAddress.
                                deviceInfo.connect_wifi_ssid = rosterItem.isSupportRealData()?ManagerFactory.getDeviceManager().sendGetRealData(rosterItem.LID, "Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid"):
                                        ManagerFactory.getDeviceManager().sendGetParameterValue(LinkusApplication.getCurrentUser().JID, rosterItem.LID, "Device.WANDevice.1.WANWIFIInterfaceConfig.WifiLinkSsid");
                                sub.onNext(deviceInfo);
                            } catch (LinkusException e) {
                                // A failed SSID read still emits the cached info, so the view
                                // shows the details with the previous SSID.
                                sub.onNext(deviceInfo);
                            }
                        } else {
                            try {
                                // Devices that support real data are queried by LID. Others are
                                // queried by bare address, LID and the QR info from the stored
                                // record.
                                deviceInfo = rosterItem.isSupportRealData()?ManagerFactory.getDeviceManager().getDeviceInfo(rosterItem.LID):
                                        ManagerFactory.getDeviceManager().getDeviceInfo(LinkusApplication.getCurrentUser().userBareAddress, rosterItem.LID, deviceQrInfo);
                                // Copies the fetched info into the record before saving it with
                                // saveOrUpdate.
                                deviceInfoDB.setDeviceInfo(deviceInfo);
                                DaoFactory.getDeviceDao().saveOrUpdate(deviceInfoDB);
                                sub.onNext(deviceInfo);
                            } catch (LinkusException e) {
                                sub.onError(e);
                            }
                        }
                    }
                })
                        .compose(RxSchedulers.<DeviceInfo>ioToMainTransformer())
                        .subscribe(new LinkusSubscriber<DeviceInfo>() {
                            @Override
                            public void onValue(DeviceInfo info) {
                                view.showDeviceDetail(info);
                            }

                            // Errors here leave the view unchanged.
                            @Override
                            public void onLinkusError(LinkusException e) {
                            }
                        }));
    }

    /**
     * Shows the barcode from fetchBarcode; a failure shows null through the same view method.
     */
    public void loadBarcode() {
        addSubscription(super.fetchBarcode()
                .compose(RxSchedulers.<String>ioToMainTransformer())
                .subscribe(new LinkusSubscriber<String>() {
                    @Override
                    public void onValue(String barcode) {
                        view.showFirmwareMessage(barcode);
                    }

                    @Override
                    public void onLinkusError(LinkusException e) {
                        view.showFirmwareMessage(null);
                    }
                }));
    }

    /**
     * Registers and stores the barcode. A success needs no view update, so only failures reach the
     * view.
     */
    public void setBarcode(String barcode) {
        addSubscription(super.saveBarcode(barcode)
                .compose(RxSchedulers.<Boolean>ioToMainTransformer())
                .subscribe(new LinkusSubscriber<Boolean>() {
                    @Override
                    public void onValue(Boolean ok) {

                    }

                    @Override
                    public void onLinkusError(LinkusException e) {
                        view.onError(e);
                    }
                }));
    }

    /**
     * Checks the device's own firmware. The empty tip is shown when the subscription starts and
     * cleared on either outcome.
     */
    public void loadFirmwareUpdates() {
        addSubscription(super.checkFirmwareUpdate()
                .compose(RxSchedulers.<ArrayList<FirmwareUpdateInfo>>ioToMainTransformer())
                .subscribe(new LinkusSubscriber<ArrayList<FirmwareUpdateInfo>>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        view.showEmptyTip();
                    }

                    @Override
                    public void onValue(ArrayList<FirmwareUpdateInfo> updates) {
                        view.showEmpty();
                        // A null list (no version could be read) and an empty list both end in the
                        // up-to-date toast.
                        if (updates != null && updates.size() > 0) {
                            view.showFirmwareList(updates);
                        } else {
                            view.showToastRes(R.string.updated);
                        }
                    }

                    @Override
                    public void onLinkusError(LinkusException e) {
                        view.showEmpty();
                        view.onError(e);
                    }
                }));
    }

    /**
     * Checks for updates to a version the caller supplies, without reading the version from the
     * device.
     */
    public void checkFirmwareVersion(final String version){
        addSubscription(Observable.create(new Observable.OnSubscribe<ArrayList<FirmwareUpdateInfo>>() {
            @Override
            public void call(Subscriber<? super ArrayList<FirmwareUpdateInfo>> subscriber) {
                try {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(ManagerFactory.getDeviceManager().checkDeviceFirmwareUpdate(String.valueOf(rosterItem.devicetype), version));
                    }
                } catch (LinkusException e) {
                    // A LinkusException becomes a null list, so the view shows the up-to-date
                    // toast rather than an error.
                    e.printStackTrace();
                    subscriber.onNext(null);
                }
            }
        }).compose(RxSchedulers.<ArrayList<FirmwareUpdateInfo>>ioToMainTransformer())
                .subscribe(new LinkusSubscriber<ArrayList<FirmwareUpdateInfo>>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        view.showEmptyTip();
                    }

                    @Override
                    public void onValue(ArrayList<FirmwareUpdateInfo> updates) {
                        view.showEmpty();
                        if (updates != null && updates.size() > 0) {
                            view.showFirmwareList(updates);
                        } else {
                            view.showToastRes(R.string.updated);
                        }
                    }

                    @Override
                    public void onLinkusError(LinkusException e) {
                        view.showEmpty();
                        view.onError(e);
                    }
                }));
    }

    /**
     * Same flow for the slave device, except that a found list goes to showFirmwareUpdates instead
     * of showFirmwareList.
     */
    public void checkSlaveFirmwareUpdates(Context context) {
        addSubscription(super.checkSlaveFirmwareUpdate(context)
                .compose(RxSchedulers.<ArrayList<FirmwareUpdateInfo>>ioToMainTransformer())
                .subscribe(new LinkusSubscriber<ArrayList<FirmwareUpdateInfo>>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        view.showEmptyTip();
                    }

                    @Override
                    public void onValue(ArrayList<FirmwareUpdateInfo> updates) {
                        view.showEmpty();
                        if (updates != null && updates.size() > 0) {
                            view.showFirmwareUpdates(updates);
                        } else {
                            view.showToastRes(R.string.updated);
                        }
                    }

                    @Override
                    public void onLinkusError(LinkusException e) {
                        view.showEmpty();
                        view.onError(e);
                    }
                }));
    }

    /**
     * Starts the device firmware update. The list must hold at least one entry. The first entry is
     * the release image and the second, if present, is the debug image, so a one-entry list passes
     * null for debug.
     */
    public void startFirmwareUpdate2(final ArrayList<FirmwareUpdateInfo> updates) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> o) {
                FirmwareUpdateInfo releaseUpdate = updates.get(0);
                FirmwareUpdateInfo debugUpdate = updates.size() > 1 ? updates.get(1) : null;
                try {
                    ManagerFactory.getDeviceManager().startFirmwareUpdate(LinkusApplication.getCurrentUser().userBareAddress, getRosterItem().LID, releaseUpdate, debugUpdate);
                    // Emits null as the single Void value; only a failure reaches the view.
                    o.onNext(null);
                } catch (LinkusException e) {
                    o.onError(e);
                }
            }
        }).compose(RxSchedulers.<Void>ioToMainTransformer())
                .subscribe(new LinkusSubscriber<Void>() {
                    @Override
                    public void onValue(Void aVoid) {
                    }

                    @Override
                    public void onLinkusError(LinkusException e) {
                        view.showWifiUpgradeFailed();
                    }
                }));
    }

    /**
     * Works like startFirmwareUpdate2 but targets the slave device, and a failure shows the slave
     * upgrade error.
     */
    public void startSlaveFirmwareUpdate(final ArrayList<FirmwareUpdateInfo> updates) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> o) {
                // This entry is modified in place below, so the caller's list keeps the new file
                // type after this call.
                FirmwareUpdateInfo releaseUpdate = updates.get(0);
                // mark the image as slave device firmware
                releaseUpdate.file_type = "4 SlaveDev Firmware Upgrade Image";
                FirmwareUpdateInfo debugUpdate = updates.size() > 1 ? updates.get(1) : null;
                try {
                    ManagerFactory.getDeviceManager().startFirmwareUpdate(LinkusApplication.getCurrentUser().userBareAddress, getRosterItem().LID, releaseUpdate, debugUpdate);
                    o.onNext(null);
                } catch (LinkusException e) {
                    o.onError(e);
                }
            }
        }).compose(RxSchedulers.<Void>ioToMainTransformer())
                .subscribe(new LinkusSubscriber<Void>() {
                    @Override
                    public void onValue(Void aVoid) {
                    }

                    @Override
                    public void onLinkusError(LinkusException e) {
                        view.showSlaveUpgradeFailed();
                    }
                }));
    }

    /*Ble*/
    public void sendBleData(String address) {
        // Runs on the calling thread; a null address sends nothing.
        if (address != null) {
            BleManager3 bleManager3 = BleManager3.getInstance();
            // The version request bytes come from BleManager3 but are written through BleManager.
            byte[] test = bleManager3.getVersionBytes();
            BleManager.getInstance().writeCharacteristic(address, test);
        }
    }

    /**
     * Stores a firmware version for any lid, not only this presenter's device; the emitted true is
     * ignored.
     */
    public void saveFirmwareVersion(final String lid, final String version) {
        addSubscription(Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    // This local variable shadows the inherited deviceInfoDB, so the presenter's
                    // cached record keeps its old version.
                    DeviceInfoDB deviceInfoDB = DaoFactory.getDeviceDao().getDevice(lid);
                    deviceInfoDB.firmwareversion = version;
                    // the version is a detail column, which save leaves as it is
                    DaoFactory.getDeviceDao().saveOrUpdate(deviceInfoDB);
                    subscriber.onNext(true);
                }
            }
        }).compose(RxSchedulers.<Boolean>ioToMainTransformer())
                .subscribe(new LinkusSubscriber<Boolean>() {
                    @Override
                    public void onValue(Boolean aBoolean) {

                    }
                }));
    }

    /**
     * Sends the file over BLE synchronously on the calling thread; a null address does nothing.
     */
    public void sendBleFile(String address, File file, int project) {
        if (address != null) {
            try {
                BleManager.getInstance().sendFile(address, file, project);
            } catch (LinkusException e) {
                // Errors carry the address, so the view can tell which device's task failed.
                view.showTaskError(address, e);
            } catch (FileNotFoundException e) {
                // A missing file is turned into a LinkusException so the view handles a single
                // error type.
                view.showTaskError(address, new LinkusException(-1001, "File Not Found"));
            }
        }
    }

}
