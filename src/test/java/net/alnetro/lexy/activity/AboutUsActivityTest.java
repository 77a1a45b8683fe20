/*
 * Drives the About page opened from the Me tab and checks that taps on its subtitle toggle
 * LinkusApplication.debuggable in blocks of ten, with a toast on each switch. It also checks that
 * a home screen built after signing out and in again lists a device type that was absent at first.
 * The debuggable flag is static state shared with every later test, so end() clears it before
 * stopping the Host.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.DeviceType;
import net.alnetro.lexy.store.AppDataManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J09: ten taps on the about page's subtitle switch debug mode, in which the home screen also gets unreleased device types. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    /**
     * A device type the first home screen must not list and the home screen built after debug mode
     * is on must list.
     */
    private static final int UNRELEASED_TYPE = 4022;

    @After
    public void end() {
        LinkusApplication.debuggable = false;
        Host.stop();
    }

    @Test
    public void tenTapsSwitchDebugModeAndItsDeviceTypes() throws Exception {
        HomeTabActivity home = Host.meTab();
        // Device types load asynchronously, and hasType would throw on a null list, so nothing
        // reads them before this wait passes.
        Host.waitFor(() -> AppDataManager.getInstance().getDeviceTypes() != null);
        assertFalse(hasType(UNRELEASED_TYPE));
        home.findViewById(R.id.about_us_layout).performClick();
        AboutUsActivity about = Host.next(AboutUsActivity.class);
        // Nine taps leave the flag unchanged. The tenth, made by the next call, flips it, so the
        // count carries over between tap() calls.
        tap(about, 9);
        assertFalse(LinkusApplication.debuggable);
        tap(about, 1);
        assertTrue(LinkusApplication.debuggable);
        assertEquals("debug模式打开", ShadowToast.getTextOfLatestToast());
        tap(about, 10);
        assertFalse(LinkusApplication.debuggable);
        assertEquals("debug模式关闭", ShadowToast.getTextOfLatestToast());
        // Turns debug mode back on for the sign-in below; the toasts for both directions were
        // already checked above.
        tap(about, 10);

        // the next home screen (signed out and in again) asks for the device types with the debug fields
        Host.logOut();
        Host.logIn(Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD);
        Host.next(HomeTabActivity.class);
        // The fresh home screen fetches its types asynchronously, so the check is polled rather
        // than asserted once.
        Host.waitFor(() -> hasType(UNRELEASED_TYPE));
    }

    /**
     * Clicks are made one after another on the same view, so two calls of 9 and 1 count the same
     * as one call of 10.
     */
    private static void tap(AboutUsActivity about, int times) {
        for (int i = 0; i < times; i++) {
            about.findViewById(R.id.textView2).performClick();
        }
    }

    /**
     * Linear scan. Callers wait for a non-null list first, because the for-each would throw on
     * null.
     */
    private static boolean hasType(int type) {
        for (DeviceType deviceType : AppDataManager.getInstance().getDeviceTypes()) {
            if (deviceType.device_type == type) {
                return true;
            }
        }
        return false;
    }
}
