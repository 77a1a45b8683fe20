/*
 * Opens the hidden server switch with ten taps on the login icon, then enters an XMPP host and an
 * HTTP base URL. The test checks that both are stored in the default shared preferences and that
 * HttpManager uses the new URL at once. Confirming must also close both screens, stop CoreService
 * and kill the process. A restart then has to read the stored HTTP URL into BaseApi.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.EditText;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.api.BaseApi;
import net.alnetro.lexy.service.CoreService;
import net.alnetro.lexy.store.DeviceKeys;
import net.alnetro.linkus.sdk.http.HttpManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** J08: ten taps on the login logo open the server switch; the servers typed there are the next start's. */
@RunWith(RobolectricTestRunner.class)
public class SwitchEnvironmentActivityTest {
    private final Cloud cloud = Cloud.current();

    @After
    public void end() {
        // Resets both static base URLs to the cloud's address, because this test changes them and
        // static fields keep their values after Host.stop.
        BaseApi.baseUrl = HttpManager.BASE_URL = cloud.httpBaseUrl();
        Host.stop();
    }

    @Test
    public void theChosenServersAreStoredAndReadAtTheNextStart() throws Exception {
        // the same HTTP stand-in under another name than the one the test start stored
        String http = cloud.httpBaseUrl().replace("127.0.0.1", "localhost");
        Host.start();
        LoginActivity login = Host.next(LoginActivity.class);
        // Nine taps must not open the switch; the tenth, below, does.
        for (int i = 0; i < 9; i++) {
            login.findViewById(R.id.login_icon).performClick();
        }
        // The idle gives anything the nine taps might start a chance to appear before login is
        // checked to still be on top.
        Host.idle(100);
        assertSame(login, Host.top());
        login.findViewById(R.id.login_icon).performClick();
        SwitchEnvironmentActivity screen = Host.next(SwitchEnvironmentActivity.class);

        ((EditText) screen.findViewById(R.id.et_env)).setText(cloud.xmppHost());
        ((EditText) screen.findViewById(R.id.et_http_env)).setText(http);
        screen.findViewById(R.id.btn_OK).performClick();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Host.app());
        assertEquals(cloud.xmppHost(), preferences.getString(DeviceKeys.XMPP_SERVER_KEY, null));
        assertEquals(http, preferences.getString(DeviceKeys.HTTP_SERVER_KEY, null));
        assertEquals(http, HttpManager.BASE_URL);
        // Confirming finishes the switch screen and the login screen beneath it.
        assertTrue(screen.isFinishing() && login.isFinishing());
        assertEquals(CoreService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        // ShadowProcess records that the app killed its own pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        Host.stop();
        Host.start();
        // After the restart BaseApi.baseUrl holds the typed URL, read back from the preferences.
        assertEquals(http, BaseApi.baseUrl);
    }
}
