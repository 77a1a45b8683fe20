/*
 * Drives the fallback onboarding path: the Wi-Fi scan is seeded with one unrelated network and the
 * spare device's hotspot, direct onboarding is made to fail, and its retry opens the device
 * picker. The picker must list only the device hotspot, answer a tap with a toast while the phone
 * is off Wi-Fi, and, back on Wi-Fi, open OnboardingActivity with the chosen SSID as its deviceSsid
 * extra.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import java.util.Arrays;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

/** J15: a device's hotspot found by a Wi-Fi scan, offered when direct onboarding failed. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingSelectDeviceActivityTest {

    @After
    public void tearDown() {
        // Runs after every test, even a failing one, so what the test started is closed before the
        // next.
        Host.stop();
    }

    @Test
    public void theScanListsDeviceHotspotsAndATapOnWifiOpensOnboarding() throws Exception {
        String deviceAp = Cloud.current().spare.apSsid();
        // Two scan results: the WPA2 neighbour network must not reach the picker, and the open
        // device hotspot is the single row asserted below.
        shadowOf((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Neighbour", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -60, 2412),
                ShadowScanResult.newInstance(deviceAp, "c4:cd:45:10:00:03", "[ESS]", -40, 2437)));
        Host.joinWifi(Cloud.ROUTER_SSID, Cloud.ROUTER_BSSID);

        // direct onboarding with the wrong password fails too; "retry" scans for device hotspots
        OnboardingDirectActivity direct = OnboardingDirectActivityTest.openAfterBroadcastFailed("wrong-pass");
        // The phone is on the device's hotspot when next is tapped, and the retry layout must be
        // showing before retry_btn is clicked.
        Host.joinWifi(deviceAp, "c4:cd:45:10:00:03");
        direct.findViewById(R.id.next_btn1).performClick();
        Host.waitFor(() -> OnboardingDirectActivityTest.shown(direct, R.id.retry_layout));
        direct.findViewById(R.id.retry_btn).performClick();
        final ListView list = (ListView) Host.next(OnboardingSelectDeviceActivity.class).findViewById(R.id.listview);
        // The adapter fills after the scan is read, so the test first waits for any row and only
        // then checks for exactly one, which fails if the neighbour network were listed too.
        Host.waitFor(250, () -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(deviceAp, list.getAdapter().getItem(0));

        // off Wi-Fi a tap only asks for it
        Host.leaveWifi();
        shadowOf(list).performItemClick(0);
        assertEquals(Host.string(R.string.ensure_mobile_phone_connect_wifi), ShadowToast.getTextOfLatestToast());

        // Back on the router network, the same tap on the same row goes on to onboarding and hands
        // over the tapped SSID.
        Host.joinWifi(Cloud.ROUTER_SSID, Cloud.ROUTER_BSSID);
        shadowOf(list).performItemClick(0);
        assertEquals(deviceAp, Host.next(OnboardingActivity.class).getIntent().getStringExtra("deviceSsid"));
    }
}
