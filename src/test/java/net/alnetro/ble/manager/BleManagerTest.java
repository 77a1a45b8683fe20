package net.alnetro.ble.manager;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;

import net.alnetro.ble.bean.BLEDeviceInfo;
import net.alnetro.ble.device.BlePurifier;
import net.alnetro.ble.util.Base64Util;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.listener.BleDeviceDistanceChangeListener;
import net.alnetro.linkus.sdk.listener.BleOTAListener;
import net.alnetro.linkus.sdk.listener.BleValueUpdatedListener;
import net.alnetro.linkus.sdk.listener.RosterItemListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private static final String MAC = "C4:BE:84:00:10:05";
    private final BleManager manager = BleManager.getInstance();
    private BlePurifier purifier;

    @Before
    public void setUp() {
        purifier = new BlePurifier(MAC, "KJ105-A");
        purifier.version = 3;
        // the application's start has called BleManager.init; drop what an earlier test left
        manager.disconnectAll();
    }

    /** Pairs as BlePairPresenter.connectDevice does; returns what the device-found callback got. */
    private BLEDeviceInfo pair() throws InterruptedException {
        BlockingQueue<BLEDeviceInfo> found = new LinkedBlockingQueue<>();
        BlockingQueue<RosterItem> added = new LinkedBlockingQueue<>();
        RosterItemListener listener = new RosterItemListener() {
            @Override
            public void rosterItemAdded(RosterItem item) {
                added.add(item);
            }

            @Override
            public void rosterItemUpdated(RosterItem item) {
            }

            @Override
            public void rosterItemRemoved(RosterItem item) {
            }

            @Override
            public void presenceChange(RosterItem item) {
            }
        };
        manager.setDeviceFoundCallback(found::add);
        manager.addRosterItemListener(listener);
        manager.connect(MAC);
        assertEquals(MAC, added.poll(5, SECONDS).LID);
        manager.removeRosterItemListener(listener);
        manager.clearDeviceFoundCallback(null);
        return found.poll();
    }

    @Test
    public void pairingParsesModelAndVersionFromTheVersionReply() throws Exception {
        BLEDeviceInfo info = pair();

        assertEquals("KJ105-A", info.modelname);
        assertEquals("3", info.firmwareversion);
        assertEquals(2003, info.devicetype);
        assertTrue(manager.isDeviceConnected(MAC));
    }

    @Test
    public void otaSendsTheImageInBlocksAndEndsWithItsCrc32() throws Exception {
        pair();
        byte[] image = new byte[30];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 37 + 11);
        }
        File file = File.createTempFile("kj105", ".bin");
        Files.write(file.toPath(), image);
        BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        BleOTAListener listener = new BleOTAListener() {
            @Override
            public void onProgress(String deviceId, int percent) {
            }

            @Override
            public void onSuccess(String deviceId) {
                result.add("ok");
            }

            @Override
            public void onError(String deviceId, LinkusException e) {
                result.add(e);
            }
        };
        manager.addOtaListener(listener);

        manager.sendFile(MAC, file, 4);

        assertEquals("ok", result.poll(20, SECONDS));
        manager.removeOtaListener(listener);
        CRC32 crc = new CRC32();
        crc.update(image);
        assertEquals(crc.getValue(), (long) purifier.doneCrc);
        assertArrayEquals(image, purifier.firmware);
        assertEquals(4, purifier.version);
    }

    @Test
    public void skinCommandsBecomeFramesAndRepliesComeBackAsInform() throws Exception {
        pair();
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        BleValueUpdatedListener listener = (deviceId, sid, cid, value) -> {
            if ("FF02".equals(cid)) {
                replies.add(value);
            }
        };
        manager.addValueUpdatedListener(listener);

        byte[] frames = BleManager3.getInstance().buildRequestBytes(1, "<SetParameterValues><ParameterList>"
                + "<ParameterValueStruct><Name>D.AP.Power</Name><Value>1</Value></ParameterValueStruct>"
                + "<ParameterValueStruct><Name>D.AP.Speed</Name><Value>2</Value></ParameterValueStruct>"
                + "</ParameterList></SetParameterValues>");
        manager.writeCharacteristic(MAC, frames);

        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            data.putAll(BleManager3.getInstance().parseIq(Base64Util.decodeBase64(replies.poll(5, SECONDS))).inform.dataList);
        }
        manager.removeValueUpdatedListener(listener);
        assertEquals("1", data.get("D.AP.Power"));
        assertEquals("2", data.get("D.AP.Speed"));
        assertEquals(2, purifier.speed);
    }

    @Test
    public void rssiReadingsGiveDistanceAgainstTheLossDistance() throws Exception {
        BlockingQueue<Float> distances = new LinkedBlockingQueue<>();
        BleDeviceDistanceChangeListener listener = (deviceId, distance) -> distances.add(distance);
        manager.addDistanceListener(listener);
        pair();

        purifier.setLossDistance((byte) 3);
        purifier.setRssi(-89);

        Float distance;
        do {
            distance = distances.poll(6, SECONDS);
        } while (distance != null && distance < 9.9f);
        manager.removeDistanceListener(listener);
        assertEquals(10f, distance, 0.01f);
        assertEquals(3, manager.getLossDistance(MAC));
    }
}
