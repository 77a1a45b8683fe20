/*
 * Gives device screens a presenter bound to one roster entry. It holds that entry's stored device
 * record, its QR and device info, and the last known slave device. The constructor loads this
 * state from the device DAO and from preferences. The methods return Observables that do their
 * work on subscribe: they talk to the device manager or device API, update the cached fields and
 * the DAO, and emit one result or pass a LinkusException to onError. Subclasses add schedulers and
 * subscribers, and read the cached state through the getters.
 */
package net.alnetro.lexy.mvp.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.DeviceInfoDB;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.DeviceView;
import net.alnetro.linkus.helper.JsonHelper;
import net.alnetro.linkus.helper.PreferenceHelper;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.bean.FirmwareUpdateInfo;
import net.alnetro.linkus.sdk.bean.SlaveDeviceInfo;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.onboarding.DeviceQrInfo;

import rx.Observable;
import rx.Subscriber;

/**
 * The view type parameter lets subclasses such as DeviceVersionPresenter narrow the view while
 * keeping the device state and calls.
 */
public class DevicePresenter<V extends DeviceView> extends BasePresenter<V> {

    /**
     * Roster entry whose LID keys every device call, stored record and preference key in this
     * class.
     */
    protected RosterItemDB rosterItem;
    /**
     * The context constructor never leaves this null: it creates an empty record for the LID when
     * the DAO has none.
     */
    protected DeviceInfoDB deviceInfoDB;
    protected DeviceQrInfo deviceQrInfo;
    protected DeviceInfo deviceInfo;
    /**
     * Last known slave device, restored from preferences and replaced by checkSlaveFirmwareUpdate
     * whenever the device reports at least one slave.
     */
    protected SlaveDeviceInfo slaveDeviceInfo;

    /**
     * Leaves every field null, so the LID-based methods below need the fields set before they run.
     */
    public DevicePresenter() {
    }

    public DevicePresenter(Context context, RosterItemDB rosterItem) {
        this.rosterItem = rosterItem;
        deviceInfoDB = DaoFactory.getDeviceDao().getDevice(rosterItem.LID);
        // A device with no stored record still gets one, so later calls can set a barcode or
        // version on it and save it.
        if (deviceInfoDB == null) {
            deviceInfoDB = new DeviceInfoDB(rosterItem.LID);
        }
        Log.d("DevicePresenter", "deviceInfoDB:" + deviceInfoDB.manufacturer + " " + deviceInfoDB.modelname + deviceInfoDB.firmwareversion + " " + deviceInfoDB.mac_address);
        deviceQrInfo = deviceInfoDB.getDeviceQrInfo();
        deviceInfo = deviceInfoDB.getDeviceInfo();
        // Reads the JSON stored under "slaveDeviceInfo" plus the LID (for example key
        // slaveDeviceInfo42 for LID 42), the same key checkSlaveFirmwareUpdate writes.
        slaveDeviceInfo = JsonHelper.fromJson(PreferenceHelper.getString(context, "slaveDeviceInfo" + rosterItem.LID), SlaveDeviceInfo.class);
    }

    /**
     * Reads the given parameter keys and emits their values as one map. Devices that support real
     * data are read by LID alone; others are asked through the current user's bare address.
     */
    public Observable<HashMap<String, String>> getDeviceParameters(final RosterItemDB roster, final String ... keys) {
        return Observable.create(new Observable.OnSubscribe<HashMap<String, String>>() {
                         @Override
                         public void call(Subscriber<? super HashMap<String, String>> o) {
                             try {
                                 // Skips the blocking request for a subscriber that is already
                                 // gone.
                                 if (!o.isUnsubscribed()) {
                                     o.onNext(roster.isSupportRealData()?ManagerFactory.getDeviceManager().sendGetRealDatas(roster.LID, keys):
                                             ManagerFactory.getDeviceManager().sendGetParameterValues(
                                                     LinkusApplication.getCurrentUser().userBareAddress, roster.LID, keys));
                                 }
                             } catch (LinkusException e) {
                                 o.onError(e);
                             }
                         }
                     });
    }

    /**
     * Writes all params to the device in one request and emits true once it returns; a
     * LinkusException goes to onError instead.
     */
    public Observable<Boolean> setDeviceParameters(final RosterItemDB roster, final HashMap<String, Object> params) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
                         @Override
                         public void call(Subscriber<? super Boolean> o) {
                             try {
                                 if (!o.isUnsubscribed()) {
                                     synchronized (this){
                                         ManagerFactory.getDeviceManager().sendSetParameterValues(
                                                 LinkusApplication.getCurrentUser().userBareAddress, roster.LID, params);
                                     }
                                     o.onNext(true);
                                 }
                             } catch (LinkusException e) {
                                 o.onError(e);
                             }
                         }
                     });
    }



    public Observable<String> fetchBarcode() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> sub) {
                try {
                    // The network call comes first, so on failure nothing is stored and only
                    // onError is sent.
                    String barcode = ApiFactory.getDeviceApi().getDeviceBarcode(rosterItem.LID);
                    // Covers a presenter built with the no-argument constructor, where no record
                    // was loaded.
                    if (deviceInfoDB == null) {
                        deviceInfoDB = new DeviceInfoDB(rosterItem.LID);
                        deviceInfoDB.barcode = barcode;
                    } else {
                        deviceInfoDB.barcode = barcode;
                    }
                    DaoFactory.getDeviceDao().save(deviceInfoDB);
                    sub.onNext(barcode);

                } catch (LinkusException e) {
                    sub.onError(e);
                }
            }
        });
    }

    public Observable<Boolean> saveBarcode(final String barcode) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> sub) {
                try {
                    // Registers the barcode for this LID with the current user's uid and the
                    // device type. The local record is saved only after that call returns.
                    ApiFactory.getDeviceApi().addDevice(barcode, rosterItem.LID, LinkusApplication.getCurrentUser().uid, rosterItem.devicetype);
                    if (deviceInfoDB == null) {
                        deviceInfoDB = new DeviceInfoDB(rosterItem.LID);
                        deviceInfoDB.barcode = barcode;
                    } else {
                        deviceInfoDB.barcode = barcode;
                    }
                    DaoFactory.getDeviceDao().save(deviceInfoDB);
                    sub.onNext(true);

                } catch (LinkusException e) {
                    sub.onError(e);
                }
            }
        });
    }

    public Observable<ArrayList<FirmwareUpdateInfo>> checkFirmwareUpdate() {
        return Observable.create(new Observable.OnSubscribe<ArrayList<FirmwareUpdateInfo>>() {
            @Override
            public void call(Subscriber<? super ArrayList<FirmwareUpdateInfo>> sub) {
                try {
                    // Reads the firmware version string through whichever path the device
                    // supports.
                    String deviceFirmwareVersion = rosterItem.isSupportRealData()?ManagerFactory.getDeviceManager().sendGetRealData(rosterItem.LID, "Device.DeviceInfo.SoftwareVersion"):
                            ManagerFactory.getDeviceManager().sendGetParameterValue(LinkusApplication.getCurrentUser().userBareAddress, rosterItem.LID, "Device.DeviceInfo.SoftwareVersion");
                    // isEmpty is true for both null and "", and in that case null is emitted
                    // instead of a list.
                    if (!TextUtils.isEmpty(deviceFirmwareVersion)) {
                        deviceInfoDB.firmwareversion = deviceFirmwareVersion;
                        // The version is saved before the update query, so it stays stored even if
                        // that query fails.
                        DaoFactory.getDeviceDao().saveOrUpdate(deviceInfoDB);
                        // The device type is sent as its decimal string, so type 7 becomes "7".
                        sub.onNext(ManagerFactory.getDeviceManager().checkDeviceFirmwareUpdate(String.valueOf(rosterItem.devicetype), deviceFirmwareVersion));
                    }else {
                        sub.onNext(null);
                    }
                } catch (LinkusException e) {
                    sub.onError(e);
                }
            }
        });
    }

    public Observable<ArrayList<FirmwareUpdateInfo>> checkSlaveFirmwareUpdate(final Context context) {
        return Observable.create(new Observable.OnSubscribe<ArrayList<FirmwareUpdateInfo>>() {
            @Override
            public void call(Subscriber<? super ArrayList<FirmwareUpdateInfo>> sub) {
                try {
                    ArrayList<SlaveDeviceInfo> slaveDeviceInfoList = ManagerFactory.getDeviceManager()
                            .getSlaveDeviceInfos(LinkusApplication.getCurrentUser().userBareAddress, rosterItem.LID, deviceQrInfo);
                    // Only the first reported slave is kept. It replaces the cached one and is
                    // written to preferences for the next constructor to read.
                    if (slaveDeviceInfoList != null && slaveDeviceInfoList.size() > 0) {
                        slaveDeviceInfo = slaveDeviceInfoList.get(0);
                        PreferenceHelper.putString(context, "slaveDeviceInfo" + rosterItem.LID, JsonHelper.toJson(slaveDeviceInfo));
                    }
                    // With a null or empty list this falls back to the cached slave, so the check
                    // still runs on the last known type and version. With nothing cached, null is
                    // emitted.
                    if (slaveDeviceInfo != null) {
                        sub.onNext(ManagerFactory.getDeviceManager().checkDeviceFirmwareUpdate(String.valueOf(slaveDeviceInfo.Type), slaveDeviceInfo.Version));
                    }else {
                        sub.onNext(null);
                    }
                } catch (LinkusException e) {
                    sub.onError(e);
                }
            }
        });
    }

    public RosterItemDB getRosterItem() {
        return rosterItem;
    }

    public DeviceInfoDB getDeviceInfoDB() {
        return deviceInfoDB;
    }

    public SlaveDeviceInfo getSlaveDeviceInfo() {
        return slaveDeviceInfo;
    }

    /**
     * Returns the cached info, which loadDeviceInfo in DeviceVersionPresenter fetches when it is
     * null.
     */
    public DeviceInfo getDeviceInfo2() {
        return deviceInfo;
    }

}
