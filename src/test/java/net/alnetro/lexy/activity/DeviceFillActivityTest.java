package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore.RosterRow;
import net.alnetro.lexy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** J18: the profile of a newly added device (photo, nickname, serial), then its page. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFillActivityTest {

    @After
    public void tearDown() {
        Phone.close();
    }

    @Test
    public void photoNameAndSerialAreSavedAndTheDevicePageOpens() throws Exception {
        Cloud cloud = Cloud.current();
        Phone.joinWifi(Cloud.ROUTER_SSID, Cloud.ROUTER_BSSID);
        OnboardingActivity onboarding = OnboardingActivityTest.open(Phone.home());
        OnboardingActivityTest.activate(onboarding, Cloud.ROUTER_PASSWORD);
        DeviceFillActivity screen = Phone.next(DeviceFillActivity.class, 5000);
        String lid = cloud.spare.jid;

        // a serial that is no serial is refused
        fill(screen, "Bedroom air", "SN-1");
        assertEquals(screen.getString(R.string.invalid_barcode), ShadowToast.getTextOfLatestToast());

        // photo from the gallery, cropped, uploaded as the device's picture
        screen.findViewById(R.id.btn_photo).performClick();
        Phone.tapSheetRow(1);
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 140, 200));
        Phone.answerGallery(screen, Phone.picture(photo, "photo"));
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        ImageZoomActivity zoom = Robolectric.buildActivity(ImageZoomActivity.class, crop.intent).setup().get();
        zoom.findViewById(R.id.fun_btn).performClick();
        shadowOf(screen).receiveResult(crop.intent, shadowOf(zoom).getResultCode(), shadowOf(zoom).getResultIntent());
        final RosterRow row = cloud.demo.roster.get(lid);
        Phone.waitFor(100, () -> row.avatarUrl != null);

        fill(screen, "Bedroom air", "SN2026A0001");
        DeviceDataActivity page = Phone.next(DeviceDataActivity.class, 5000);
        assertEquals(lid, page.getIntent().getStringExtra("device_lid"));
        assertEquals("SN2026A0001", cloud.store.barcodes.get(lid));
        assertEquals("Bedroom air", row.name);
    }

    private static void fill(DeviceFillActivity screen, String nickname, String serial) {
        ((EditText) screen.findViewById(R.id.nickname)).setText(nickname);
        ((EditText) screen.findViewById(R.id.barcode)).setText(serial);
        screen.findViewById(R.id.btn_save).performClick();
        Phone.idle();
    }
}
