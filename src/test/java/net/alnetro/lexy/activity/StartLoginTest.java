/*
 * Runs a first start through login. A wrong password keeps the login screen and shows an error
 * toast. The demo account's e-mail with the right password then reaches HomeTabActivity, whose
 * device list must hold exactly the account's two devices, in order. A stop and restart then
 * checks that the saved login skips the login screen.
 */
package net.alnetro.lexy.activity;

import static org.junit.Assert.assertTrue;

import android.widget.Adapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.RosterItemDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J01, J02: the launcher opens the login screen; the demo account logs in and its devices are listed; the next start goes home. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void demoAccountLogsInFromTheStartAndSeesItsDevices() throws Exception {
        Host.start();
        Host.next(LoginActivity.class);
        Host.logIn(Cloud.DEMO_MOBILE, "wrong-password");
        Host.waitForToast(R.string.wrong_account_or_password);
        // The failed attempt leaves login on top.
        assertTrue(Host.top() instanceof LoginActivity);

        // the account's e-mail address signs in as its mobile number does
        Host.logIn(Cloud.current().demo.email, Cloud.DEMO_PASSWORD);
        final Adapter rows = ((ListView) Host.next(HomeTabActivity.class).findViewById(R.id.devices_list)).getAdapter();
        // Only RosterItemDB rows count as devices; other rows are skipped, and the collected names
        // must equal the expected two in this exact order.
        Host.waitFor(() -> {
            List<String> devices = new ArrayList<String>();
            for (int i = 0; i < rows.getCount(); i++) {
                if (rows.getItem(i) instanceof RosterItemDB) {
                    devices.add(((RosterItemDB) rows.getItem(i)).displayName);
                }
            }
            return devices.equals(Arrays.asList("客厅净化器", "扫地机器人"));
        });

        // the saved login: the next start goes straight home
        Host.stop();
        Host.start();
        // Reaching home again without calling logIn shows that the login was kept.
        Host.next(HomeTabActivity.class);
    }
}
