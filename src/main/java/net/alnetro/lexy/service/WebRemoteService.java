/*
 * Bridges the app's device, connection, BLE and skin managers to remote clients over an AIDL
 * binder. Clients call the binder's methods to send CWMP RPC requests over XMPP or BLE, look up
 * and bind barcodes, check firmware and skin updates, and read the login token. Each of these
 * works synchronously and answers through the AidlCallBack it was given: onMessage on success,
 * onResult with an error code and message on failure. Separately, the listeners registered in
 * onCreate turn incoming IQ packets, BLE notifications, skin changes, login, disconnects and
 * firmware status into calls on every registered WebNotify. Those calls always go through the
 * single-thread executor.
 */
package net.alnetro.lexy.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.alnetro.ble.manager.BleManager;
import net.alnetro.ble.manager.BleManager3;
import net.alnetro.ble.util.Base64Util;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.aidl.AidlCallBack;
import net.alnetro.lexy.aidl.WebAidlInterface;
import net.alnetro.lexy.aidl.WebNotify;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.lexy.bean.DeviceInfoDB;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.listener.SkinListener;
import net.alnetro.linkus.helper.JsonHelper;
import net.alnetro.linkus.helper.PreferenceHelper;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.bean.FirmwareUpdateInfo;
import net.alnetro.linkus.sdk.bean.SlaveDeviceInfo;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.DownloadResponse;
import net.alnetro.linkus.sdk.listener.BleValueUpdatedListener;
import net.alnetro.linkus.sdk.listener.DeviceFirmwareUpdateListener;
import net.alnetro.linkus.sdk.listener.SuccessListener;
import net.alnetro.linkus.sdk.manager.DeviceManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.manager.RosterManager;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.packet.IQ;

public class WebRemoteService extends Service {
    private static LinkusLogger logger = LinkusLogger.getLogger(WebRemoteService.class.getSimpleName());
    /**
     * One worker thread runs every broadcast in turn. RemoteCallbackList allows only one
     * beginBroadcast/finishBroadcast pass at a time, and events arrive from several manager
     * threads, so running them in sequence keeps passes from overlapping.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the remote WebNotify listeners. RemoteCallbackList drops a listener whose client
     * process dies, so entries do not outlive their clients.
     */
    private RemoteCallbackList<WebNotify> callbacks = new RemoteCallbackList<>();

    /**
     * Binder handed to every client in onBind. Each method delegates to a private method of the
     * service, which reports through the given AidlCallBack.
     */
    private WebAidlInterface.Stub binder = new WebAidlInterface.Stub() {

        @Override
        public String getWebData() throws RemoteException {
            // Stays null when the connection manager throws, so the caller gets null instead of an
            // exception.
            String token = null;
            try {
                token = ManagerFactory.getConnectionManager().getToken();
            } catch (LinkusException e) {
                logger.e(e);
            }
            return token;
        }

        @Override
        public void sendCwmprpcIQWithXmpp(String deviceId, int method, String query, AidlCallBack callback) throws RemoteException {
            logger.i("sendCwmprpcIQWithXmpp");
            sendCwmprpcIQ2(deviceId, method, query, callback);
        }

        @Override
        public void sendCwmprpcIQWithBle(String deviceId, int method, String query, AidlCallBack callback) throws RemoteException {
            logger.i("sendCwmprpcIQWithBLE");
            WebRemoteService.this.sendCwmprpcIQWithBle(deviceId, method, query, callback);

        }

        @Override
        public void queryBarcode(String bindingDeviceId, AidlCallBack callback) throws RemoteException {
            WebRemoteService.this.queryBarcode(bindingDeviceId, callback);
        }

        @Override
        public void bindBarcode(String bindingDeviceId, String barcode, int channelId, AidlCallBack callback) throws RemoteException {
            WebRemoteService.this.bindBarcode(bindingDeviceId, barcode, channelId, callback);
        }

        @Override
        public void checkFirmwareUpdate(String deviceId, boolean useLocal, int deviceType, AidlCallBack callback) throws RemoteException {
            WebRemoteService.this.checkFirmwareUpdate(deviceId, useLocal, deviceType, callback);
        }

        @Override
        public void checkSlaveFirmwareUpdate(String deviceId, AidlCallBack callback) throws RemoteException {
            WebRemoteService.this.checkSlaveFirmwareUpdate(deviceId, callback);
        }

        @Override
        public void checkSkinUpdate(long skinId, int deviceType, AidlCallBack callback) throws RemoteException {
            WebRemoteService.this.checkSkinUpdate(skinId, deviceType, callback);
        }

        // A null listener is ignored rather than passed to the callback list.
        @Override
        public void registerWebListener(WebNotify listener) {
            if (listener != null) {
                callbacks.register(listener);
            }
        }

        @Override
        public void unregisterWebListener(WebNotify listener) {
            if (listener != null) {
                callbacks.unregister(listener);
            }
        }
    };

    /**
     * Receives CWMP RPC IQs from the device manager, including replies to requests sent with
     * sendCwmprpcIQ2, and relays them to all listeners.
     */
    private SuccessListener<CwmprpcIQ> cwmprpcIQListener = new SuccessListener<CwmprpcIQ>() {

        @Override
        public void onSuccess(CwmprpcIQ t) {
            broadcastCwmprpcIQ(t);
        }
    };

    /**
     * Receives BLE characteristic values, which are Base64 text, and turns them into the same IQ
     * form the XMPP path delivers.
     */
    private BleValueUpdatedListener bleValueListener = new BleValueUpdatedListener() {

        @Override
        public void onBleValueUpdated(String macAddress, String sid, String cid, String value) {
            Log.d("onBleVersionUpdated:", "onBleVersionUpdated:" + "pid:" + macAddress + " sid:" + sid + " cid:" + cid
                    + " value:" + value);
            try {
                byte[] data = Base64Util.decodeBase64(value);
                // A null result means the bytes did not parse into an IQ, and nothing is
                // broadcast.
                CwmprpcIQ iq = BleManager3.getInstance().parseIq(data);
                if (iq != null) {
                    // A BLE packet carries no sender, so the MAC address is used as the sender.
                    // Listeners then get it in the same place an XMPP IQ carries its sender.
                    iq.setFrom(macAddress);
                    broadcastCwmprpcIQ(iq);
                }
            } catch (LinkusException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Selecting and applying a skin send the same notification: the skin's id through onTimeout.
     */
    private SkinListener skinChangeListener = new SkinListener() {

        @Override
        public void onSkinSelected(SkinInfo skin) {
            broadcastSkinId(skin.skin_id);
        }

        @Override
        public void onSkinApplied(SkinInfo skin) {
            broadcastSkinId(skin.skin_id);
        }
    };

    private SuccessListener<String> loginSuccessListener = new SuccessListener<String>() {

        @Override
        public void onSuccess(String t) {
            broadcastLoginSuccess();
        }
    };

    /**
     * Only closing events are relayed. Reconnection progress and results are ignored, so a
     * listener hears about a lost connection and learns of recovery only through a later login
     * success.
     */
    private ConnectionListener connectionListener = new ConnectionListener() {

        @Override
        public void reconnectionSuccessful() {
        }

        @Override
        public void reconnectionFailed(Exception e) {
        }

        @Override
        public void reconnectingIn(int seconds) {
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            broadcastConnectionClosed();
        }

        @Override
        public void connectionClosed() {
            broadcastConnectionClosed();
        }
    };

    private DeviceFirmwareUpdateListener firmwareUpdateListener = new DeviceFirmwareUpdateListener() {

        @Override
        public void onResponse(String deviceId, DownloadResponse response) {
            // Only the status field of the download response is passed on, with the device id.
            broadcastFirmwareUpdate(deviceId, response.status);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Every listener added here is removed in onDestroy. Keep the two lists matched, or the
        // managers will keep this service's listeners and call into a destroyed service.
        super.onCreate();

        // 添加IQ包回调
        ManagerFactory.getDeviceManager().addCwmprpcIQListener(cwmprpcIQListener);
        // 注册BLE数据接收回调
        BleManager.getInstance().addValueUpdatedListener(bleValueListener);
        // 注册皮肤更换事件
        DaoFactory.getExtraDao().addListener(skinChangeListener);
        // 注册连接状态切换事件
        ManagerFactory.getConnectionManager().addConnectionListener(connectionListener);
        // 注册自动登录成功
        ManagerFactory.getConnectionManager().addLoginSuccessListener(loginSuccessListener);

        // 注册固件升级状态监听事件
        ManagerFactory.getDeviceManager().addFirmwareUpdateListener(firmwareUpdateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 删除IQ包回调
        ManagerFactory.getDeviceManager().removeCwmprpcIQListener(cwmprpcIQListener);
        // 反注册BLE数据接收回调
        BleManager.getInstance().removeValueUpdatedListener(bleValueListener);
        // 反注册皮肤更换事件
        DaoFactory.getExtraDao().removeListener(skinChangeListener);
        // 反注册连接状态切换事件
        ManagerFactory.getConnectionManager().removeConnectionListener(connectionListener);
        // 反注册自动登录成功
        ManagerFactory.getConnectionManager().removeLoginSuccessListener(loginSuccessListener);

        // 反注册固件升级状态监听事件
        ManagerFactory.getDeviceManager().removeFirmwarUpdateListener(firmwareUpdateListener);
        // Runs after every listener is removed. Broadcasts already queued still run, but the
        // executor refuses new tasks.
        executor.shutdown();
    }

    /**
     * Registers the barcode with the server first and updates the local record only if that
     * succeeds. A LinkusException leaves the stored record untouched and goes back to the caller
     * as onResult with its code and message.
     */
    private void bindBarcode(String deviceId, String barcode, int channelId, final AidlCallBack callback)
            throws RemoteException {
        try {
            // Needs a logged-in user, since getCurrentUser().uid is read here.
            ApiFactory.getDeviceApi().addDevice(barcode, deviceId, LinkusApplication.getCurrentUser().uid, channelId);
            DeviceInfoDB deviceInfo = DaoFactory.getDeviceDao().getDevice(deviceId);
            // An unknown device gets a fresh record holding only its id and barcode. A known
            // record keeps its other fields and only the barcode changes.
            if (deviceInfo == null) {
                deviceInfo = new DeviceInfoDB(deviceId);
                deviceInfo.barcode = barcode;
            } else {
                deviceInfo.barcode = barcode;
            }
            DaoFactory.getDeviceDao().saveOrUpdate(deviceInfo);
            // A null message means success; there is no payload.
            callback.onMessage(null);
        } catch (LinkusException e) {
            callback.onResult(e.getCode(), e.getMessage());
        }
    }

    /**
     * Reads from the local cache first and falls back to the server. For example, a stored barcode
     * such as "ABC123" is returned without a network call. An empty or missing barcode is fetched,
     * saved (a record is created if needed) and then returned.
     */
    private void queryBarcode(String deviceId, AidlCallBack callback) throws RemoteException {
        try {
            DeviceInfoDB deviceInfo = DaoFactory.getDeviceDao().getDevice(deviceId);
            if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.barcode)) {
                callback.onMessage(deviceInfo.barcode);
            } else {
                String barcode = ApiFactory.getDeviceApi().getDeviceBarcode(deviceId);
                if (deviceInfo == null) {
                    deviceInfo = new DeviceInfoDB(deviceId);
                }
                // The fetched value is stored as received, so an empty server answer is cached
                // too, and the next query asks the server again.
                deviceInfo.barcode = barcode;
                DaoFactory.getDeviceDao().saveOrUpdate(deviceInfo);
                callback.onMessage(barcode);
            }
        } catch (LinkusException e) {
            callback.onResult(e.getCode(), e.getMessage());
        }
    }

    /**
     * Builds an XMPP CWMP RPC IQ from the current user to the device and sends it. Method 1 makes
     * a SET and any other value a GET; for example, 0 or 2 both give a GET.
     */
    private void sendCwmprpcIQ2(String deviceId, int method, String query, AidlCallBack callback) throws RemoteException {
        try {
            CwmprpcIQ iq;
            if (method == 1) {
                iq = DeviceManager.createCwmprpcIQ(LinkusApplication.getCurrentUser().userBareAddress, deviceId,
                        IQ.Type.SET);
            } else {
                iq = DeviceManager.createCwmprpcIQ(LinkusApplication.getCurrentUser().userBareAddress, deviceId,
                        IQ.Type.GET);
            }
            // The query string is used as given and not checked here.
            iq.setCwmprpcQueryStr(query);
            // A device reached over the LAN needs the id and password its QR code stored.
            DeviceInfoDB deviceInfo = DaoFactory.getDeviceDao().getDevice(deviceId);
            ManagerFactory.getDeviceManager().sendCwmprpcIQ(iq, deviceInfo == null ? null : deviceInfo.getDeviceQrInfo());
            // This success means only that the IQ was sent. The device's reply comes later through
            // cwmprpcIQListener and reaches clients through WebNotify.onMessage.
            callback.onMessage(null);
        } catch (LinkusException e) {
            callback.onResult(e.getCode(), e.getMessage());
        }
    }

    /**
     * Writes the encoded request to the device's BLE characteristic and reports success at once.
     * The reply arrives asynchronously through bleValueListener. No LinkusException is caught
     * here, so only RemoteException can leave this method.
     */
    private void sendCwmprpcIQWithBle(String macAddress, int method, String query, AidlCallBack callback)
            throws RemoteException {
        byte[] data = BleManager3.getInstance().buildRequestBytes(method, query);
        BleManager.getInstance().writeCharacteristic(macAddress, data);
        callback.onMessage(null);
    }

    /**
     * Reads the device's current software version and then asks the device manager which firmware
     * updates apply to that version and device type.
     */
    private void checkFirmwareUpdate(String productId, boolean isLocal, int deviceType, AidlCallBack callback) throws RemoteException {
        try {
            String version;
            // Choosing local reads the parameter directly from the device; otherwise it is
            // requested over XMPP as the current user.
            if (isLocal) {//局域网检查
                version = ManagerFactory.getDeviceManager().sendGetRealData(productId,
                        "Device.DeviceInfo.SoftwareVersion");
            } else {//通过xmpp检查
                version = ManagerFactory.getDeviceManager().sendGetParameterValue(
                        LinkusApplication.getCurrentUser().userBareAddress, productId,
                        "Device.DeviceInfo.SoftwareVersion");
            }
            // The callback is answered only when a version came back. An empty version ends the
            // method without calling onMessage or onResult.
            if (!TextUtils.isEmpty(version)) {
                DeviceInfoDB deviceInfo = DaoFactory.getDeviceDao().getDevice(productId);
                // The version is cached only on an existing record; no record is created for an
                // unknown device.
                if (deviceInfo != null) {
                    deviceInfo.firmwareversion = version;
                    DaoFactory.getDeviceDao().saveOrUpdate(deviceInfo);
                }
                List<FirmwareUpdateInfo> updateInfo = ManagerFactory.getDeviceManager().checkDeviceFirmwareUpdate(
                        String.valueOf(deviceType), version);
                // The TypeToken supplies the generic list type to Gson, so each element is written
                // as a FirmwareUpdateInfo.
                callback.onMessage(JsonHelper.toJson(updateInfo, new TypeToken<ArrayList<FirmwareUpdateInfo>>() {
                }.getType()));
            }
        } catch (LinkusException e) {
            callback.onResult(e.getCode(), e.getMessage());
        }
    }

    /**
     * Fetches the slave devices behind the given device over XMPP and checks firmware updates for
     * the first one only, using its own type and version.
     */
    private void checkSlaveFirmwareUpdate(String productId, AidlCallBack callback) throws RemoteException {
        try {
            ArrayList<SlaveDeviceInfo> slaveDeviceInfos = ManagerFactory.getDeviceManager().getSlaveDeviceInfos(
                    LinkusApplication.getCurrentUser().userBareAddress, productId, null);
            SlaveDeviceInfo slaveDeviceInfo = null;
            if (slaveDeviceInfos != null && slaveDeviceInfos.size() > 0) {
                slaveDeviceInfo = slaveDeviceInfos.get(0);

                // Stores the first slave's info as JSON under a key made from "slaveDeviceInfo"
                // plus the product id, so each device has its own entry.
                PreferenceHelper.putString(LinkusApplication.getInstance(), "slaveDeviceInfo" + productId,
                        JsonHelper.toJson(slaveDeviceInfo));
                SlaveDeviceInfo slaveDeviceInfoTemp = JsonHelper.fromJson(
                        PreferenceHelper.getString(LinkusApplication.getInstance(), "slaveDeviceInfo" + productId),
                        SlaveDeviceInfo.class);
                logger.e("slaveDeviceInfoTemp: " + slaveDeviceInfoTemp);
            }
            // With no slave devices, null or an empty list, the caller gets onMessage(null)
            // instead of an update list.
            if (slaveDeviceInfo != null) {
                List<FirmwareUpdateInfo> slaveDeviceFirmwareUpdateInfo = ManagerFactory.getDeviceManager()
                        .checkDeviceFirmwareUpdate(String.valueOf(slaveDeviceInfo.Type), slaveDeviceInfo.Version);
                callback.onMessage(JsonHelper.toJson(slaveDeviceFirmwareUpdateInfo,
                        new TypeToken<ArrayList<FirmwareUpdateInfo>>() {
                        }.getType()));
            } else {
                callback.onMessage(null);
            }
        } catch (LinkusException e) {
            callback.onResult(e.getCode(), e.getMessage());
        }
    }

    /**
     * Finds out whether a newer version of a skin exists on the server. onMessage(null) means an
     * update is available. Matching versions send nothing back, and a missing skin gives error
     * code -1000.
     */
    private void checkSkinUpdate(long skinId, int skinType, AidlCallBack callback) throws RemoteException {
        SkinInfo skin = DaoFactory.getExtraDao().getById(skinId);
        HashSet<Long> skinIds = new HashSet<>();
        // If the requested skin is unknown or not installed, the skin loaded for the given type is
        // checked instead, and its id is sent.
        if (skin == null || !skin.isInstalled()) {
            skin = DaoFactory.getExtraDao().loadSkinInfo(LinkusApplication.getInstance(), skinType);
            if (skin == null) {
                callback.onResult(-1000, "No Skin Info In Local!");
                return;
            } else {
                skinIds.add(skin.skin_id);
            }
        } else {
            skinIds.add(skinId);
        }
        //检查更新时可以一次性请求多个皮肤版本信息
        try {
            List<SkinInfo> skinList = ApiFactory.getDeviceApi().getInstalledLatestSkins(skinIds);
            for (SkinInfo tempSkin : skinList) {
                // Only the server entry with the checked skin's id counts. A different
                // skin_version string, higher or lower, is treated as an update; equal strings do
                // nothing.
                if (skin.skin_id == tempSkin.skin_id && !tempSkin.skin_version.equals(skin.installedVersion)) {
                    callback.onMessage(null);
                }
            }
        } catch (LinkusException e) {
            callback.onResult(e.getCode(), e.getMessage());
        }
    }

    /**
     * Sends the sender's bare id and the IQ's child XML to every listener. A RemoteException from
     * one listener is logged, and the loop goes on to the rest.
     */
    private void broadcastCwmprpcIQ(final CwmprpcIQ iq) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // beginBroadcast takes a snapshot of the registered listeners. finishBroadcast
                // must follow on every path, or the next beginBroadcast fails.
                int count = callbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onMessage(RosterManager.parseBareLID(iq.getFrom()),
                                iq.getChildElementXML());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        });
    }

    /**
     * Sends the skin id through each listener's onTimeout, on the executor like the other
     * broadcasts.
     */
    private void broadcastSkinId(final long skinId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int count = callbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onTimeout(skinId);

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        });
    }

    /**
     * Calls onReady on each listener after a login succeeds, including automatic logins.
     */
    private void broadcastLoginSuccess() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int count = callbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onReady();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        });
    }

    /**
     * Calls onDisconnect on each listener, whether the connection closed normally or on an error.
     */
    private void broadcastConnectionClosed() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int count = callbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onDisconnect();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        });
    }

    /**
     * Sends the device id and download status to each listener. The same pass pattern keeps a
     * failing client from stopping delivery to the others.
     */
    private void broadcastFirmwareUpdate(final String productId, final int state) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int count = callbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        callbacks.getBroadcastItem(i).onStatusChanged(productId, state);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                callbacks.finishBroadcast();
            }
        });
    }
}
