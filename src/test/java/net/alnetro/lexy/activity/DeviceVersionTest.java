/*
 * Checks the device version screen reached from a device's settings. It covers the device info
 * shown there, the refusal of a read-only update and of a scanned code that is no serial, and info
 * fetched earlier still showing once the device is offline. It also covers network updates of a
 * Wi-Fi device's two parts and a BLE firmware transfer. The Wi-Fi tests use devices in
 * Cloud.current(); the BLE test uses a purifier set up through Host.blePurifier. The BLE test
 * replaces the stored firmware file, so end() puts the standard image back after each test.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import net.alnetro.ble.device.BlePurifier;
import net.alnetro.ble.manager.BleManager;
import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.cloud.WifiDevice;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.mvp.presenter.DeviceInfoPresenter;
import net.alnetro.linkus.sdk.manager.PresenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Device settings J40-J42: version and info, firmware updates over the network and over BLE. */
@RunWith(RobolectricTestRunner.class)
public class DeviceVersionTest {
    private static final String BLE_MAC = "C4:BE:84:00:10:42";
    /**
     * The store key of the BLE firmware image. One test overwrites it and end() restores it.
     */
    private static final String BLE_FIRMWARE = "firmware/2003-1.0.2.bin";
    private final Cloud cloud = Cloud.current();

    @After
    public void end() {
        Host.stop();
        // Puts back the image for type 2003 and version 1.0.2, which the BLE test overwrites with
        // a short one. It runs after every test, a failed one included.
        cloud.store.files.put(BLE_FIRMWARE, CloudStore.image(2003, "1.0.2"));
    }

    /**
     * Reads a TextView's current text by id. An empty string means the screen has not filled it
     * yet, which is what the waits below poll for.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void versionScreenShowsTheDeviceInfoAndRefusesABadSerialAndAReadOnlyUpdate() throws Exception {
        // Granting the demo user auth 3, the read level, on the purifier makes the update tap
        // below answer with the unauthorized toast.
        cloud.store.grant(cloud.demo, cloud.purifier, 3, null);
        Host.home();
        Host.openSettings(cloud.purifier.jid).findViewById(R.id.version_layout).performClick();
        final Activity version = Host.next(DeviceVersionActivity.class);
        // The Wi-Fi name and the MAC are filled in only after the device answers. The wait holds
        // until both are present, and then every field is compared with the values of the
        // simulated device.
        Host.waitFor(() -> text(version, R.id.connect_wifi_txt).length() > 0 && text(version, R.id.mac_address_txt).length() > 0);
        assertEquals(cloud.purifier.get(WifiDevice.DEVICE_INFO + "ModelName"), text(version, R.id.model_number_txt));
        assertEquals(cloud.purifier.deviceid, text(version, R.id.serial_number_txt));
        assertEquals("1.0.3", text(version, R.id.wifi_software_version_txt));
        assertEquals(cloud.purifier.mac, text(version, R.id.mac_address_txt));
        assertEquals(Cloud.ROUTER_SSID, text(version, R.id.connect_wifi_txt));
        assertEquals("空气净化器", text(version, R.id.device_type_name));
        // a read-only user may look but not update
        version.findViewById(R.id.wifi_software_version).performClick();
        assertEquals(version.getString(R.string.device_control_unautherized), ShadowToast.getTextOfLatestToast());

        // the scanner reads a code that is no serial
        version.findViewById(R.id.barcode_layout).performClick();
        ScanBarCodeActivity scanner = Host.next(ScanBarCodeActivity.class);
        // The scanner's result is set by hand. The two-digit code fails validation, and no barcode
        // is stored for the purifier.
        scanner.setResult(Activity.RESULT_OK, new Intent().putExtra("result", "12"));
        scanner.finish();
        Host.waitForToast(R.string.invalid_barcode);
        assertNull(cloud.store.barcodes.get(cloud.purifier.jid));
    }

    @Test
    public void theInformationAskedOfTheDeviceIsShownAgainWithTheDeviceOff() throws Exception {
        // Host.homeDevice adds a water purifier of type 4016 to the account, and its settings are
        // opened from home.
        final WifiDevice water = Host.homeDevice(4016, "净水器");
        Host.home();
        DeviceDetailActivity settings = Host.openSettings(water.jid);
        settings.findViewById(R.id.version_layout).performClick();
        final Activity version = Host.next(DeviceVersionActivity.class);
        Host.waitFor(() -> text(version, R.id.connect_wifi_txt).length() > 0 && text(version, R.id.mac_address_txt).length() > 0);
        Host.backTo(DeviceDetailActivity.class);
        // The device is taken offline, and the wait holds until the local roster entry reports it
        // unavailable. The second visit therefore cannot ask the device, and its values must come
        // from what the first visit stored.
        water.setOnline(false);
        Host.waitFor(() -> !PresenceManager.isAvailable(DaoFactory.getRosterDao().findByLid(water.jid)));
        settings.findViewById(R.id.version_layout).performClick();
        final Activity again = Host.next(DeviceVersionActivity.class);
        Host.waitFor(() -> text(again, R.id.connect_wifi_txt).length() > 0 && text(again, R.id.mac_address_txt).length() > 0);
        assertEquals(water.get(WifiDevice.DEVICE_INFO + "ModelName"), text(again, R.id.model_number_txt));
        assertEquals(water.deviceid, text(again, R.id.serial_number_txt));
        assertEquals(water.mac, text(again, R.id.mac_address_txt));
        assertEquals(Cloud.ROUTER_SSID, text(again, R.id.connect_wifi_txt));
    }

    @Test
    public void networkUpdatesOfTheWifiModuleAndTheSlaveBoardReachTheDevice() throws Exception {
        Host.home();
        DeviceDataActivity page = Host.openDevice(cloud.robot.jid);
        // the device page finds the newer firmware of both parts and hands it to "more"
        final DeviceInfoPresenter finds = (DeviceInfoPresenter) page.presenter;
        Host.waitFor(() -> finds.getFirmwareList() != null && finds.getUpgradeList() != null);
        page.findViewById(R.id.fun_btn).performClick();
        Activity settings = Host.next(DeviceDetailActivity.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.update_software_icon).getVisibility());
        settings.findViewById(R.id.version_layout).performClick();
        final Activity version = Host.next(DeviceVersionActivity.class);
        assertEquals(View.VISIBLE, version.findViewById(R.id.wifi_update_firmware_icon).getVisibility());
        assertEquals(View.VISIBLE, version.findViewById(R.id.slave_firmware_update_icon).getVisibility());

        version.findViewById(R.id.wifi_software_version).performClick();
        Host.confirm();
        Host.waitForToast(R.string.upgrade_success);
        // The Wi-Fi module's new version is checked in three places: on screen, in the local
        // device table and in the simulated device's own parameter.
        assertEquals("1.0.4", text(version, R.id.wifi_software_version_txt));
        assertEquals("1.0.4", DaoFactory.getDeviceDao().getDevice(cloud.robot.jid).firmwareversion);
        assertEquals("1.0.4", cloud.robot.get(WifiDevice.DEVICE_INFO + "SoftwareVersion"));

        // Clears the toast record so that the second wait cannot be met by the first upgrade's
        // success toast.
        ShadowToast.reset();
        version.findViewById(R.id.slave_frimware_version).performClick();
        Host.confirm();
        Host.waitForToast(R.string.upgrade_success);
        assertEquals("1.0.1", text(version, R.id.slave_firmware_version_txt));
        assertTrue(cloud.robot.get(WifiDevice.DEVICE_INFO + "SlaveDevList").contains("1.0.1"));
        // it restarts with its new firmware
        DeviceResetTest.restarted(cloud.robot);
    }

    @Test
    public void bleFirmwareIsDownloadedAndSentToTheBlePurifier() throws Exception {
        // a short image: the app spaces its 12-byte OTA frames 300 ms apart
        byte[] image = "FIRMWARE 2003 1.0.2\n...".getBytes("UTF-8");
        // The 23-byte ASCII image makes two 12-byte frames, so at 300 ms apart the transfer takes
        // about 600 ms. Afterwards the purifier must hold exactly these bytes.
        cloud.store.files.put(BLE_FIRMWARE, image);
        BlePurifier purifier = Host.blePurifier(BLE_MAC, "KJ105-B");
        Host.home();
        Host.pairBle("KJ105-B");
        DeviceDetailActivity settings = Host.openSettings(BLE_MAC);
        settings.findViewById(R.id.version_layout).performClick();
        final Activity version = Host.next(DeviceVersionActivity.class);
        // the stored version shows at once; the tap acts only once the device has answered its own
        Host.waitFor(() -> {
            // The tap is repeated on every poll because an early tap does nothing until the device
            // has reported its version. The wait ends once a confirm dialog is showing.
            version.findViewById(R.id.wifi_software_version).performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        // The screen shows the stored version 1. After the upgrade the simulated purifier must
        // report version 2.
        assertEquals("1", text(version, R.id.wifi_software_version_txt));
        Host.confirm();
        Host.waitForToast(R.string.upgrade_success);
        assertEquals(2, purifier.version);
        assertTrue(Arrays.equals(image, purifier.firmware));

        // the app drops the link after an update and links again; asked then, the device reports
        // its new version and there is nothing newer
        Host.backTo(DeviceDetailActivity.class);
        // Waits up to three seconds, in 50 ms steps, for the link to drop after the update. If the
        // link is already down, the loop ends at once, and if it never drops, the loop ends at the
        // deadline.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
                && BleManager.getInstance().isDeviceConnected(BLE_MAC); ) {
            Host.idle(50);
        }
        // Then waits until the app has linked again before the version screen is reopened.
        Host.waitFor(() -> BleManager.getInstance().isDeviceConnected(BLE_MAC));
        settings.findViewById(R.id.version_layout).performClick();
        final Activity again = Host.next(DeviceVersionActivity.class);
        // The device's re-reported version 2 reaches the local table. With nothing newer on the
        // server, the tap answers with the updated toast.
        Host.waitFor(() -> "2".equals(DaoFactory.getDeviceDao().getDevice(BLE_MAC).firmwareversion));
        again.findViewById(R.id.wifi_software_version).performClick();
        Host.waitForToast(R.string.updated);
    }
}
