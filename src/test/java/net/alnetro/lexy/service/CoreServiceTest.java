package net.alnetro.lexy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.bean.WaterDrink;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A saved login: CoreService logs in by itself and keeps the account's devices, skins and reminders. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    private Cloud cloud;
    private Application app;
    private ServiceController<CoreService> service;

    @Before
    public void saveLogin() {
        cloud = Cloud.current();
        app = RuntimeEnvironment.getApplication();
        // the user as the login screen leaves it
        User user = new User(Cloud.DEMO_MOBILE, null, cloud.demo.uid);
        user.password = Cloud.DEMO_PASSWORD;
        AppDataManager.getInstance().saveLoggedUser(user);
    }

    private void start() {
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

    private Notification notification(String title) throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    return n;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void devicesOfTheAccountAreStored() throws Exception {
        start();
        RosterItemDB purifier = row(cloud.purifier.jid);
        assertEquals("客厅净化器", purifier.displayName);
        assertTrue(purifier.groupNames.contains(Cloud.DEMO_GROUP));
        assertEquals(1, purifier.auth);
        assertEquals(4021, row(cloud.robot.jid).devicetype);
    }

    @Test
    public void newerVersionOfAnInstalledSkinIsNotified() throws Exception {
        SkinInfo installed = new SkinInfo();
        installed.skin_id = 40371;
        installed.device_type = 4037;
        installed.installedVersion = "1.0.0";
        DaoFactory.getExtraDao().save(installed);
        start();
        Intent open = shadowOf(notification(app.getString(R.string.skin_mgr)).contentIntent).getSavedIntent();
        assertEquals(new HashSet<Integer>(Collections.singleton(4037)),
                open.getSerializableExtra("device_types_have_skin_update"));
    }

    @Test
    public void drinkReminderComesAtItsMinute() throws Exception {
        start();
        row(cloud.purifier.jid);
        AppDataManager.getInstance().setWaterDrinkAlarmOn(true);
        AppDataManager.getInstance().addWaterDrink(new WaterDrink(new SimpleDateFormat("HH:mm").format(new Date()), true), 0);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        notification("喝水提醒");
    }
}
