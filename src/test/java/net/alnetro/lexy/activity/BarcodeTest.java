package net.alnetro.lexy.activity;

import static net.alnetro.lexy.activity.DeviceUse.top;
import static net.alnetro.lexy.activity.DeviceUse.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.R;
import net.alnetro.lexy.db.dao.DaoFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J22: the device page asks for the serial number the device lacks; the scanner screen takes it
 * typed by hand, it is bound (cloud and device_info) and the version screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    private final Cloud cloud = Cloud.current();
    private final Map<String, Object> skin = cloud.store.skins.get(40371L);
    private final Object skinVersion = skin.get("skin_version");

    @After
    public void tearDown() {
        skin.put("skin_version", skinVersion);
        DeviceUse.stop();
    }

    private static <T extends Activity> T waitForScreen(final Class<T> type) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(top());
            }
        });
        return type.cast(top());
    }

    /** The scanner's "input" button, the serial typed, OK. */
    private static void typeSerial(Activity scanner, String serial) {
        scanner.findViewById(R.id.fun_btn).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.clearEditText1)).setText(serial);
        input.findViewById(R.id.dialog_positivebutton).performClick();
    }

    @Test
    public void theMissingSerialNumberIsScannedBoundAndShown() throws Exception {
        // the cloud has no newer skin, so the bar shows the serial number notice only
        skin.put("skin_version", "1.0.0");
        final String lid = cloud.purifier.jid;
        DeviceDataActivity page = SkinPanelTest.openDevicePage(lid);
        SkinPanelTest.waitForWarning(page, R.string.please_scan_barcode);
        page.findViewById(R.id.warn_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positivebutton).performClick();
        ScanBarCodeActivity scanner = waitForScreen(ScanBarCodeActivity.class);

        typeSerial(scanner, "SN-2026");
        DeviceUse.idle(100);
        assertEquals(scanner.getString(R.string.invalid_barcode), ShadowToast.getTextOfLatestToast());

        typeSerial(scanner, "SN20261214");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "SN20261214".equals(cloud.store.barcodes.get(lid));
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return top().getString(R.string.scan_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("SN20261214", DaoFactory.getDeviceDao().getDevice(lid).barcode);

        // more -> version: the serial number row
        page.findViewById(R.id.fun_btn).performClick();
        waitForScreen(DeviceDetailActivity.class).findViewById(R.id.version_layout).performClick();
        DeviceVersionActivity version = waitForScreen(DeviceVersionActivity.class);
        assertEquals("SN20261214", ((TextView) version.findViewById(R.id.barcode)).getText().toString());
    }
}
