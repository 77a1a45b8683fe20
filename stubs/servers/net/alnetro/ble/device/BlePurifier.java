// Stands in for a BLE air purifier (advertised name KJ105...) on Robolectric's Bluetooth shadows: service FF12 with FF01 (write) and FF02 (notify), link loss 1803/FF05 (loss distance), and the frame format documented in ShadowCleaningAirBLEDataProcessJNI. GATT callbacks reach the app on the device's own thread, as they come from a binder thread on a phone.
package net.alnetro.ble.device;

import static net.alnetro.ble.jni.ShadowCleaningAirBLEDataProcessJNI.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import static org.robolectric.Shadows.shadowOf;

public class BlePurifier implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final UUID SERVICE = uuid("ff12"), WRITE = uuid("ff01"), NOTIFY = uuid("ff02"),
            LINK_LOSS = uuid("1803"), LOSS_DISTANCE = uuid("ff05"), CCCD = uuid("2902");
    static final long FILTER_HOURS = 2000;

    public final BluetoothDevice device;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ble-purifier");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Link> links = new CopyOnWriteArrayList<Link>();
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService linkLoss = new BluetoothGattService(LINK_LOSS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattCharacteristic lossDistanceChar = new BluetoothGattCharacteristic(LOSS_DISTANCE,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ);

    // what the purifier is and does
    public volatile String model;
    public volatile int version = 1;
    public volatile int power, mode, speed, errCode;
    public volatile long resideTime = FILTER_HOURS, totalTime, airTotal;
    private volatile int rssi = -60;
    private final byte lossDistance = 5;

    // firmware transfer
    private ByteArrayOutputStream image;
    private int imageSize, newVersion;
    /** Image kept after the last good done frame. */
    public volatile byte[] firmware;

    public BlePurifier(String mac, String name) {
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this);
        model = name;
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        linkLoss.addCharacteristic(lossDistanceChar);
        radio.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                advertise();
            }
        }, 0, 500, TimeUnit.MILLISECONDS);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** Advertises to every LE scan running on the adapter while no app holds a link. */
    private void advertise() {
        for (Link link : links) {
            if (!shadowOf(link.gatt).isClosed()) {
                return;
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
                shadowOf(adapter).getLeScanCallbacks())) {
            // The scan record is always empty here. On a phone, onLeScan gets the bytes of the
            // device's advertisement, so anything the app reads from the scan record, such as a
            // name, is missing.
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }

    /** Switched off for good: it no longer advertises to scans (of later tests either). */
    public void close() {
        radio.shutdownNow();
    }

    /** Signal strength seen by scans and by readRemoteRssi. */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        for (Link link : links) {
            shadowOf(link.gatt).setRssi(rssi);
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(linkLoss);
        shadow.allowCharacteristicNotification(notify);
        shadow.setRssi(rssi);
        Link link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        links.add(link);
        // a link takes a while to come up, as over the air
        radio.schedule(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(device.getAddress());
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    /** Answers each frame of one write; frames that are not well-formed are ignored. */
    synchronized List<byte[]> answer(byte[] bytes) {
        List<byte[]> replies = new ArrayList<byte[]>();
        int off = 0;
        while (off < bytes.length) {
            byte[] rest = Arrays.copyOfRange(bytes, off, bytes.length);
            byte[] data = data(rest);
            if (data == null) {
                break;
            }
            byte[] reply = answer(rest[1], rest[2], data);
            if (reply != null) {
                replies.add(reply);
            }
            off += data.length + 5;
        }
        return replies;
    }

    private byte[] answer(int cmd, byte seq, byte[] data) {
        int reply = cmd | REPLY;
        switch (cmd) {
            case GET_WORKING_STATUS:
                return frame(reply, seq, (byte) power, (byte) mode, (byte) speed);
            case GET_RESIDE_TIME:
                return frame(reply, seq, u32(resideTime));
            case GET_TOTAL_TIME:
                return frame(reply, seq, u32(totalTime));
            case GET_AIR_TOTAL:
                return frame(reply, seq, u32(airTotal));
            case GET_ERR_CODE:
                return frame(reply, seq, (byte) errCode);
            case GET_VERSION:
                byte[] text = (model + "\0" + version).getBytes(StandardCharsets.US_ASCII);
                return frame(reply, seq, text);
            case SET_POWER:
                power = data[0];
                return frame(reply, seq, (byte) power);
            case SET_MODE:
                mode = data[0];
                return frame(reply, seq, (byte) mode);
            case SET_SPEED:
                speed = data[0];
                return frame(reply, seq, (byte) speed);
            case SET_FILTER_RESET:
                resideTime = FILTER_HOURS;
                return frame(reply, seq, (byte) 0);
            case START_SEND_DATA:
                newVersion = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                imageSize = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                image = new ByteArrayOutputStream();
                return frame(reply, seq, (byte) 0);
            case SEND_DATA:
                if (image == null) {
                    return frame(reply, seq, (byte) 1);
                }
                image.write(data, 0, data.length);
                return frame(reply, seq, (byte) 0);
            case SEND_DATA_DONE:
                long sentCrc = u32(data, 0);
                if (image == null) {
                    return frame(reply, seq, (byte) 1);
                }
                byte[] received = image.toByteArray();
                image = null;
                byte[] kept = Arrays.copyOf(received, Math.min(received.length, imageSize));
                CRC32 crc = new CRC32();
                crc.update(kept);
                if (received.length < imageSize || crc.getValue() != sentCrc) {
                    return frame(reply, seq, (byte) 1);
                }
                firmware = kept;
                version = newVersion;
                return frame(reply, seq, (byte) 0);
            default:
                return null;
        }
    }

    /** One client connection: hands the shadow's GATT callbacks on to the app from the device thread. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        /** Reports the loss distance on 1803/FF05 (after a version reply). */
        void pushLossDistance() {
            deliver(lossDistanceChar, new byte[]{lossDistance});
        }

        private void deliver(final BluetoothGattCharacteristic characteristic, final byte[] value) {
            radio.execute(new Runnable() {
                @Override
                public void run() {
                    // The app gets this notification whether or not it enabled notifications with
                    // setCharacteristicNotification and the CCCD write. On a phone, a GATT server
                    // sends notifications only after its CCCD is enabled, and BluetoothGatt passes
                    // them on only for characteristics the app registered. This applies to FF02
                    // replies and to the FF05 loss distance alike.
                    if (!shadowOf(gatt).isClosed()) {
                        characteristic.setValue(value);
                        app.onCharacteristicChanged(gatt, characteristic);
                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            radio.execute(new Runnable() {
                @Override
                public void run() {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            radio.execute(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            radio.execute(new Runnable() {
                @Override
                public void run() {
                    app.onDescriptorWrite(g, descriptor, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            byte[] written = characteristic.getValue();
            radio.execute(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(g, characteristic, status);
                }
            });
            if (WRITE.equals(characteristic.getUuid()) && written != null) {
                for (byte[] reply : answer(written.clone())) {
                    deliver(notify, reply);
                    // the loss distance follows the version reply, once the app knows the purifier
                    if (reply[1] == (byte) (GET_VERSION | REPLY)) {
                        pushLossDistance();
                    }
                }
            }
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt g, final int rssi, final int status) {
            radio.execute(new Runnable() {
                @Override
                public void run() {
                    app.onReadRemoteRssi(g, rssi, status);
                }
            });
        }
    }
}
