package net.alnetro.lexy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.db.DatabaseManager;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** A saved login: CoreService logs in by itself and keeps the account's devices. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    private Cloud cloud;
    private ServiceController<CoreService> service;

    @Before
    public void startLoggedIn() {
        cloud = Cloud.current();
        // the user as the login screen leaves it
        User user = new User(Cloud.DEMO_MOBILE, null, cloud.demo.uid);
        user.password = Cloud.DEMO_PASSWORD;
        AppDataManager.getInstance().saveLoggedUser(user);
        service = Robolectric.buildService(CoreService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
        ManagerFactory.getConnectionManager().closeConnectionAndInvoke(null);
        DatabaseManager.getInstance().close();
    }

    private static RosterItemDB row(String lid) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RosterItemDB item = DaoFactory.getRosterDao().findByLid(lid);
            if (item != null) {
                return item;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no roster row for " + lid);
    }

    @Test
    public void devicesOfTheAccountAreStored() throws Exception {
        RosterItemDB purifier = row(cloud.purifier.jid);
        assertEquals("客厅净化器", purifier.displayName);
        assertTrue(purifier.groupNames.contains(Cloud.DEMO_GROUP));
        assertEquals(1, purifier.auth);
        assertEquals(4021, row(cloud.robot.jid).devicetype);
    }
}
