package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import net.alnetro.cloud.Cloud;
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
        Phone.close();
    }

    @Test
    public void theDeviceTakesTheRouterOnItsOwnWifiAndIsFoundBackOnTheRouter() throws Exception {
        Cloud cloud = Cloud.current();
        Phone.joinWifi(Cloud.ROUTER_SSID, Cloud.ROUTER_BSSID);
        final OnboardingDirectActivity screen = openAfterBroadcastFailed(Phone.home(), Cloud.ROUTER_PASSWORD);

        // on the device's own access point, "next" hands it the router's details
        Phone.joinWifi(cloud.spare.apSsid(), "c4:cd:45:10:00:03");
        screen.findViewById(R.id.next_btn1).performClick();
        Phone.waitFor(100, Phone.visible(screen, R.id.connect_oriwifi_btn));

        // on a wrong network the screen asks for the router's
        Phone.joinWifi("Neighbour", "00:11:22:33:44:55");
        Phone.waitFor(100, Phone.visible(screen, R.id.activate_failed_to_oriwifi_text));
        assertEquals(screen.getString(R.string.please_connect_wifi) + " \"" + Cloud.ROUTER_SSID + "\"。",
                ((TextView) screen.findViewById(R.id.activate_failed_to_oriwifi_text)).getText().toString());

        // back on the router the device is found, bound, and its profile page opens
        Phone.joinWifi(Cloud.ROUTER_SSID, Cloud.ROUTER_BSSID);
        DeviceFillActivity fill = Phone.next(DeviceFillActivity.class, 5000);
        assertEquals(cloud.spare.jid, fill.getIntent().getStringExtra("device_lid"));
    }

    /**
     * Devices tab "+" -> "Add a Wi-Fi device"; broadcast onboarding with a wrong password fails, the
     * password is corrected and "direct config" tapped.
     */
    static OnboardingDirectActivity openAfterBroadcastFailed(HomeTabActivity home, String password) throws Exception {
        final OnboardingActivity broadcast = OnboardingActivityTest.open(home);
        OnboardingActivityTest.activate(broadcast, "wrong-pass");
        Phone.waitFor(3000, Phone.visible(broadcast, R.id.direct_config_btn));
        ((EditText) broadcast.findViewById(R.id.ap_psd)).setText(password);
        broadcast.findViewById(R.id.direct_config_btn).performClick();
        return Phone.next(OnboardingDirectActivity.class, 1000);
    }
}
