/*
 * Checks that CoreService mirrors the account's roster on the Cloud into the local roster_items
 * table. On start it adds the Cloud's devices and drops a stale Wi-Fi row while keeping a BLE row.
 * Later grants, renames and removals made in the Cloud must reach the table too. Rows are read
 * back with findByLid, and each change is polled for because the sync happens after the call that
 * causes it.
 */
package net.alnetro.lexy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.cloud.CloudStore.RosterRow;
import net.alnetro.cloud.WifiDevice;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.activity.HomeTabActivity;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.dao.DaoFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: CoreService keeps roster_items (through AlnetroProvider) as the account's device list on the XMPP server. */
@RunWith(RobolectricTestRunner.class)
public class RosterSyncTest {

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void addedRenamedAndRemovedDevicesReachTheTable() throws Exception {
        final Cloud cloud = Cloud.current();
        Host.saveDemoLogin();
        // rows an earlier session left: a Wi-Fi device since taken off the account, a BLE device
        RosterItemDB gone = new RosterItemDB("dev0_4037_fffff@" + CloudStore.DOMAIN);
        gone.devicetype = 4037;
        RosterItemDB ble = new RosterItemDB("C4:CD:45:00:00:01");
        ble.devicetype = 2003;
        DaoFactory.getRosterDao().insert(gone);
        DaoFactory.getRosterDao().insert(ble);

        // the next start: the app goes home and CoreService logs in by itself
        Host.start();
        Host.next(HomeTabActivity.class);
        // Waits until the robot has been added and the stale row removed; the purifier and BLE
        // rows are then checked at once.
        Host.waitFor(() -> row(cloud.robot.jid) != null && row(gone.LID) == null);
        assertNotNull(row(cloud.purifier.jid));
        assertNotNull(row(ble.LID));

        // changes made from another phone: a device of a type the app does not know is not kept
        final WifiDevice added = cloud.newDevice(4037);
        WifiDevice unknown = cloud.newDevice(4099);
        cloud.store.grant(cloud.demo, unknown, 1, "未知设备");
        // The unknown-type device is granted first, so once the known one has arrived the unknown
        // one has had its chance, and its missing row counts.
        cloud.store.grant(cloud.demo, added, 1, "卧室净化器");
        Host.waitFor(() -> row(added.jid) != null);
        assertEquals("卧室净化器", row(added.jid).displayName);
        // The name and the 1 given to grant come back as displayName and auth.
        assertEquals(1, row(added.jid).auth);
        assertNull(row(unknown.jid));

        RosterRow entry = cloud.demo.roster.get(added.jid);
        entry.name = "书房净化器";
        // Renaming the Cloud's entry and announcing it must update displayName in place.
        cloud.store.changed(cloud.demo, entry, false);
        Host.waitFor(() -> "书房净化器".equals(row(added.jid).displayName));
        // Removing the row from the Cloud's roster must delete the local row too.
        cloud.store.removeRow(cloud.demo, added.jid);
        Host.waitFor(() -> row(added.jid) == null);
    }

    private static RosterItemDB row(String lid) {
        return DaoFactory.getRosterDao().findByLid(lid);
    }
}
