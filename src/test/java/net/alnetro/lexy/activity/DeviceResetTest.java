package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.util.concurrent.Callable;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.WifiDevice;
import net.alnetro.lexy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Device settings J37-J39: reboot, factory reset and delete reach the device stand-in and the cloud. */
@RunWith(RobolectricTestRunner.class)
public class DeviceResetTest {
    private final Cloud cloud = Cloud.current();

    @After
    public void end() {
        DevicePages.close();
    }

    @Test
    public void rebootReachesTheDevice() throws Exception {
        DeviceDetailActivity settings = DevicePages.openSettings(cloud.purifier.jid);
        settings.findViewById(R.id.reboot).performClick();
        DevicePages.confirm();
        DevicePages.waitForToast(R.string.reboot_device_success);
        restarted(cloud.purifier);
    }

    /** The device goes off the network and comes back (before the test ends, so no later test sees it). */
    static void restarted(final WifiDevice device) throws Exception {
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !device.isOnline();
            }
        });
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return device.isOnline();
            }
        });
    }

    @Test
    public void factoryResetMakesTheDeviceForgetTheRouter() throws Exception {
        DeviceDetailActivity settings = DevicePages.openSettings(cloud.purifier.jid);
        settings.findViewById(R.id.reset).performClick();
        DevicePages.confirm();
        DevicePages.waitForToast(R.string.reset_factory_processing);
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cloud.purifier.routerSsid() == null;
            }
        });
    }

    @Test
    public void ownerDeletesResetsTheDeviceAndGoesBackToTheList() throws Exception {
        DeviceDetailActivity settings = DevicePages.openSettings(cloud.robot.jid);
        settings.findViewById(R.id.del_btn).performClick();
        assertEquals(settings.getString(R.string.plz_confirm_remove_device_as_owner), DevicePages.dialogMessage());
        DevicePages.confirm();
        assertHomeAfterRemoval(settings);
        DevicePages.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cloud.robot.routerSsid() == null;
            }
        });
    }

    @Test
    public void readOnlyUserMayNotResetOrRebootAndDeletingOnlyLeavesTheDevice() throws Exception {
        cloud.store.grant(cloud.demo, cloud.robot, 3, null);
        DeviceDetailActivity settings = DevicePages.openSettings(cloud.robot.jid);
        settings.findViewById(R.id.reset).performClick();
        assertEquals(settings.getString(R.string.device_control_unautherized), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        settings.findViewById(R.id.reboot).performClick();
        assertEquals(settings.getString(R.string.device_control_unautherized), ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.del_btn).performClick();
        assertEquals(settings.getString(R.string.plz_confirm_remove_device), DevicePages.dialogMessage());
        DevicePages.confirm();
        assertHomeAfterRemoval(settings);
        assertEquals(Cloud.ROUTER_SSID, cloud.robot.routerSsid());
    }

    private void assertHomeAfterRemoval(final Activity settings) throws Exception {
        assertEquals(HomeTabActivity.class, DevicePages.awaitNext(settings).getClass());
        assertFalse(cloud.demo.roster.containsKey(cloud.robot.jid));
    }
}
