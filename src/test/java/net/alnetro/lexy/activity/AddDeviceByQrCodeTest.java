package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.cloud.WifiDevice;
import net.alnetro.lexy.R;
import net.alnetro.linkus.zxing.QrCodeEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J19: a device added by its QR code, from the device settings' QR row. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceByQrCodeTest {

    @After
    public void tearDown() {
        DevicePages.close();
    }

    @Test
    public void theQrCodeOfAPictureAddsItsDevice() throws Exception {
        Cloud cloud = Cloud.current();
        // a robot cleaner already on the home Wi-Fi, its label's QR code in a picture
        WifiDevice robot = cloud.newDevice(4021);
        robot.join(Cloud.ROUTER_SSID, Cloud.ROUTER_PASSWORD, cloud.store.routers);
        cloud.store.onboarded(robot, null);
        String label = CloudStore.encrypt(robot.type + "|" + robot.jid + "|" + robot.deviceid + "|" + robot.password + "|{}",
                CloudStore.QR_KEY);

        DeviceDetailActivity settings = DevicePages.openSettings(cloud.purifier.jid);
        settings.findViewById(R.id.barcode_layout).performClick();
        ZXingCaptureActivity scanner = (ZXingCaptureActivity) DevicePages.next(settings);

        // a picture without a QR code is refused
        Bitmap plain = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        plain.eraseColor(Color.WHITE);
        pick(scanner, plain);
        assertEquals(scanner.getString(R.string.read_qrcode_failed), ShadowToast.getTextOfLatestToast());

        pick(scanner, QrCodeEncoder.encode(label, 240, 240));
        DevicePages.returnResult(scanner, settings);
        Activity fill = DevicePages.awaitNext(settings);
        assertEquals(DeviceFillActivity.class, fill.getClass());
        assertEquals(robot.jid, fill.getIntent().getStringExtra("device_lid"));
        assertEquals(1, cloud.demo.roster.get(robot.jid).auth);
    }

    /** "From a picture" on the scanner, the gallery answering with the picture. */
    private static void pick(ZXingCaptureActivity scanner, Bitmap picture) throws Exception {
        scanner.findViewById(R.id.fun_btn).performClick();
        Phone.answerGallery(scanner, Phone.picture(picture, "scan"));
    }
}
