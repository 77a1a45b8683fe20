package net.alnetro.lexy.service;

import static net.alnetro.lexy.activity.AccountSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.cloud.CloudStore.RosterRow;
import net.alnetro.cloud.WifiDevice;
import net.alnetro.lexy.activity.SplashActivity;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.db.DatabaseManager;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** J12: CoreService keeps roster_items (through AlnetroProvider) as the account's device list on the XMPP server. */
@RunWith(RobolectricTestRunner.class)
public class RosterSyncTest {
    private ServiceController<CoreService> service;

    @After
    public void tearDown() {
        service.destroy();
        ManagerFactory.getConnectionManager().closeConnectionAndInvoke(null);
        DatabaseManager.getInstance().close();
    }

    @Test
    public void addedRenamedAndRemovedDevicesReachTheTable() throws Exception {
        final Cloud cloud = Cloud.current();
        // logged in before, as the login screen leaves the user
        String bare = cloud.demo.uid + "@" + CloudStore.DOMAIN;
        User user = new User(Cloud.DEMO_MOBILE, bare + "/AndroidPhone", cloud.demo.uid);
        user.userBareAddress = bare;
        user.password = Cloud.DEMO_PASSWORD;
        AppDataManager.getInstance().saveLoggedUser(user);
        // rows an earlier session left: a Wi-Fi device since taken off the account, a BLE device
        RosterItemDB gone = new RosterItemDB("dev0_4037_fffff@" + CloudStore.DOMAIN);
        gone.devicetype = 4037;
        RosterItemDB ble = new RosterItemDB("C4:CD:45:00:00:01");
        ble.devicetype = 2003;
        DaoFactory.getRosterDao().insert(gone);
        DaoFactory.getRosterDao().insert(ble);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        service = Robolectric.buildService(CoreService.class, shadowOf(splash).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> row(cloud.robot.jid) != null && row(gone.LID) == null);
        assertNotNull(row(cloud.purifier.jid));
        assertNotNull(row(ble.LID));

        // changes made from another phone: a device of a type the app does not know is not kept
        final WifiDevice added = cloud.newDevice(4037);
        WifiDevice unknown = cloud.newDevice(4099);
        cloud.store.grant(cloud.demo, unknown, 1, "未知设备");
        cloud.store.grant(cloud.demo, added, 1, "卧室净化器");
        waitFor(() -> row(added.jid) != null);
        assertEquals("卧室净化器", row(added.jid).displayName);
        assertEquals(1, row(added.jid).auth);
        assertNull(row(unknown.jid));

        RosterRow entry = cloud.demo.roster.get(added.jid);
        entry.name = "书房净化器";
        cloud.store.changed(cloud.demo, entry, false);
        waitFor(() -> "书房净化器".equals(row(added.jid).displayName));
        cloud.store.removeRow(cloud.demo, added.jid);
        waitFor(() -> row(added.jid) == null);
    }

    private static RosterItemDB row(String lid) {
        return DaoFactory.getRosterDao().findByLid(lid);
    }
}
