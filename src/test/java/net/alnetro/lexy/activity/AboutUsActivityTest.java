package net.alnetro.lexy.activity;

import static net.alnetro.lexy.activity.AccountSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.DeviceType;
import net.alnetro.lexy.store.AppDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J09: ten taps on the about page's subtitle switch debug mode, in which the home screen also gets unreleased device types. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    private static final int UNRELEASED_TYPE = 4022;

    @Test
    public void tenTapsSwitchDebugModeAndItsDeviceTypes() throws Exception {
        try {
            Intent home = AccountSteps.login(AccountSteps.startAtLogin(), Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD);
            HomeTabActivity tabs = AccountSteps.openMeTab(home);
            waitFor(() -> AppDataManager.getInstance().getDeviceTypes() != null);
            assertFalse(hasType(UNRELEASED_TYPE));

            tabs.findViewById(R.id.about_us_layout).performClick();
            AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
            tap(about, 9);
            assertFalse(LinkusApplication.debuggable);
            tap(about, 1);
            assertTrue(LinkusApplication.debuggable);
            assertEquals("debug模式打开", ShadowToast.getTextOfLatestToast());

            // the next home screen asks for the device types with the debug fields
            Robolectric.buildActivity(HomeTabActivity.class, home).setup();
            waitFor(() -> hasType(UNRELEASED_TYPE));

            tap(about, 10);
            assertFalse(LinkusApplication.debuggable);
            assertEquals("debug模式关闭", ShadowToast.getTextOfLatestToast());
        } finally {
            LinkusApplication.debuggable = false;
        }
    }

    private static void tap(AboutUsActivity about, int times) {
        for (int i = 0; i < times; i++) {
            about.findViewById(R.id.textView2).performClick();
        }
    }

    private static boolean hasType(int type) {
        List<DeviceType> types = AppDataManager.getInstance().getDeviceTypes();
        for (DeviceType deviceType : types) {
            if (deviceType.device_type == type) {
                return true;
            }
        }
        return false;
    }
}
