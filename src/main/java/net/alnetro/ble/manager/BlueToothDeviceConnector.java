/*
 * Manages one Bluetooth LE GATT connection. It connects to an address, finds a fixed service,
 * turns on notifications on that service's FF02 characteristic, and routes every notification
 * either into device identification (until the device is trusted) or into a per-service value
 * cache that is reported to BleManager. Writes go through a single-thread executor so they leave
 * one at a time, and a shared scheduler polls RSSI and runs the firmware transfer. The firmware
 * path runs startOtaUpdate, then FileTransferTask, then startOta, repeated sendOtaRequest calls,
 * and finally verifyFileCrc; each step writes to FF12/FF01 and then polls the volatile
 * otaBlockBytes, which the notification callback fills from FF12/FF02. disconnect releases the
 * executor, RSSI polling, OTA task and GATT handle, and several paths can repeat it because each
 * release checks for null first.
 */
package net.alnetro.ble.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.alnetro.ble.bean.BLEDeviceInfo;
import net.alnetro.ble.util.Base64Util;
import net.alnetro.ble.util.FileCrc32Util;
import net.alnetro.ble.util.HexUtils;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.manager.PresenceManager;

/**
 * 蓝牙处理类
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class BlueToothDeviceConnector {

    private static LinkusLogger LOG = LinkusLogger.getLogger(BlueToothDeviceConnector.class.getSimpleName());

    public enum BluetoothPairingState {
        BluetoothPairingState_NONE,
        BluetoothPairingState_BEGIN,
        BluetoothPairingState_END
    }

    /**
     * Static, so one pool of five threads serves every connector: RSSI polling, the OTA transfer
     * task and the reply-wait callables all run here. The transfer task blocks on a callable it
     * submitted to this same pool, so each transfer holds two threads while it waits.
     */
    private static final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(5);

    /**
     * False until processDeviceInfo sees the expected model or the caller passes true to connect.
     * It decides whether notifications are parsed as identification replies or cached as data, and
     * whether a disconnect reports presence or an error.
     */
    private boolean trustDevice = false;

    private int connectMode = 0;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt bluetoothGatt = null;
    private BluetoothDevice bluetoothDevice;
    private String deviceAddress;
    /**
     * Set to CONNECTING by connect, to CONNECTED by the callback, and back to DISCONNECTED by the
     * callback, disconnect and resetBle; isConnected reads only this field.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    private BleManager bleManager;
    /**
     * Holds the latest FF12/FF02 notification while an OTA task runs. It is volatile because the
     * GATT callback thread writes it while scheduler threads poll it; the transfer sets it to null
     * before each request so a poll cannot match the previous reply.
     */
    private volatile byte[] otaBlockBytes;
    private Future<?> otaFuture;
    private Future<?> rssiFuture;
    /**
     * Created lazily by queueCharacteristicWrite and shut down and nulled by disconnect, so the
     * first write after a reconnect builds a fresh one.
     */
    private ExecutorService writeExecutor;

    /**
     * Outer key is the short service id, inner key the short characteristic id, and the value is
     * the Base64 form of the last bytes seen or written. Keys are stored exactly as passed and
     * looked up case-sensitively, so notification keys are upper case (from toShortUuid) while
     * write-cached keys keep the caller's case.
     */
    private Map<String, HashMap<String, String>> characteristicValues = new HashMap<String, HashMap<String, String>>();

    private Context context;

    /**
     * The null check always passes here because the field starts null. If getDefaultAdapter
     * returns null, connect and queueCharacteristicWrite refuse to work.
     */
    protected BlueToothDeviceConnector(Context context) {
        this.context = context;
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        bleManager = BleManager.getInstance();
    }

    /**
     * Turns RSSI into a distance as 10^((|rssi| - 49) / 40). For example, rssi -69 gives (69 - 49)
     * / 40 = 0.5, so about 3.16; rssi -49 gives 1.0, and any weaker signal gives more than 1. A
     * positive input is used as is.
     */
    private float calculateDistance(int rssi) {
        rssi = rssi < 0 ? Math.abs(rssi) : rssi;
        int modePower = 49;
        float result = (float) Math.pow(10, (rssi - modePower) / (10 * 4f));
        return result;
    }

    /**
     * 连接蓝牙，连接成功后开启 FF02 notify
     */
    public synchronized boolean connect(boolean isTrust, final String address, int connectMode) {
        // Both flags are stored before validation, so even a rejected call changes trustDevice for
        // later callbacks.
        this.trustDevice = isTrust;
        this.connectMode = connectMode;
        if (bluetoothAdapter == null || address == null) {
            LOG.e("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Only a repeat connect to the same address closes the old GATT handle before a new one is
        // opened.
        if (this.deviceAddress != null && address.equals(this.deviceAddress) && bluetoothGatt != null) {
            // Previous connection exists, close it first
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        bluetoothDevice = device;
        if (device == null) {
            LOG.e("Device not found.  Unable to connect.");
            return false;
        }
        // We want to connect to the GATT Server on the device
        bluetoothGatt = device.connectGatt(context, false, gattCallback);
        if (bluetoothGatt == null) {
            return false;
        }

        LOG.d("Trying to create a new connection.");
        // The address is recorded only after a non-null handle, so a failed attempt keeps the
        // previous address.
        this.deviceAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * Serialises writes on one worker thread and sleeps 300 ms after each, so queued writes go out
     * in submission order at least that far apart. The runnable reads bluetoothGatt when it runs,
     * not when it is queued.
     */
    public synchronized void queueCharacteristicWrite(final BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LOG.e("BluetoothAdapter not initialized");
            return;
        }
        if (writeExecutor == null || writeExecutor.isShutdown()) {
            writeExecutor = Executors.newFixedThreadPool(1);
        }
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The boolean only says the write was started; the outcome comes back in
                // onCharacteristicWrite.
                boolean isWrite = bluetoothGatt.writeCharacteristic(characteristic);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LOG.w("------------write Characteristic: " + isWrite);
            }
        });
    }

    /**
     * GATT 事件回调
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // A successful CONNECTED starts service discovery and RSSI polling, then registers this
        // connector with BleManager, either promoted with presence available (trusted) or added
        // while identification is pending. Any failed status, or success with DISCONNECTED, tears
        // down through disconnect and then onDisconnected.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The discovery result arrives in onServicesDiscovered, which enables
                    // notifications and so starts the identification exchange.
                    boolean isDiscoverService = bluetoothGatt.discoverServices();

                    connectionState = BluetoothProfile.STATE_CONNECTED;
                    startRssiReading();

                    LOG.e("onConnectionStateChange: Attempting to start service discovery:" + isDiscoverService);
                    if (bluetoothDevice == null) {
                        LOG.d("mBluetoothDevice is null");
                    }
                    // A trusted device skips the version exchange, so its presence is published
                    // right away.
                    if (trustDevice) {
                        LOG.d("device is connected");
                        bleManager.promoteConnector(bluetoothDevice.getAddress(), BlueToothDeviceConnector.this);
                        RosterItem item = buildRosterItem();
                        item.presenceType = PresenceManager.getAvailablePresence().getType().name();
                        LOG.d("item.presenceType istrust: " + item.presenceType);
                        bleManager.notifyPresenceChanged(item);
                    } else {
                        // An untrusted connector stays registered until identification succeeds,
                        // or until discovery, the descriptor write or the link fails.
                        bleManager.addConnector(bluetoothDevice.getAddress(), BlueToothDeviceConnector.this);
                    }

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    //disconnected
                    connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    LOG.e("onConnectionStateChange: failed to connect to device!");

                    // disconnect runs before onDisconnected, and onDisconnected calls it again;
                    // the second call finds everything already nulled and does nothing more.
                    disconnect();
                    onDisconnected(status);
                }
            } else {
                LOG.d("onConnectionStateChange received:" + status);
                connectionState = BluetoothProfile.STATE_DISCONNECTED;

                disconnect();
                onDisconnected(status);
            }

        }

        // Looks up BleManager's service and its FF02 characteristic and enables notifications on
        // it. A missing service or characteristic only logs and leaves the link open without
        // notifications, while a failed discovery removes and disconnects an untrusted connector.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (bluetoothGatt == null) {
                    LOG.d("gattService not found !");
                } else {
                    BluetoothGattService gattService = bluetoothGatt.getService(BleManager.BleUuids.SERVICE_UUID);
                    if (gattService == null) {
                        LOG.d("gattService not found !");
                        return;
                    }

                    // The full 128-bit form of the short id FF02 on the Bluetooth base UUID.
                    BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
                    if (characteristic == null) {
                        LOG.d("characteristic not found !");
                        return;
                    }
                    setNotification(characteristic, true);
                }
            } else {
                bleManager.notifyError("发现服务失败：" + status);
                if (!trustDevice) {
                    bleManager.removeConnector(deviceAddress);
                    disconnect();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

        }

        // Only logs; writes issued through queueCharacteristicWrite get no retry or reply handling
        // here.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String tempUuid = characteristic.getUuid().toString();
                String tempShortUuid = toShortUuid(tempUuid);
                LOG.w("----write Characteristic callback: " + tempShortUuid + "----" + HexUtils.toHexString(characteristic.getValue()));
            } else {
                LOG.d("----write Characteristic callback fail ");
            }
        }

        // Every notification from a characteristic with notifications enabled goes through
        // onCharacteristicNotify on the GATT callback thread.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            onCharacteristicNotify(characteristic);
        }

        // Success on the configuration descriptor write means notifications are live. An untrusted
        // device is then sent the version request, whose reply reaches processDeviceInfo, and
        // notifyDeviceRemoved is called at this point. A failed write disconnects an untrusted
        // device and leaves a trusted one connected.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor
                descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                LOG.d("onDescriptorWrite GATT_SUCCESS");
                if (!trustDevice) {
                    byte[] buf = BleManager3.getInstance().getVersionBytes();
                    bleManager.writeCharacteristic(deviceAddress, buf);
                    bleManager.notifyDeviceRemoved(deviceAddress);
                }
            } else {
                if (!trustDevice) {
                    disconnect();
                }
                LOG.w("onDescriptorWrite fail:" + descriptor.getUuid().toString());
            }
        }

        // Fired by the two-second poll from startRssiReading; a failed read is dropped without
        // notifying.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                float distance = calculateDistance(rssi);
                LOG.v("onReadRemoteRssi:" + rssi + " --distance:" + distance);
                bleManager.notifyDistanceChanged(deviceAddress, distance);
            }
        }
    };

    /**
     * Keeps the first dash-separated group and, when that group is 8 characters, its last four.
     * For example, 0000ff02-0000-1000-8000-00805f9b34fb gives 0000ff02, then ff02, returned as
     * FF02. A string without dashes is treated as one group, and groups of other lengths are
     * returned whole in upper case.
     */
    public String toShortUuid(String uuid) {
        String strs[] = uuid.split("-");
        if (strs.length > 0) {
            uuid = strs[0];
            if (uuid.length() == 8) {
                uuid = uuid.substring(4, 8);
            }
        }
        return uuid.toUpperCase();
    }

    /**
     * 对蓝牙数据返回的值进行处理 ,包括扫描到的设备信息，升级数据反馈数据，信道FF02的值。
     */
    public void onCharacteristicNotify(final BluetoothGattCharacteristic characteristic) {

        // Runs on the GATT callback thread. An untrusted device has every notification treated as
        // an identification reply, while a trusted one has it treated as data.
        String tempUuid = characteristic.getUuid().toString();
        String tempShortUuid = toShortUuid(tempUuid);
        byte[] buf = characteristic.getValue();
        String value = HexUtils.toHexString(buf);
        LOG.w("----characteristic: " + tempShortUuid + "---" + value + "----");

        if (trustDevice) {
            processCharacteristicData(characteristic, tempShortUuid, buf);
        } else {
            processDeviceInfo(buf);
        }
    }

    /**
     * Parses the reply with BleManager3. If the model value contains the expected substring, the
     * connector becomes trusted, the device is announced and the scan state is reported. A null
     * result or another model leaves the device untrusted and changes nothing, and a parse
     * exception makes bleManager forget the device.
     */
    private void processDeviceInfo(byte[] buf) {
        try {
            Map<String, String> result = BleManager3.getInstance().parseResponse(buf);
            if (result != null) {
                LOG.d("buf:" + Arrays.toString(buf) + " result:" + result.toString());
                String modelName = null;
                String versionName = null;

                if (result.containsKey("D.AP.Model")) {
                    modelName = result.get("D.AP.Model");
                }

                if (result.containsKey("D.AP.Version")) {
                    versionName = result.get("D.AP.Version");
                }
                LOG.d("model:" + modelName + " version:" + versionName);
                if (modelName != null && modelName.contains("KJ105")) {
                    // Set before onDeviceIdentified so later notifications on this connection go
                    // to processCharacteristicData.
                    trustDevice = true;
                    onDeviceIdentified(modelName, versionName);
                    bleManager.notifyScanStateChanged(true);
                }
            }
        } catch (LinkusException e) {
            bleManager.forgetDevice(deviceAddress);
            e.printStackTrace();
        }
    }

    /**
     * tempUuid here is already the short id. While an OTA runs, notifications from FF02 under
     * service FF12 only replace otaBlockBytes for the polling waits; every other notification, and
     * all of them when no OTA runs, is Base64-encoded into the cache and reported. Any exception,
     * including one from the service lookup, is printed and the notification is dropped.
     */
    private void processCharacteristicData(BluetoothGattCharacteristic characteristic, String tempUuid, byte[] buf) {
        String sid;
        try {
            sid = toShortUuid(characteristic.getService().getUuid().toString());
            LOG.d("uuid:" + tempUuid + " sid:" + sid);
            LOG.d("isOTAStarted():" + isOtaRunning());

            if (isOtaRunning() && tempUuid.equalsIgnoreCase("FF02") && (sid.equalsIgnoreCase("FF12"))) {
                //ota data notification
                otaBlockBytes = buf;
                LOG.d("blockNumByte:" + HexUtils.toHexString(otaBlockBytes));
            } else {
                cacheCharacteristicValue(sid, tempUuid, Base64Util.encodeBase64(buf));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设备识别成功后，通知发现设备并加入设备列表
     */
    public void onDeviceIdentified(String modelName, String version) {
        // Builds the roster entry and a BLEDeviceInfo from the same data, with the device address
        // serving as both LID and mac_address. Device found is reported before the roster add.
        RosterItem item = buildRosterItem();
        item.presenceType = PresenceManager.getAvailablePresence().getType().name();
        item.devicetype = 2003;

        BLEDeviceInfo info = new BLEDeviceInfo();
        info.LID = item.LID;
        info.name = item.name;
        info.devicetype = item.devicetype;
        info.presenceType = item.presenceType;
        info.modelname = modelName;
        info.firmwareversion = version;
        info.mac_address = item.LID;

        bleManager.notifyDeviceFound(info);
        bleManager.addDevice(item);
    }

    /**
     * Reads bluetoothDevice, which connect sets before calling connectGatt; the address becomes
     * the roster id.
     */
    private RosterItem buildRosterItem() {
        RosterItem item = new RosterItem(bluetoothDevice.getAddress());
        item.name = bluetoothDevice.getName();
        LOG.e(item.name);
        item.devicetype = 2003;
        return item;
    }

    /**
     * A trusted device is reported unavailable and keeps its connector registration; otherwise the
     * connector is removed and the status code is reported as a connection failure. It ends with
     * disconnect, so reaching it after disconnect already ran does nothing more.
     */
    private void onDisconnected(int status) {
        LOG.d("mBluetoothDevice is null? " + (bluetoothDevice == null) + " isTrustDevice:" + trustDevice);

        if (bluetoothDevice != null && trustDevice) {
            RosterItem item = buildRosterItem();
            item.presenceType = PresenceManager.getUnavailablePresence().getType().name();
            LOG.d("item.presenceType isNotTrust: " + item.presenceType);
            bleManager.notifyPresenceChanged(item);
        } else {
            bleManager.removeConnector(deviceAddress);
            bleManager.notifyError("连接失败：" + status);
        }
        disconnect();
    }

    /**
     * @param characteristic 蓝牙特征
     * @param enable         flag
     *                       通过UUID获取对应的Descriptor,最后往这个Descriptor写入一些值即可(这里是一些Notify标记信息)。
     */
    public void setNotification(final BluetoothGattCharacteristic characteristic, boolean enable) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            LOG.e("BluetoothAdapter not initialized");
            return;
        }

        // Both sides must be set. setCharacteristicNotification only enables local delivery, and
        // the write to the standard 0x2902 configuration descriptor tells the device to send. That
        // write's result arrives in onDescriptorWrite; a characteristic without the descriptor
        // gets local delivery only and no callback.
        bluetoothGatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor != null) {
            if (enable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            boolean writeDescriptor = bluetoothGatt.writeDescriptor(descriptor);
            LOG.w("setCharacteristicNotification write descriptor" + writeDescriptor +
                    characteristic.getUuid().toString());
        }
    }

    /**
     * Matches the service and characteristic by short id, ignoring case, and returns the first
     * match in discovery order. It returns null when not connected, before discovery completes, or
     * when nothing matches.
     */
    public BluetoothGattCharacteristic findCharacteristic(String serviceId, String cid) {
        BluetoothGattCharacteristic characteristic = null;
        if (bluetoothGatt != null) {
            for (BluetoothGattService service : bluetoothGatt.getServices()) {
                String realServiceId = toShortUuid(service.getUuid().toString());
                if (serviceId.equalsIgnoreCase(realServiceId)) {
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        String realCid = toShortUuid(c.getUuid().toString());
                        if (cid.equalsIgnoreCase(realCid)) {
                            return c;
                        }
                    }
                }
            }
        }
        return characteristic;
    }

    /**
     * 直接从缓存的特征值取值
     *
     * @param serviceId service id
     * @param cid       characteristic id
     * @return the characteristic value
     */
    public String getCharacteristicValue(String serviceId, String cid) {
        // Reads only the cache, never the device. It returns null for null ids or when nothing is
        // cached, and keys must match the stored case exactly.
        String value = null;
        if (serviceId != null && cid != null) {
            HashMap<String, String> vals = characteristicValues.get(serviceId);
            if (vals != null) {
                value = vals.get(cid);
            }
        }
        return value;
    }

    /**
     * Creates the inner map the first time a service is seen and overwrites any earlier value for
     * the characteristic. Every update is reported to bleManager, including values cached from
     * local writes.
     */
    private void cacheCharacteristicValue(String serviceId, String characteristicUuid, String base64Value) {
        HashMap<String, String> vals = characteristicValues.get(serviceId);
        if (vals == null) {
            vals = new HashMap<String, String>();
            characteristicValues.put(serviceId, vals);
        }
        vals.put(characteristicUuid, base64Value);
        bleManager.notifyValueUpdated(deviceAddress, serviceId, characteristicUuid, base64Value);
    }


    /**
     * @param sid   service id
     * @param cid   characteristic id
     * @param value bytes写入数据
     */
    public void writeCharacteristic(String sid, String cid, byte[] value) {
        // An uncached write: the value is sent, but getCharacteristicValue will not return it.
        writeCharacteristic(sid, cid, value, false);
    }

    /**
     * @param sid   service id
     * @param cid   characteristic id
     * @param value bytes
     *              cache是否缓存 操作值
     */
    public void writeCharacteristic(String sid, String cid, byte[] value, boolean cache) {
        if (cid == null || value == null) {
            LOG.d("cid is null ,or value is null");
            return;
        }

        // Returns quietly, only logging, when not connected or when the ids are not on the device.
        BluetoothGattCharacteristic characteristic = findCharacteristic(sid, cid);
        if (characteristic == null) {
            LOG.e("SID: " + sid + "; cid: " + cid + ";  BluetoothGattCharacteristic not exsit");
            return;
        }
        // The value is stored on the characteristic object and the write is queued; this method
        // returns before the write is sent.
        characteristic.setValue(value);
        queueCharacteristicWrite(characteristic);
        try {
            // Caching happens at once, before the queued write is sent, and does not depend on its
            // outcome.
            if (cache) {
                String base64Value = Base64Util.encodeBase64(value);
                LOG.e("writeCharacteristicValueBase64: " + base64Value);
                cacheCharacteristicValue(sid, cid, base64Value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only after the callback saw CONNECTED; a successful connect call alone still reports
     * false.
     */
    public boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    // 连接期间定时读取 RSSI，onReadRemoteRssi 据此通知防丢距离
    private void startRssiReading() {
        // Cancels any earlier poll so reconnects do not stack pollers, then reads RSSI every 2
        // seconds after an initial 2-second delay.
        if (rssiFuture != null) {
            rssiFuture.cancel(true);
        }
        rssiFuture = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Reads the field once, so a disconnect between the null check and the call cannot
                // null it in between.
                BluetoothGatt gatt = bluetoothGatt;
                if (gatt != null) {
                    gatt.readRemoteRssi();
                }
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    /**
     * Steps run in this order: stop RSSI polling, drop pending writes, cancel the OTA task, then
     * close the GATT handle. Each step checks for null, so repeated calls do nothing extra, and
     * connectionState is reset only when a handle was open.
     */
    public void disconnect() {
        if (rssiFuture != null) {
            rssiFuture.cancel(true);
            rssiFuture = null;
        }
        if (writeExecutor != null) {
            writeExecutor.shutdownNow();
            writeExecutor = null;
        }
        stopOtaTask();

        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            LOG.d("mBluetoothGatt close ");
        }
    }

    /**
     * Sends the start command to FF12/FF01, then waits up to 10 s, polling otaBlockBytes every 300
     * ms, for a reply whose D.AP.StartSendData is 0. Both arguments are narrowed to short first,
     * so only their low 16 bits reach the packet builder. Interruption or cancellation maps to
     * -1000, and a timeout or a parse exception inside the wait maps to -1015. The waiting
     * callable is always cancelled on exit.
     */
    public Boolean startOta(int packetLen, long fileSize) throws LinkusException {
        byte[] sendData = BleManager3.getInstance().buildStartSendData((short) packetLen, (short) fileSize);
        writeCharacteristic("FF12", "FF01", sendData);
        Future<Boolean> future = scheduler.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws InterruptedException, LinkusException {
                return waitForReply();
            }

            public Boolean waitForReply() throws InterruptedException, LinkusException {
                while (!isStartUpgradeOk(otaBlockBytes)) {
                    Thread.sleep(300);
                }
                return true;
            }

        });
        try {
            return future.get(10000, TimeUnit.MILLISECONDS);
        } catch (CancellationException e) {
            throw new LinkusException(-1000);
        } catch (InterruptedException e) {
            throw new LinkusException(-1000);
        } catch (ExecutionException e) {
            throw new LinkusException(-1015);
        } catch (TimeoutException e) {
            throw new LinkusException(-1015);
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Sends one block and waits up to 1 s, polling every 100 ms, for any reply carrying
     * D.AP.SendData, whatever its value. On timeout it resends the same block with times + 1.
     * Starting from 0, that allows the first send plus three resends, and the fourth timeout
     * (times becoming 4) throws -1015 out through each enclosing call.
     */
    public Boolean sendOtaRequest(byte[] transferData, int times) throws LinkusException {

        byte[] sendData = BleManager3.getInstance().buildSendData(transferData);
        LOG.d("sendOTARequest:" + HexUtils.toHexString(sendData));
        writeCharacteristic("FF12", "FF01", sendData);
        Future<Boolean> future = scheduler.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws InterruptedException, LinkusException {
                return waitForReply();
            }

            public Boolean waitForReply() throws InterruptedException, LinkusException {
                while (!isUpgradeReplyOk(otaBlockBytes)) {
                    Thread.sleep(100);
                }
                return true;
            }
        });

        try {
            return future.get(1000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            times++;
            LOG.d("times:" + times);
            if (times > 3) {
                throw new LinkusException(-1015);
            } else {
                sendOtaRequest(transferData, times);
            }
        } catch (CancellationException e) {
            throw new LinkusException(-1000);
        } catch (InterruptedException e) {
            throw new LinkusException(-1000);
        } catch (ExecutionException e) {
            throw new LinkusException(-1015);
        } finally {
            future.cancel(true);
        }
        return false;
    }

    /**
     * The CRC32 of the whole file is cast to int for the done packet, which keeps all 32 bits. The
     * wait polls otaBlockBytes without pausing until D.AP.SendDataDone is 0, bounded by the 10 s
     * get.
     */
    public Boolean verifyFileCrc(String filePath) throws IOException, LinkusException {
        long crcResult = FileCrc32Util.computeFileCrc32(filePath);
        LOG.d("crcResult:" + crcResult);
        byte[] sendData = BleManager3.getInstance().buildSendDataDone((int) crcResult);
        writeCharacteristic("FF12", "FF01", sendData);
        Future<Boolean> future = scheduler.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws LinkusException {
                return waitForReply();
            }

            public Boolean waitForReply() throws LinkusException {
                while (!isFinishOk(otaBlockBytes)) ;
                return true;
            }
        });
        try {
            return future.get(10000, TimeUnit.MILLISECONDS);
        } catch (CancellationException e) {
            throw new LinkusException(-1000);
        } catch (InterruptedException e) {
            throw new LinkusException(-1000);
        } catch (ExecutionException e) {
            LOG.d("ExecutionException:" + e.getMessage());
            throw new LinkusException(-1015);
        } catch (TimeoutException e) {
            throw new LinkusException(-1015);
        } finally {
            future.cancel(true);
        }
    }

    /**
     * Returns the size in bytes, or 0 when the path is missing, is not a regular file or cannot be
     * read; errors are logged, not thrown. With a size of 0, the transfer loop sends no blocks
     * before the CRC step.
     */
    public static long getFileSize(String path) {
        FileChannel fc = null;
        try {
            File f = new File(path);
            if (f.exists() && f.isFile()) {
                FileInputStream fis = new FileInputStream(f);
                fc = fis.getChannel();
                LOG.d(fc.size());
                return fc.size();
            } else {
                LOG.d("file doesn't exist or is not a file");
            }
        } catch (FileNotFoundException e) {
            LOG.e(e);
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            if (null != fc) {
                try {
                    fc.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
        return 0L;
    }

    /**
     * True only when the parsed reply has D.AP.StartSendData equal to 0, ignoring case; null input
     * means no reply has arrived yet. A parse exception propagates out of the polling callable and
     * surfaces as ExecutionException.
     */
    private boolean isStartUpgradeOk(byte[] startOTAResp) throws LinkusException {
        String versionBytesStr = HexUtils.toHexString(startOTAResp);
        LOG.d("versionBytes:" + versionBytesStr);
        if (startOTAResp == null) {
            return false;
        }
        Map<String, String> startOTAResult = BleManager3.getInstance().parseResponse(startOTAResp);
        LOG.d("startOTAResult:" + startOTAResult);
        if (startOTAResult.containsKey("D.AP.StartSendData")) {
            String startUpgrade = startOTAResult.get("D.AP.StartSendData");
            LOG.d("startUpgrade:" + startUpgrade);
            return startUpgrade.equalsIgnoreCase("0");
        }
        return false;
    }

    /**
     * Unlike the other checks, the mere presence of D.AP.SendData is enough; its value is not
     * examined.
     */
    private boolean isUpgradeReplyOk(byte[] sendUpgradeReply) throws LinkusException {
        LOG.d("sendUpgradeReply:" + HexUtils.toHexString(sendUpgradeReply));
        if (sendUpgradeReply == null) {
            return false;
        }
        Map<String, String> sendOTAResult = BleManager3.getInstance().parseResponse(sendUpgradeReply);
        return sendOTAResult.containsKey("D.AP.SendData");
    }

    /**
     * Used between blocks by FileTransferTask, and requires D.AP.SendData equal to 0.
     */
    private boolean isSendDataOk(byte[] sendDataReply) throws LinkusException {
        if (sendDataReply == null) {
            return false;
        }
        Map<String, String> sendDataResult = BleManager3.getInstance().parseResponse(sendDataReply);
        LOG.d("sendOTAResult:" + sendDataResult);
        if (sendDataResult.containsKey("D.AP.SendData")) {
            String startUpgrade = sendDataResult.get("D.AP.SendData");
            LOG.d("sendUpgrade:" + startUpgrade);
            return startUpgrade.equalsIgnoreCase("0");
        }
        return false;
    }

    /**
     * Requires D.AP.SendDataDone equal to 0; null input means the done reply has not arrived.
     */
    private boolean isFinishOk(byte[] finishReply) throws LinkusException {
        if (finishReply == null) {
            return false;
        }
        Map<String, String> finishOTAResult = BleManager3.getInstance().parseResponse(finishReply);
        LOG.d("finishOTAResult:" + finishOTAResult);
        if (finishOTAResult.containsKey("D.AP.SendDataDone")) {
            String finishUpgrade = finishOTAResult.get("D.AP.SendDataDone");
            LOG.d("finishUpgrade:" + finishUpgrade);
            if (finishUpgrade.equalsIgnoreCase("0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so two callers cannot both pass the running check; a call made while a transfer
     * is pending or running throws -1016. The file is opened here, so a missing file fails at once
     * with -1001, and the task then owns the handle and closes it.
     */
    public synchronized void startOtaUpdate(File bfn, int blockNum) throws LinkusException {
        if (isOtaRunning()) {
            throw new LinkusException(-1016);
        }
        try {
            otaFuture = scheduler.submit(new FileTransferTask(bfn, new RandomAccessFile(bfn, "r"), blockNum));
        } catch (FileNotFoundException e) {
            LOG.e(e);
            throw new LinkusException(-1001);
        }
    }

    /**
     * 描述 :File传输 block size 12.
     */
    private class FileTransferTask implements Runnable {

        /**
         * Opened by startOtaUpdate and closed in run's finally block.
         */
        private RandomAccessFile randomAccessFile;

        private File file;

        /**
         * Passed only to startOta as the announced packet length; the block actually read and sent
         * is always 12 bytes.
         */
        private int packetSize;

        /**
         * @param file             待传输文件
         * @param randomAccessFile 文件读取
         * @param packetSize       发送包数据大小
         */
        public FileTransferTask(File file, RandomAccessFile randomAccessFile, int packetSize) {
            super();
            this.randomAccessFile = randomAccessFile;
            this.file = file;
            this.packetSize = packetSize;
        }

        /**
         * Checks that FF12/FF02 exists, starts the upgrade, sends the file in 12-byte blocks and
         * waits for each block's reply, then sends the CRC. A failure is reported as an OTA error
         * whose code depends on the exception type. Whether it succeeds or fails, the file is
         * closed and the link is reset and reported unavailable, so the device must be reconnected
         * afterwards.
         */
        @Override
        public void run() {
            try {
                int blockSize = 12;
                int progress = 0;
                long fileSize = getFileSize(file.getAbsolutePath());

                BluetoothGattCharacteristic characteristic = findCharacteristic("FF12", "FF02");// notification
                if (characteristic == null) {
                    throw new LinkusException(-1015);
                }

                startOta(packetSize, fileSize);
                // Cleared after the start handshake so the start reply cannot satisfy the first
                // block's wait.
                otaBlockBytes = null;
                final byte[] transferData = new byte[blockSize];
                long transfered = 0;
                while (transfered < fileSize) {
                    // Cleared before each block so the previous block's reply is not taken as this
                    // one's.
                    otaBlockBytes = null;
                    // seek
                    randomAccessFile.seek(transfered);
                    // read
                    randomAccessFile.read(transferData);

                    // Advances by the full block size. For example, with fileSize 24, blocks are
                    // sent from offsets 0 and 12; after the second, transfered equals 24 and the
                    // loop breaks.
                    transfered += blockSize;
                    LOG.d("transfered:" + transfered);
                    LOG.d("transferData:" + Arrays.toString(transferData));
                    sendOtaRequest(transferData, 0);

                    // Percentage done, but progress rises by at most one per block. For example,
                    // with fileSize 120, p is 10 after the first block and progress goes from 0 to
                    // 1; it reaches 10 only after ten blocks.
                    long p = (transfered * 100) / fileSize;
                    if (p > progress) {
                        progress++;
                        LOG.d("progress:" + progress);
                        bleManager.notifyOtaProgress(deviceAddress, progress);
                    }
                    // At the exact end the loop stops without the between-block wait. Otherwise it
                    // waits up to 10 s for D.AP.SendData equal to 0, and a TimeoutException from
                    // that get is caught below as -1015.
                    if (transfered == fileSize) {
                        break;
                    } else {
                        Future<Boolean> f = scheduler.submit(new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws LinkusException {
                                return waitForReply();
                            }

                            public Boolean waitForReply() throws LinkusException {
                                while (!isSendDataOk(otaBlockBytes)) {
                                    // Checks for interruption so f.cancel(true) in the finally
                                    // block ends this spin after a timeout.
                                    if (Thread.currentThread().isInterrupted()) {
                                        return false;
                                    }
                                }
                                return true;
                            }

                        });
                        try {
                            f.get(10000, TimeUnit.MILLISECONDS);
                        } finally {
                            f.cancel(true);
                        }
                    }
                }
                // Cleared so the last block's reply is not read as the done reply.
                otaBlockBytes = null;
                verifyFileCrc(file.getAbsolutePath());
                bleManager.notifyOtaSuccess(deviceAddress);

            } catch (LinkusException e) {
                LOG.e(e);
                bleManager.notifyOtaError(deviceAddress, e);
            } catch (IOException e) {
                LOG.e(e);
                bleManager.notifyOtaError(deviceAddress, new LinkusException(-1001));
            } catch (TimeoutException e) {
                bleManager.notifyOtaError(deviceAddress, new LinkusException(-1015));
            } catch (Exception e) {
                LOG.e(e);
                bleManager.notifyOtaError(deviceAddress, new LinkusException(-1000));
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // resetBle calls disconnect, which calls stopOtaTask and cancels this task's own
                // future with interruption; stopOtaTask then runs once more.
                resetBle();
                stopOtaTask();
            }

        }
    }

    /**
     * isDone covers finished, failed and cancelled, so a cancelled transfer stops counting as
     * running even while its thread is still unwinding.
     */
    private boolean isOtaRunning() {
        return otaFuture != null && !otaFuture.isDone();
    }

    /**
     * Cancels with interruption but keeps the future, so isOtaRunning turns false through isDone.
     */
    private void stopOtaTask() {
        if (otaFuture != null) {
            otaFuture.cancel(true);
        }
        LOG.d("stopOTATaskFS");
    }

    /**
     * Closes the link, publishes an unavailable presence for the device and marks the state
     * disconnected. bluetoothDevice must still be set, because buildRosterItem reads it.
     */
    private void resetBle() {
        disconnect();
        RosterItem item = buildRosterItem();
        item.presenceType = PresenceManager.getUnavailablePresence().getType().name();
        LOG.d("bleReset item:" + item.LID + " precence:" + item.presenceType);
        bleManager.notifyPresenceChanged(item);
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

}
