/*
 * Runs direct AP-mode onboarding after a broadcast attempt fails: joining the device's own access
 * point and tapping next hands over the router's details, a wrong network makes the screen ask for
 * the router, and rejoining the router finds and binds the spare device. openAfterBroadcastFailed
 * reuses OnboardingActivityTest's open and activate to reach the direct screen with the password
 * corrected.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: direct (AP-mode) onboarding, offered when broadcast onboarding failed. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingDirectActivityTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void theDeviceTakesTheRouterOnItsOwnWifiAndIsFoundBackOnTheRouter() throws Exception {
        Cloud cloud = Cloud.current();
        Host.joinWifi(Cloud.ROUTER_SSID, Cloud.ROUTER_BSSID);
        final OnboardingDirectActivity screen = openAfterBroadcastFailed(Cloud.ROUTER_PASSWORD);

        // on the device's own access point, "next" hands it the router's details
        Host.joinWifi(cloud.spare.apSsid(), "c4:cd:45:10:00:03");
        screen.findViewById(R.id.next_btn1).performClick();
        Host.waitFor(() -> shown(screen, R.id.connect_oriwifi_btn));

        // on a wrong network the screen asks for the router's
        Host.joinWifi("Neighbour", "00:11:22:33:44:55");
        Host.waitFor(() -> shown(screen, R.id.activate_failed_to_oriwifi_text));
        // Expected text: the please_connect_wifi string, a space, the router's SSID in double
        // quotes and a full-width full stop.
        assertEquals(screen.getString(R.string.please_connect_wifi) + " \"" + Cloud.ROUTER_SSID + "\"。",
                ((TextView) screen.findViewById(R.id.activate_failed_to_oriwifi_text)).getText().toString());

        // back on the router the device is found, bound, and its profile page opens
        Host.joinWifi(Cloud.ROUTER_SSID, Cloud.ROUTER_BSSID);
        // Only rejoining the router is needed here; the screen moves on to the bound device's fill
        // page by itself.
        assertEquals(cloud.spare.jid, Host.next(DeviceFillActivity.class, 250).getIntent().getStringExtra("device_lid"));
    }

    static boolean shown(OnboardingDirectActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * From the app's start, Devices tab "+" -> "Add a Wi-Fi device"; broadcast onboarding with a
     * wrong password fails, the password is corrected and "direct config" tapped.
     */
    static OnboardingDirectActivity openAfterBroadcastFailed(String password) throws Exception {
        final OnboardingActivity broadcast = OnboardingActivityTest.open(Host.home());
        OnboardingActivityTest.activate(broadcast, "wrong-pass");
        // Direct config is offered only after the broadcast failure; the corrected password is
        // typed before the tap so the direct screen starts with it.
        Host.waitFor(3000, () -> broadcast.findViewById(R.id.direct_config_btn).getVisibility() == View.VISIBLE);
        ((EditText) broadcast.findViewById(R.id.ap_psd)).setText(password);
        broadcast.findViewById(R.id.direct_config_btn).performClick();
        return Host.next(OnboardingDirectActivity.class);
    }
}
