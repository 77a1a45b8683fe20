package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.alnetro.ble.device.BlePurifier;
import net.alnetro.ble.manager.BleManager;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.dao.DaoFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: a BLE purifier paired from the Devices tab's "+". */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPairActivityTest {
    private static final String MAC = "C4:BE:84:00:10:07";

    @Before
    public void dropLinks() {
        // BleManager is a process singleton: links of an earlier test would still count
        BleManager.getInstance().disconnectAll();
    }

    @After
    public void tearDown() {
        Phone.close();
        BleManager.getInstance().disconnectAll();
    }

    @Test
    public void thePurifierFoundIsStoredAndListedAndASecondPairingIsRefused() throws Exception {
        new BlePurifier(MAC, "KJ105-B").version = 7;
        final HomeTabActivity home = Phone.home();
        final BluetoothPairActivity screen = open(home);
        final TextView status = (TextView) screen.findViewById(R.id.pair_status);
        Phone.waitFor(100, () -> status.getText().toString().equals(screen.getString(R.string.ble_pair_success) + "KJ105-B"));
        assertEquals(View.GONE, screen.findViewById(R.id.retry_btn).getVisibility());

        Phone.waitFor(100, () -> DaoFactory.getDeviceDao().getDevice(MAC) != null);
        assertEquals(2003, DaoFactory.getRosterDao().findByLid(MAC).devicetype);
        assertEquals("KJ105-B", DaoFactory.getDeviceDao().getDevice(MAC).modelname);
        assertEquals("7", DaoFactory.getDeviceDao().getDevice(MAC).firmwareversion);
        final ListView list = (ListView) home.findViewById(R.id.devices_list);
        Phone.waitFor(100, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof RosterItemDB && MAC.equals(((RosterItemDB) item).LID)) {
                    return true;
                }
            }
            return false;
        });

        // while the purifier is online no second device is paired
        screen.finish();
        BluetoothPairActivity again = open(home);
        assertEquals("目前只允许一个蓝牙设备在线", ((TextView) again.findViewById(R.id.pair_status)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.retry_btn).getVisibility());
    }

    /** Devices tab "+" -> "Add a Bluetooth device". */
    private static BluetoothPairActivity open(HomeTabActivity home) throws Exception {
        home.findViewById(R.id.add_btn).performClick();
        Phone.tapSheetRow(1);
        BluetoothPairActivity screen = Phone.next(BluetoothPairActivity.class, 1000);
        Phone.idle();
        return screen;
    }
}
