/*
 * Opens the purifier's page with the skin's version pinned to "1.0.0", so the warning bar shows
 * only the serial notice. The test follows that notice to ScanBarCodeActivity and types serials by
 * hand. A malformed serial gets the invalid toast, and a valid one must reach
 * cloud.store.barcodes, the local device record and the version screen. The skin map is shared
 * cloud state, so its original version is captured when the class is constructed and put back in
 * tearDown.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.db.dao.DaoFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J22: the device page asks for the serial number the device lacks; the scanner screen takes it
 * typed by hand, it is bound (cloud and device_info) and the version screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    private final Cloud cloud = Cloud.current();
    private final Map<String, Object> skin = cloud.store.skins.get(40371L);
    /**
     * Captured before the test changes it, so tearDown can restore the value later tests expect.
     */
    private final Object skinVersion = skin.get("skin_version");

    @After
    public void tearDown() {
        skin.put("skin_version", skinVersion);
        Host.stop();
    }

    /** The scanner's "input" button, the serial typed, OK. */
    private static void typeSerial(ScanBarCodeActivity scanner, String serial) throws Exception {
        scanner.findViewById(R.id.fun_btn).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.clearEditText1)).setText(serial);
        Host.confirm();
    }

    @Test
    public void theMissingSerialNumberIsScannedBoundAndShown() throws Exception {
        // the cloud has no newer skin, so the bar shows the serial number notice only
        skin.put("skin_version", "1.0.0");
        final String lid = cloud.purifier.jid;
        Host.home();
        DeviceDataActivity page = Host.openDevice(lid);
        SkinPanelTest.waitForWarning(page, R.string.please_scan_barcode);
        page.findViewById(R.id.warn_layout).performClick();
        // Accepts the dialog raised by the warning bar; the scanner opens only after that.
        Host.confirm();
        ScanBarCodeActivity scanner = Host.next(ScanBarCodeActivity.class);

        // After the refusal the scanner stays open, so the second attempt reuses the same screen.
        typeSerial(scanner, "SN-2026");
        Host.waitForToast(R.string.invalid_barcode);

        typeSerial(scanner, "SN20261214");
        // Binding reaches the cloud asynchronously, so the test polls until it arrives before
        // checking the toast and the local record.
        Host.waitFor(() -> "SN20261214".equals(cloud.store.barcodes.get(lid)));
        Host.waitForToast(R.string.scan_success);
        assertEquals("SN20261214", DaoFactory.getDeviceDao().getDevice(lid).barcode);

        // more -> version: the serial number row
        Host.backTo(DeviceDataActivity.class).findViewById(R.id.fun_btn).performClick();
        Host.next(DeviceDetailActivity.class).findViewById(R.id.version_layout).performClick();
        assertEquals("SN20261214", ((TextView) Host.next(DeviceVersionActivity.class).findViewById(R.id.barcode)).getText().toString());
    }
}
