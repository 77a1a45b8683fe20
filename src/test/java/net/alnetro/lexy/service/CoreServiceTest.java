package net.alnetro.lexy.service;

import static net.alnetro.lexy.activity.AccountSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.alnetro.ble.device.BlePurifier;
import net.alnetro.ble.manager.BleManager;
import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.BluetoothPairActivity;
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

/** A saved login: CoreService logs in by itself and keeps the account's devices, skins and reminders, the BLE anti-loss alert and the auto-lock timer. */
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

    private int count(String title) {
        int n = 0;
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            n += title.equals(notification.extras.getString(Notification.EXTRA_TITLE)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void bleDeviceAwayPastItsLossDistanceIsNotifiedOnceUntilItComesBack() throws Exception {
        BlePurifier purifier = new BlePurifier("C4:BE:84:00:10:47", "KJ105-A");
        start();
        row(cloud.purifier.jid);
        // the user adds it on the pairing screen; it stays connected and its distance is read every 2 s
        Robolectric.buildActivity(BluetoothPairActivity.class).setup();
        row("C4:BE:84:00:10:47");
        final BlockingQueue<Float> distances = new LinkedBlockingQueue<Float>();
        BleManager.getInstance().addDistanceListener((lid, distance) -> distances.add(distance));

        String title = app.getString(R.string.bluetooth_device) + "'KJ105-A'";
        purifier.setRssi(-89);
        notification(title);
        while (distances.poll(5, TimeUnit.SECONDS) < 9) {
            // readings from before the move
        }
        distances.poll(5, TimeUnit.SECONDS);
        assertEquals(1, count(title));
        // back within the loss distance (5 m), then away again
        purifier.setRssi(-60);
        while (distances.poll(5, TimeUnit.SECONDS) > 5) {
            // readings from before
        }
        purifier.setRssi(-89);
        waitFor(() -> count(title) == 2);
    }

    @Test
    public void screenOffSetsTheAutoLockFlagAfterTheStoredDelayUnlessUnlocked() throws Exception {
        start();
        Field timer = CoreService.class.getDeclaredField("reminderFuture");
        Field flag = CoreService.class.getDeclaredField("reminderDue");
        timer.setAccessible(true);
        flag.setAccessible(true);
        final AtomicBoolean due = (AtomicBoolean) flag.get(null);
        CoreService.setReminderDue(false);
        // the default delay is 5 minutes; unlocking the phone before then stops the timer
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledFuture<?> pending = (ScheduledFuture<?>) timer.get(service.get());
        assertTrue(pending.getDelay(TimeUnit.SECONDS) > 290);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pending.isCancelled());
        // with a stored delay of 0 minutes the flag is set at once
        SharedPreferences settings = app.getSharedPreferences("app_data", Context.MODE_PRIVATE);
        settings.edit().putLong("auto_lock_delay", 0).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> due.get());
        // nobody logged in: the screen going off starts no timer
        settings.edit().remove("auto_lock_delay").commit();
        LinkusApplication.getInstance().logout(null);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(timer.get(service.get()));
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
