/*
 * Checks two background duties of CoreService under Robolectric. The first is alerting once when a
 * paired BLE purifier moves past its loss distance, and again after it returns and leaves. The
 * second is arming a timer on screen-off that later sets a static auto-lock flag. The BLE test
 * queues distances from a BleManager listener to know when readings reflect a changed RSSI. The
 * timer test reaches the private reminderFuture and reminderDue fields by reflection, and drives
 * them with screen-off and user-present broadcasts.
 */
package net.alnetro.lexy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.alnetro.ble.device.BlePurifier;
import net.alnetro.ble.manager.BleManager;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.HomeTabActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J47, J48: CoreService's BLE anti-loss alert and its auto-lock timer after the screen goes off. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void bleDeviceAwayPastItsLossDistanceIsNotifiedOnceUntilItComesBack() throws Exception {
        BlePurifier purifier = Host.blePurifier("C4:BE:84:00:10:47", "KJ105-A");
        // added on the pairing screen, it stays connected and its distance is read every 2 s
        Host.home();
        Host.pairBle("KJ105-A");
        final BlockingQueue<Float> distances = new LinkedBlockingQueue<Float>();
        // Every reading is queued so the test can skip those taken before an RSSI change.
        BleManager.getInstance().addDistanceListener((lid, distance) -> distances.add(distance));

        final String title = Host.string(R.string.bluetooth_device) + "'KJ105-A'";
        // An RSSI of -89 yields readings of at least 9 m, far past the 5 m loss distance.
        purifier.setRssi(-89);
        Host.waitFor(() -> Host.notifications(title).size() == 1);
        // Readings below 9 m predate the move; the loop stops at the first far reading and one
        // more is taken, so at least two far readings pass while the count stays at 1.
        while (distances.poll(5, TimeUnit.SECONDS) < 9) {
            // readings from before the move
        }
        distances.poll(5, TimeUnit.SECONDS);
        Host.idle(100);
        assertEquals(1, Host.notifications(title).size());
        // back within the loss distance (5 m), then away again
        purifier.setRssi(-60);
        while (distances.poll(5, TimeUnit.SECONDS) > 5) {
            // readings from before
        }
        purifier.setRssi(-89);
        Host.waitFor(() -> Host.notifications(title).size() == 2);
    }

    @Test
    public void screenOffSetsTheAutoLockFlagAfterTheStoredDelayUnlessUnlocked() throws Exception {
        Host.saveDemoLogin();
        Host.start();
        Host.next(HomeTabActivity.class);
        CoreService service = Host.service(CoreService.class);
        // reminderFuture is read per instance with get(service), while reminderDue is static and
        // read with get(null).
        Field timer = CoreService.class.getDeclaredField("reminderFuture");
        Field flag = CoreService.class.getDeclaredField("reminderDue");
        timer.setAccessible(true);
        flag.setAccessible(true);
        final AtomicBoolean due = (AtomicBoolean) flag.get(null);
        // Cleared first so the later wait only passes on a flag this test caused.
        CoreService.setReminderDue(false);
        // the default delay is 5 minutes; unlocking the phone before then stops the timer
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle(50);
        ScheduledFuture<?> pending = (ScheduledFuture<?>) timer.get(service);
        // More than 290 s left shows that the 5-minute default was used and that the timer has
        // just started.
        assertTrue(pending.getDelay(TimeUnit.SECONDS) > 290);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Host.idle(50);
        // The user-present broadcast cancels the very future the screen-off stored.
        assertTrue(pending.isCancelled());
        // with a stored delay of 0 minutes the flag is set at once
        SharedPreferences settings = Host.app().getSharedPreferences("app_data", Context.MODE_PRIVATE);
        // A stored auto_lock_delay of 0 in app_data makes the flag be set without waiting.
        settings.edit().putLong("auto_lock_delay", 0).commit();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.waitFor(() -> due.get());
        // unlocked (with no delay the timer can end before it is stored, and stay); then nobody is
        // logged in: the screen going off starts no timer
        Host.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settings.edit().remove("auto_lock_delay").commit();
        LinkusApplication.getInstance().logout(null);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle(50);
        // A null field shows that a screen-off with nobody logged in armed nothing, and that the
        // earlier timer was cleared.
        assertNull(timer.get(service));
    }
}
