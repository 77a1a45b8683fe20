/*
 * Registers a BLE purifier with Host under a fixed MAC and model name, pairs it from the Devices
 * tab, and checks the local device and roster rows it leaves. A second pairing while the purifier
 * is online must end with a status message and a visible retry button.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.db.dao.DaoFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: a BLE purifier paired from the Devices tab's "+". */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPairActivityTest {
    private static final String MAC = "C4:BE:84:00:10:07";

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void thePurifierFoundIsStoredAndListedAndASecondPairingIsRefused() throws Exception {
        // The version set here must come back as the firmware string "7".
        Host.blePurifier(MAC, "KJ105-B").version = 7;
        Host.home();
        // A hidden retry button is how the pairing screen marks success.
        assertEquals(View.GONE, Host.pairBle("KJ105-B").findViewById(R.id.retry_btn).getVisibility());
        // Both the device row and the roster row are keyed by the MAC, and they are written
        // asynchronously.
        Host.waitFor(() -> DaoFactory.getDeviceDao().getDevice(MAC) != null);
        assertEquals(2003, DaoFactory.getRosterDao().findByLid(MAC).devicetype);
        assertEquals("KJ105-B", DaoFactory.getDeviceDao().getDevice(MAC).modelname);
        assertEquals("7", DaoFactory.getDeviceDao().getDevice(MAC).firmwareversion);
        // listed on the Devices tab: its row opens its page
        Host.openDevice(MAC);

        // while the purifier is online no second device is paired
        final BluetoothPairActivity again = Host.openPairing();
        // The status text is compared exactly and polled, because the refusal arrives after the
        // screen opens.
        Host.waitFor(() -> "目前只允许一个蓝牙设备在线".equals(((TextView) again.findViewById(R.id.pair_status)).getText().toString()));
        assertEquals(View.VISIBLE, again.findViewById(R.id.retry_btn).getVisibility());
    }
}
