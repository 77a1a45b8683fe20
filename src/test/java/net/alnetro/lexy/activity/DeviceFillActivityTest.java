/*
 * Brings a spare device online through onboarding on the router's Wi-Fi, then fills in
 * DeviceFillActivity. A malformed serial is refused. A gallery photo is cropped and uploaded as
 * the roster avatar. A valid save opens the device page, with the serial bound in the cloud and
 * the nickname in the roster. The RosterRow is fetched once before saving and read again
 * afterwards, so the test expects its fields to change in place.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore.RosterRow;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: the profile of a newly added device (photo, nickname, serial), then its page. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFillActivityTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void photoNameAndSerialAreSavedAndTheDevicePageOpens() throws Exception {
        Cloud cloud = Cloud.current();
        // The phone must be on the router's network before onboarding starts.
        Host.joinWifi(Cloud.ROUTER_SSID, Cloud.ROUTER_BSSID);
        OnboardingActivityTest.activate(OnboardingActivityTest.open(Host.home()), Cloud.ROUTER_PASSWORD);
        DeviceFillActivity screen = Host.next(DeviceFillActivity.class, 250);
        String lid = cloud.spare.jid;

        // a serial that is no serial is refused
        fill(screen, "Bedroom air", "SN-1");
        Host.waitForToast(R.string.invalid_barcode);

        // photo from the gallery, cropped, uploaded as the device's picture
        screen.findViewById(R.id.btn_photo).performClick();
        Host.tapSheetRow(1);
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 140, 200));
        Host.answerGallery(Host.picture(photo, "photo"));
        Host.next(ImageZoomActivity.class).findViewById(R.id.fun_btn).performClick();
        // The row is fetched once and polled, so the avatar upload must update this same object.
        final RosterRow row = cloud.demo.roster.get(lid);
        Host.waitFor(() -> row.avatarUrl != null);

        // Same nickname, now with a valid serial, so the save goes through and leaves the fill
        // screen.
        fill(screen, "Bedroom air", "SN2026A0001");
        assertEquals(lid, Host.next(DeviceDataActivity.class).getIntent().getStringExtra("device_lid"));
        assertEquals("SN2026A0001", cloud.store.barcodes.get(lid));
        assertEquals("Bedroom air", row.name);
    }

    private static void fill(DeviceFillActivity screen, String nickname, String serial) {
        ((EditText) screen.findViewById(R.id.nickname)).setText(nickname);
        ((EditText) screen.findViewById(R.id.barcode)).setText(serial);
        screen.findViewById(R.id.btn_save).performClick();
    }
}
