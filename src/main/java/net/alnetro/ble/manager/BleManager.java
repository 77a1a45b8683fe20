/*
 * Singleton that finds, pairs, reconnects and talks to BLE devices whose advertised name passes
 * isSupportedDeviceName, and routes reads, writes, OTA and listener events to one
 * BlueToothDeviceConnector per device id. A connector moves between maps keyed by the address
 * string. It sits in connectingConnectors while a user-started pairing runs, or in
 * autoConnectingConnectors while a background reconnect runs, and moves to connectedConnectors
 * once addDevice or promoteConnector promotes it. addedDeviceIds is the roster: pairing refuses
 * ids already in it, and auto-connect only reconnects ids in it. init must run first, because it
 * creates the adapter, the main-looper handler and the auto-connect scan callback. The maps are
 * plain HashMaps with no locking; scan results and the pairing timeout are posted to the handler
 * before they touch them.
 */
package net.alnetro.ble.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.alnetro.ble.bean.BLEDeviceInfo;
import net.alnetro.ble.callback.BleConnectionCallback;
import net.alnetro.ble.callback.BleDeviceFoundCallback;
import net.alnetro.ble.util.Base64Util;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.listener.BleDeviceDistanceChangeListener;
import net.alnetro.linkus.sdk.listener.BleOTAListener;
import net.alnetro.linkus.sdk.listener.BleValueUpdatedListener;
import net.alnetro.linkus.sdk.listener.RosterItemListener;
import net.alnetro.linkus.sdk.listener.util.ListenerList;

/**
 * ble 底层管理
 * 对外暴露接口，进行数据传输，设置
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class BleManager {
    private static LinkusLogger LOG = LinkusLogger.getLogger(BleManager.class.getSimpleName());
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static BleManager instance;
    /**
     * Set by init and handed to every new connector.
     */
    private Context context;

    /**
     * Stays null until init runs on API 18 or later; the scan methods check it, so before init
     * they either log or do nothing.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Main-looper handler created in init; the pairing scan, the auto-connect scan and the pairing
     * timeout all post their work here.
     */
    private Handler handler = null;

    /**
     * autoScanExecutor carries the two repeating start and stop tasks, and pairScanExecutor the
     * one-shot pairing scan start; each is shut down and replaced whenever its scan restarts.
     */
    private ScheduledExecutorService autoScanExecutor = null,
            pairScanExecutor = null;
    /**
     * Holds the newest pairing-timeout executor; a timeout task compares its own executor with
     * this field to tell whether it has been superseded.
     */
    private ScheduledExecutorService pairTimeoutExecutor = null;

    /**
     * Single-slot callbacks: setting one replaces the previous one, and each notify method skips
     * the call while the slot is null.
     */
    private BleDeviceFoundCallback deviceFoundCallback;
    private BleConnectionCallback connectionCallback;

    /**
     * Built in init rather than here, so auto-connect scanning needs init to have run.
     */
    private LeScanCallback autoConnectScanCallback = null;

    /**
     * Roster of added device ids, filled by setAddedDeviceIds and addDevice and emptied by
     * disconnectAll; a Set, so adding the same id twice keeps one entry.
     */
    private Set<String> addedDeviceIds = new HashSet<String>();
    private Map<String, BlueToothDeviceConnector> connectedConnectors = new HashMap<String, BlueToothDeviceConnector>();// 成功连接后的设备
    private Map<String, BlueToothDeviceConnector> connectingConnectors = new HashMap<String, BlueToothDeviceConnector>();// 正在添加连接中的设备
    private Map<String, BlueToothDeviceConnector> autoConnectingConnectors = new HashMap<String, BlueToothDeviceConnector>();// 正在自动连接中的设备
    private Map<String, BlueToothDeviceConnector> pendingConnectors = new HashMap<String, BlueToothDeviceConnector>();

    //连接蓝牙的扫描结果
    private LeScanCallback pairScanCallback = new LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The device name may be null; the name check below rejects that case.
            LOG.d("onLeScan add:" + (device == null ? null : device.getName()));
            if (device != null && isSupportedDeviceName(device.getName())) {
                // Stop scanning at once so later results for the same or other devices do not
                // start a second pairing.
                stopPairScan();
                // connect runs on the handler thread, so it updates the connector maps on the same
                // thread as the auto-connect path.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        connect(device.getAddress());
                    }
                });
            }
        }
    };

    /**
     * Only this accessor is synchronized; the instance methods below take no lock.
     */
    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * 配对指定 mac 的设备（扫描结果或界面选中的设备）
     */
    public void connect(String address) {
        // Only one device may be in the adding state at a time.
        if (connectingConnectors.size() > 0) {
            LOG.d("有一个设备正在添加");
        } else {
            LOG.e("-----connecting device----" + address);
            // A device already in the added set is refused instead of being paired twice.
            if (addedDeviceIds.contains(address)) {
                notifyError("设备已添加过，不能重复添加");
                LOG.d("设备已在列表中");
            } else {
                // onConnecting goes out before the connector is created, so a listener can see
                // onConnecting followed straight away by onError when connect fails at once.
                notifyConnecting(address);
                BlueToothDeviceConnector connector = new BlueToothDeviceConnector(context);
                // The entry is stored before connector.connect so that addDevice can later find it
                // under the same address and move it to connectedConnectors.
                connectingConnectors.put(address, connector);
                // On connect failure the pairing timer is cancelled and any half-open connecting
                // connectors are dropped.
                if (!connector.connect(false, address, 0)) {
                    stopPairing();
                    disconnectConnecting();
                    // Reached only after the connector entry has been removed by
                    // disconnectConnecting, so the next pairing attempt is not blocked as busy.
                    notifyError("连接失败,请重新配对");
                }
            }
        }
    }

    /**
     * True while a pairing or auto-connect attempt is in flight.
     */
    public boolean isBusy() {
        // Connected devices do not count; only attempts still in progress make this true.
        return connectingConnectors.size() > 0 || autoConnectingConnectors.size() > 0;
    }

    /**
     * Does nothing below API 18, leaving the adapter, handler and auto-connect callback null.
     */
    @TargetApi(18)
    public void init(Context context) {
        // Below API 18 every field stays null, and the scan methods then skip their work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.context = context;
            // The adapter is fetched once and kept across repeated init calls, while the handler
            // and the auto-connect callback are rebuilt on each call.
            if (bluetoothAdapter == null) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            // Scan results arrive on a binder thread; posting to the main looper keeps the
            // connector maps on one thread.
            handler = new Handler(this.context.getMainLooper());

            // Auto-connect scan: reconnects only devices already in the added set, and only while
            // nothing else is connected or connecting.
            autoConnectScanCallback = new LeScanCallback() {
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    LOG.d("onLeScan device0:" + device.getName());
                    // Uses the same name filter as pairing, so only devices with that name prefix
                    // are considered for reconnection.
                    if (isSupportedDeviceName(device.getName())) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // At most one auto-connect attempt runs at a time across all
                                // devices, checked before any per-device test.
                                if (autoConnectingConnectors.size() > 0) {
                                    LOG.d("有一个设备正在连接");
                                } else if (hasConnectedDevice()) {
                                    // 若已有设备连接成功，则不做连接处理
                                } else {
                                    // A connector still kept for this address that reports
                                    // connected means no new attempt is needed.
                                    if (connectedConnectors.containsKey(device
                                            .getAddress())) {
                                        boolean isDeviceConnected = connectedConnectors
                                                .get(device.getAddress())
                                                .isConnected();
                                        LOG.d("isDeviceConnected:"
                                                + isDeviceConnected);
                                        if (isDeviceConnected) {
                                            return;
                                        }
                                    }
                                    LOG.e("-----connecting device----"
                                            + device.getAddress() + "0");
                                    if (!autoConnectingConnectors
                                            .containsKey(device.getAddress())) {
                                        // Devices with a matching name that are not in the roster
                                        // are never auto-connected; they must be paired through
                                        // connect first.
                                        if (addedDeviceIds.contains(device
                                                .getAddress())) {
                                            // The entry goes into the map before connect is
                                            // called, so a second scan result for the same address
                                            // finds the map non-empty and is skipped.
                                            BlueToothDeviceConnector connector = new BlueToothDeviceConnector(context);
                                            autoConnectingConnectors.put(
                                                    device.getAddress(),
                                                    connector);
                                            // Passes true where the pairing path in connect passes
                                            // false.
                                            boolean isConnected = connector
                                                    .connect(true,
                                                            device.getAddress(),
                                                            0);
                                            // Remove the failed connector so the next scan cycle
                                            // can try again.
                                            if (!isConnected) {
                                                autoConnectingConnectors
                                                        .remove(device
                                                                .getAddress());
                                                LOG.d("自动连接失败");
                                            }
                                        } else {
                                            autoConnectingConnectors
                                                    .remove(device.getAddress());
                                            LOG.d("设备还没有添加");
                                        }
                                    } else {
                                        LOG.d("有一个设备正在连接");
                                    }
                                }
                            }
                        });
                    }
                }
            };
        }
    }

    /**
     * True if any stored connector reports connected; stale disconnected entries are ignored.
     */
    public boolean hasConnectedDevice() {
        // Loops over every connected entry and stops at the first one that reports connected.
        boolean isDeviceConnected = false;
        Collection<BlueToothDeviceConnector> connectors = connectedConnectors
                .values();
        for (BlueToothDeviceConnector connector : connectors) {
            if (connector.isConnected()) {
                isDeviceConnected = true;
                LOG.d("has one isDeviceConnected:" + connector.isConnected());
                break;
            }
        }
        return isDeviceConnected;
    }

    /**
     * An unknown id gives false; a known id gives whatever the connector reports, so an entry kept
     * after a link drop gives false.
     */
    public boolean isDeviceConnected(String deviceId) {
        BlueToothDeviceConnector connector = connectedConnectors.get(deviceId);
        if (connector == null) {
            return false;
        } else {
            return connector.isConnected();
        }

    }

    /**
     * Single-device rule: pairing is refused while any device is connected; otherwise a 15 s
     * timeout ends the scan.
     */
    public void startPairing() {
        // With one device connected, pairing is refused before any scan or timer starts.
        if (hasConnectedDevice()) {
            notifyError("目前只允许一个蓝牙设备在线");
        } else {
            startPairScan();
            // Shutting down the previous executor leaves only the newest 15 s countdown alive.
            if (pairTimeoutExecutor != null) {
                pairTimeoutExecutor.shutdownNow();
            }
            // A fresh executor for every pairing; it is held in a final local so the queued task
            // can compare its identity with the field later.
            final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1);
            pairTimeoutExecutor = executor;
            executor.schedule(new Runnable() {

                @Override
                public void run() {
                    // Timeout fires on the executor thread and is handed to the main handler.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Example: startPairing at 0 s and again at 5 s. If the first timeout
                            // had already posted to the handler, its executor no longer matches
                            // the field, so it returns without stopping the second pairing.
                            // stopPairing sets the field to null, which has the same effect.
                            if (executor != pairTimeoutExecutor) {
                                return;
                            }
                            // The order is: report the timeout, then stop the scan and timer, then
                            // drop any connector still in the adding state.
                            notifyScanTimeout();
                            stopPairing();
                            disconnectConnecting();
                        }
                    });
                }
            }, 15, TimeUnit.SECONDS);
        }
    }

    /**
     * Shared filter for the pairing and auto-connect scan callbacks.
     */
    public boolean isSupportedDeviceName(String deviceName) {
        // Only advertised names starting with "KJ105" are accepted; a null name is rejected.
        return deviceName != null && deviceName.startsWith("KJ105");
    }

    // 移除正在添加蓝牙连接的设备
    public void disconnectConnecting() {
        // With nothing in the adding state there is nothing to disconnect.
        if (connectingConnectors == null || connectingConnectors.size() == 0) {
            return;
        }
        // Each connecting connector is disconnected and its entry cleared, leaving the map empty.
        Iterator<Entry<String, BlueToothDeviceConnector>> it = connectingConnectors
                .entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, BlueToothDeviceConnector> entry = it.next();
            String key = entry.getKey();
            BlueToothDeviceConnector connector = connectingConnectors.get(key);
            connector.disconnect();
            connectingConnectors.remove(key);
        }
    }

    /**
     * Cancels the scan and the pending timeout; shutdownNow also stops a timeout task that has not
     * yet run.
     */
    public void stopPairing() {
        // Stops the scan before the timer, so no further scan results can start a connect during
        // teardown.
        stopPairScan();
        if (pairTimeoutExecutor != null) {
            pairTimeoutExecutor.shutdownNow();
            pairTimeoutExecutor = null;
        }
    }

    /**
     * Repeats every 60 s: a scan starts at 0 s and stops at 10 s, so each cycle scans for 10 s.
     * Any earlier cycle is cancelled first.
     */
    public void startAutoConnectScan() {
        // Without an adapter nothing is scheduled and nothing is logged, so calling this before
        // init has no effect.
        if (bluetoothAdapter != null) {
            if (autoScanExecutor != null) {
                autoScanExecutor.shutdownNow();
                autoScanExecutor = null;
            }

            // The start and stop tasks share this pool of two threads.
            autoScanExecutor = new ScheduledThreadPoolExecutor(2);
            autoScanExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // A tick that finds the adapter disabled skips only that cycle; the schedule
                    // keeps running and tries again 60 s later.
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter
                                .startLeScan(autoConnectScanCallback);
                        bluetoothAdapter
                                .startLeScan(autoConnectScanCallback);
                    }
                }
            }, 0, 60, TimeUnit.SECONDS);

            // Start ticks fall at 0, 60, 120 s and stop ticks at 10, 70, 130 s, so the radio scans
            // for 10 s of every minute.
            autoScanExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        bluetoothAdapter
                                .stopLeScan(autoConnectScanCallback);
                    }
                }
            }, 10, 60, TimeUnit.SECONDS);
        }
    }

    public void startPairScan() {
        // Any earlier one-shot start executor is replaced, so repeated calls do not pile up start
        // tasks.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (pairScanExecutor != null) {
                pairScanExecutor.shutdownNow();
                pairScanExecutor = null;
            }
            pairScanExecutor = new ScheduledThreadPoolExecutor(1);
            // The scan start runs on a one-shot executor thread; a disabled or missing adapter
            // only logs.
            pairScanExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // onScanStart is delivered on this executor thread, not on the main thread,
                    // unlike the connect and timeout work posted to the handler.
                    notifyScanStart();
                    bluetoothAdapter
                            .startLeScan(pairScanCallback);
                }
            });
        } else {
            LOG.d("mBluetoothAdapter is null or is not enabled");
        }
    }

    /**
     * Safe to call repeatedly; both steps check for null first.
     */
    public void stopPairScan() {
        // Shutting down the executor cancels a start that has not run yet; stopLeScan below ends a
        // scan that has already started.
        if (pairScanExecutor != null) {
            pairScanExecutor.shutdownNow();
            pairScanExecutor = null;
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(pairScanCallback);
        }
        LOG.d("mBluetoothAdapter is null:" + (bluetoothAdapter == null));
    }

    public void stopAutoConnectScan() {
        // Cancels both repeating tasks; stopLeScan then ends a scan that is partway through its 10
        // s window, which no pending stop tick would otherwise reach.
        if (autoScanExecutor != null) {
            autoScanExecutor.shutdownNow();
            autoScanExecutor = null;
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(autoConnectScanCallback);
        }
    }

    public static final class BleUuids {

        /**
         * A 16-bit id expanded on the standard Bluetooth base UUID; its short form matches the
         * "FF12" service that writeCharacteristic targets.
         */
        protected static final UUID SERVICE_UUID = UUID
                .fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    }


    /**
     * Replaces the whole set with a copy of the given ids; a null argument leaves the set as it
     * was.
     */
    public void setAddedDeviceIds(Set<String> deviceIds) {
        // The set object itself is kept and refilled, so only its contents change.
        if (addedDeviceIds != null && deviceIds != null) {
            addedDeviceIds.clear();
            addedDeviceIds.addAll(deviceIds);
        }
    }

    /**
     * Listeners are told of the removal whether or not the device was connected.
     */
    public void removeDevice(String deviceId) {
        // The id leaves the roster before the disconnect, so the auto-connect scan will not
        // reconnect the device afterwards.
        if (addedDeviceIds != null) {
            addedDeviceIds.remove(deviceId);
            BlueToothDeviceConnector conn = connectedConnectors.get(deviceId);
            if (conn != null) {
                conn.disconnect();
            }

            // This also drops an in-progress pairing entry for the same id, without disconnecting
            // it.
            removeConnector(deviceId);
        }
        notifyRosterItemRemoved(new RosterItem(deviceId));
    }

    /**
     * Overwrites any existing entry for the id without disconnecting the old connector.
     */
    protected void addConnector(String deviceId, BlueToothDeviceConnector connector) {
        connectedConnectors.put(deviceId, connector);
    }


    /**
     * Moves a successfully auto-connected connector into the connected map.
     */
    protected void promoteConnector(String deviceId, BlueToothDeviceConnector connector) {
        // The connected entry is written before the auto-connect entry is removed, so the device
        // is in at least one map at every step.
        connectedConnectors.put(deviceId, connector);
        autoConnectingConnectors.remove(deviceId);
    }


    /**
     * Clears the connected and connecting entries only; any auto-connecting entry stays.
     */
    protected void removeConnector(String deviceId) {
        connectedConnectors.remove(deviceId);
        connectingConnectors.remove(deviceId);
    }


    /**
     * Disconnects connected devices only; connecting and auto-connecting entries are dropped
     * without disconnecting.
     */
    public void disconnectAll() {
        // Clearing the roster stops auto-connect from reconnecting anything until
        // setAddedDeviceIds or addDevice fills it again.
        addedDeviceIds.clear();
        Collection<BlueToothDeviceConnector> connectors = connectedConnectors
                .values();
        for (BlueToothDeviceConnector conn : connectors) {
            conn.disconnect();
        }
        // Connected entries are disconnected one by one before the map is cleared.
        connectedConnectors.clear();

        connectingConnectors.clear();
        autoConnectingConnectors.clear();
    }


    public String readCharacteristic(String deviceId, String serviceUUID,
                                     String charaUUID) {
        // Returns null when the id has no connected-map entry; otherwise returns whatever the
        // connector reports for that service and characteristic pair.
        BlueToothDeviceConnector connector = connectedConnectors.get(deviceId);
        return connector == null ? null : connector.getCharacteristicValue(
                serviceUUID, charaUUID);
    }


    /**
     * Reads the loss distance, the first byte of the Base64 value stored under "1803"/"FF05";
     * returns 0 if offline, unread or undecodable.
     */
    public byte getLossDistance(String deviceId) {
        byte result = 0;
        String value = readCharacteristic(deviceId, "1803", "FF05");
        if (value != null) {
            try {
                // Example: a stored value "AQ==" decodes to the single byte 1, so the result is 1;
                // any exception while decoding or indexing leaves the result at 0.
                result = Base64Util.decodeBase64(value)[0];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Every write goes to "FF12"/"FF01"; writes for a device with no connected connector are
     * dropped with a log entry.
     */
    public void writeCharacteristic(String deviceId, byte[] value) {
        // Only the presence of a map entry is checked, not isConnected, so an entry kept after a
        // link drop still receives the write call.
        BlueToothDeviceConnector connector = connectedConnectors.get(deviceId);
        if (connector != null) {
            connector.writeCharacteristic("FF12", "FF01", value);
        } else {
            LOG.d("writeCharacteristicValue ：设备已离线");
        }
    }


    /**
     * Marks the device as added and promotes its pending pairing connector to connected before
     * notifying listeners.
     */
    protected void addDevice(RosterItem rosterItem) {
        if (!addedDeviceIds.contains(rosterItem.LID)) {
            addedDeviceIds.add(rosterItem.LID);
        }
        // Only a connector started by connect is promoted here; an id added without a pending
        // pairing is recorded in the roster only.
        if (connectingConnectors.containsKey(rosterItem.LID)) {
            connectedConnectors.put(rosterItem.LID,
                    connectingConnectors.get(rosterItem.LID));
            connectingConnectors.remove(rosterItem.LID);
        }

        // Listeners are called after the maps are updated, so isDeviceConnected already finds the
        // new entry during the callback.
        notifyRosterItemAdded(rosterItem);
    }


    /**
     * Same as removeDevice but without the roster removal notification.
     */
    public void forgetDevice(String deviceId) {
        if (addedDeviceIds.contains(deviceId)) {
            addedDeviceIds.remove(deviceId);
        }

        // The roster entry is dropped first, as in removeDevice, so the auto-connect scan will not
        // bring the device back.
        BlueToothDeviceConnector connector = connectedConnectors.get(deviceId);
        if (connector != null) {
            connector.disconnect();
        }
        removeConnector(deviceId);
    }

    /**
     * OTA 升级
     */
    public void upgradeFirmware(String deviceId, File firmwareFile, int otaType) throws LinkusException {
        // A missing or disconnected connector raises LinkusException with code -1015.
        BlueToothDeviceConnector connector = connectedConnectors.get(deviceId);
        // A map entry alone is not enough here: the connector must also report connected.
        if (connector == null || !connector.isConnected()) {
            throw new LinkusException(-1015);
        }
        // Progress and results reach listeners through the notifyOta methods below.
        connector.startOtaUpdate(firmwareFile, otaType);

    }

    public void sendFile(String deviceId, File firmwareFile, int otaType) throws LinkusException, FileNotFoundException {
        // The file is checked before the connection, so a missing file raises
        // FileNotFoundException even when the device is also offline.
        if (!firmwareFile.exists()) {
            throw new FileNotFoundException(firmwareFile.getPath());
        }
        upgradeFirmware(deviceId, firmwareFile, otaType);
    }

    /**
     * 退出时停止扫描与配对
     */
    public void release() {
        // Only scanning and the pairing timer stop; connections, maps and listeners are left in
        // place.
        stopAutoConnectScan();
        stopPairing();
    }

    /*************************** Listener Part **************************************************************************/

    ListenerList<BleValueUpdatedListener> valueUpdatedListeners = new ListenerList<BleValueUpdatedListener>();

    public void addValueUpdatedListener(BleValueUpdatedListener listener) {
        valueUpdatedListeners.add(listener);
    }

    public void removeValueUpdatedListener(BleValueUpdatedListener listener) {
        valueUpdatedListeners.remove(listener);
    }

    protected void notifyValueUpdated(String deviceId, String serviceUUID, String charaUUID,
                                      String value) {

        // The size is read once, so listeners added during dispatch are not called in this pass.
        int size = valueUpdatedListeners.size();
        for (int i = 0; i < size; i++) {
            // Listeners run on the caller's thread in the order they were registered.
            valueUpdatedListeners.get(i).onBleValueUpdated(deviceId, serviceUUID, charaUUID, value);
        }
    }

    ListenerList<BleDeviceDistanceChangeListener> distanceChangeListeners = new ListenerList<BleDeviceDistanceChangeListener>();

    public void addDistanceListener(BleDeviceDistanceChangeListener listener) {
        distanceChangeListeners.add(listener);
    }

    public void removeDistanceListener(BleDeviceDistanceChangeListener listener) {
        distanceChangeListeners.remove(listener);
    }

    protected void notifyDistanceChanged(String deviceId, float distance) {
        // Uses the list's iterator, unlike the indexed loops used for the value and roster
        // listeners.
        for (final BleDeviceDistanceChangeListener lis : distanceChangeListeners) {
            lis.onBleDistanceChanged(deviceId, distance);
        }
    }

    public void setDeviceFoundCallback(BleDeviceFoundCallback callback) {
        this.deviceFoundCallback = callback;
    }

    /**
     * The argument is ignored; any registered callback is cleared.
     */
    public void clearDeviceFoundCallback(BleDeviceFoundCallback callback) {
        this.deviceFoundCallback = null;
    }

    // 搜索到设备，回调
    public void notifyDeviceFound(BLEDeviceInfo device) {
        // Calls the callback directly on the caller's thread.
        if (deviceFoundCallback != null) {
            deviceFoundCallback.onDeviceFound(device);
        }
    }

    // 各自设备栏目回调

    ListenerList<RosterItemListener> rosterItemListeners = new ListenerList<RosterItemListener>();

    public void addRosterItemListener(RosterItemListener listener) {
        rosterItemListeners.add(listener);
    }

    public void removeRosterItemListener(RosterItemListener listener) {
        rosterItemListeners.remove(listener);
    }

    private void notifyRosterItemAdded(RosterItem rosterItem) {
        int size = rosterItemListeners.size();
        // Listeners are called in index order; the size is read once before the loop starts.
        for (int i = 0; i < size; i++) {
            rosterItemListeners.get(i).rosterItemAdded(rosterItem);
        }
    }


    /**
     * Presence changes are forwarded only for devices that have a connected connector entry.
     */
    protected void notifyPresenceChanged(RosterItem rosterItem) {
        String deviceId = rosterItem.LID;
        // Only key presence is checked, so a device whose entry survived a link drop still has its
        // presence changes forwarded.
        if (connectedConnectors.containsKey(deviceId)) {
            LOG.d("containsKey:" + deviceId);
            int size = rosterItemListeners.size();
            for (int i = 0; i < size; i++) {
                rosterItemListeners.get(i).presenceChange(rosterItem);
            }
        }
    }


    private void notifyRosterItemRemoved(RosterItem rosterItem) {
        // Called from removeDevice even when the id was never added.
        int size = rosterItemListeners.size();
        for (int i = 0; i < size; i++) {
            rosterItemListeners.get(i).rosterItemRemoved(rosterItem);
        }
    }

    public void setConnectionCallback(BleConnectionCallback connectionCallback) {
        // Replaces any earlier callback; only one receives connection events.
        this.connectionCallback = connectionCallback;
    }

    // 清除蓝牙连接回调
    public void clearConnectionCallback() {
        this.connectionCallback = null;
    }


    // 开始搜索蓝牙回调
    protected void notifyScanStart() {
        if (connectionCallback != null) {
            connectionCallback.onScanStart();
        }
    }

    // 连接回调
    protected void notifyConnecting(String deviceId) {
        if (connectionCallback != null) {
            connectionCallback.onConnecting(deviceId);
        }
    }

    // 异常回调
    protected void notifyError(String err) {
        if (connectionCallback != null) {
            connectionCallback.onError(err);
        }
    }

    // 蓝牙搜索超时
    protected void notifyScanTimeout() {
        if (connectionCallback != null) {
            connectionCallback.onScanTimeout();
        }
    }


    protected void notifyDeviceRemoved(String deviceId) {
        if (connectionCallback != null) {
            connectionCallback.onDeviceRemoved(deviceId);
        }
    }

    protected void notifyScanStateChanged(boolean isScaning) {
        if (connectionCallback != null) {
            connectionCallback.onScanStateChanged(isScaning);
        }
    }


    /******************** OTA related *********************************************************************************/
    private ListenerList<BleOTAListener> otaListeners = new ListenerList<BleOTAListener>();

    public void addOtaListener(BleOTAListener listener) {
        if (otaListeners != null) {
            otaListeners.add(listener);
        }
    }

    public void removeOtaListener(BleOTAListener listener) {
        if (otaListeners != null) {
            otaListeners.remove(listener);
        }
    }


    protected void notifyOtaProgress(String deviceId, int percent) {
        if (otaListeners != null) {
            // Each OTA event goes to every registered listener in turn on the caller's thread.
            for (BleOTAListener listener : otaListeners) {
                listener.onProgress(deviceId, percent);
            }
        }
    }

    protected void notifyOtaSuccess(String deviceId) {
        if (otaListeners != null) {
            for (BleOTAListener listener : otaListeners) {
                listener.onSuccess(deviceId);
            }
        }
    }

    protected void notifyOtaError(String deviceId, LinkusException exception) {
        if (otaListeners != null) {
            for (BleOTAListener listener : otaListeners) {
                listener.onError(deviceId, exception);
            }
        }
    }


}
