/*
 * Runs reboot, factory reset and delete from the device settings screen. Each effect is checked on
 * the WifiDevice, through its online state and router SSID, and on the cloud roster. The owner can
 * do all three. Once the demo account is granted level 3 on the robot, reset and reboot give the
 * unauthorized toast, and delete only drops the roster entry while the robot keeps its router.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.WifiDevice;
import net.alnetro.lexy.Host;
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
        Host.stop();
    }

    @Test
    public void rebootReachesTheDevice() throws Exception {
        Host.home();
        Host.openSettings(cloud.purifier.jid).findViewById(R.id.reboot).performClick();
        Host.confirm();
        Host.waitForToast(R.string.reboot_device_success);
        // Blocks until the purifier has gone offline and come back.
        restarted(cloud.purifier);
    }

    @Test
    public void factoryResetMakesTheDeviceForgetTheRouter() throws Exception {
        Host.home();
        Host.openSettings(cloud.purifier.jid).findViewById(R.id.reset).performClick();
        Host.confirm();
        Host.waitForToast(R.string.reset_factory_processing);
        // A reset device forgets its router, so the SSID reads null.
        Host.waitFor(() -> cloud.purifier.routerSsid() == null);
    }

    /** The device goes off the network and comes back (before the test ends, so no later test sees it). */
    static void restarted(final WifiDevice device) throws Exception {
        Host.waitFor(() -> !device.isOnline());
        Host.waitFor(() -> device.isOnline());
    }

    @Test
    public void ownerDeletesResetsTheDeviceAndGoesBackToTheList() throws Exception {
        Host.home();
        DeviceDetailActivity settings = Host.openSettings(cloud.robot.jid);
        settings.findViewById(R.id.del_btn).performClick();
        // The owner gets the owner-specific confirmation message.
        assertEquals(settings.getString(R.string.plz_confirm_remove_device_as_owner), Host.dialogMessage());
        Host.confirm();
        assertHomeAfterRemoval();
        // The owner's delete also factory-resets the robot, so it drops its router.
        Host.waitFor(() -> cloud.robot.routerSsid() == null);
    }

    @Test
    public void readOnlyUserMayNotResetOrRebootAndDeletingOnlyLeavesTheDevice() throws Exception {
        // With level 3 the demo account holds the robot without owning it.
        cloud.store.grant(cloud.demo, cloud.robot, 3, null);
        Host.home();
        DeviceDetailActivity settings = Host.openSettings(cloud.robot.jid);
        settings.findViewById(R.id.reset).performClick();
        assertEquals(settings.getString(R.string.device_control_unautherized), ShadowToast.getTextOfLatestToast());
        // After the reset, the latest-toast check sees only a toast that the reboot click itself
        // produces.
        ShadowToast.reset();
        settings.findViewById(R.id.reboot).performClick();
        assertEquals(settings.getString(R.string.device_control_unautherized), ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.del_btn).performClick();
        assertEquals(settings.getString(R.string.plz_confirm_remove_device), Host.dialogMessage());
        Host.confirm();
        assertHomeAfterRemoval();
        // The robot keeps its router, so a non-owner's delete does not reset the device.
        assertEquals(Cloud.ROUTER_SSID, cloud.robot.routerSsid());
    }

    /**
     * Returning home alone is not enough; the robot's jid must also be gone from the demo
     * account's cloud roster.
     */
    private void assertHomeAfterRemoval() throws Exception {
        Host.next(HomeTabActivity.class);
        assertFalse(cloud.demo.roster.containsKey(cloud.robot.jid));
    }
}
