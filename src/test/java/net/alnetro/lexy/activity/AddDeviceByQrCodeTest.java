/*
 * Puts a new device on the router and onboards it in the cloud, then encrypts its label and feeds
 * pictures to the scanner through the gallery. A plain white bitmap must give the read-failed
 * toast. A bitmap encoding the label must open DeviceFillActivity for that device and leave its
 * roster row with auth 1.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.cloud.WifiDevice;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.linkus.zxing.QrCodeEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: a device added by its QR code, from the device settings' QR row. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceByQrCodeTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void theQrCodeOfAPictureAddsItsDevice() throws Exception {
        Cloud cloud = Cloud.current();
        // a robot cleaner already on the home Wi-Fi, its label's QR code in a picture
        WifiDevice robot = cloud.newDevice(4021);
        // The device is on the router and onboarded before any scan, so the cloud already knows it
        // when the code is read.
        robot.join(Cloud.ROUTER_SSID, Cloud.ROUTER_PASSWORD, cloud.store.routers);
        cloud.store.onboarded(robot, null);
        // Fields are joined with "|" in the order type, jid, deviceid, password, then an empty
        // JSON object, and the whole string is encrypted with CloudStore.QR_KEY.
        String label = CloudStore.encrypt(robot.type + "|" + robot.jid + "|" + robot.deviceid + "|" + robot.password + "|{}",
                CloudStore.QR_KEY);

        Host.home();
        // The scanner is reached through the purifier's settings, but the device the code adds is
        // the new one, not the purifier.
        Host.openSettings(cloud.purifier.jid).findViewById(R.id.barcode_layout).performClick();
        ZXingCaptureActivity scanner = Host.next(ZXingCaptureActivity.class);

        // a picture without a QR code is refused
        Bitmap plain = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.WHITE);
        pick(scanner, plain);
        Host.waitForToast(R.string.read_qrcode_failed);

        // Same 240x240 size as the refused picture, so only the content differs between the two
        // attempts.
        pick(scanner, QrCodeEncoder.encode(label, 240, 240));
        assertEquals(robot.jid, Host.next(DeviceFillActivity.class).getIntent().getStringExtra("device_lid"));
        assertEquals(1, cloud.demo.roster.get(robot.jid).auth);
    }

    /** "From a picture" on the scanner, the gallery answering with the picture. */
    private static void pick(ZXingCaptureActivity scanner, Bitmap picture) throws Exception {
        // The button must open the picker before answerGallery, since the answer goes to the
        // request that is waiting.
        scanner.findViewById(R.id.fun_btn).performClick();
        Host.answerGallery(Host.picture(picture, "scan"));
    }
}
