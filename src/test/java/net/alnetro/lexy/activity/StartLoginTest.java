package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Adapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.StartApp;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.store.AppDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J01, J02: from the launcher, the login screen; the demo account logs in and its devices are listed. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

    @Test
    public void demoAccountLogsInFromTheStartAndSeesItsDevices() throws Exception {
        // no user stored, whatever the earlier tests of this JVM left running
        AppDataManager.getInstance().saveLoggedUser(null);
        LinkusApplication.setCurrentUser(null);
        Activity screen = StartApp.launch();
        assertTrue(screen instanceof LoginActivity);

        screen = StartApp.logIn(screen, Cloud.DEMO_MOBILE, "wrong-password");
        assertTrue(screen instanceof LoginActivity);
        assertEquals(screen.getString(R.string.wrong_account_or_password), ShadowToast.getTextOfLatestToast());

        screen = StartApp.logIn(screen, Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD);
        assertTrue(screen instanceof HomeTabActivity);
        Adapter rows = ((ListView) screen.findViewById(R.id.devices_list)).getAdapter();
        List<String> devices = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof RosterItemDB) {
                devices.add(((RosterItemDB) rows.getItem(i)).displayName);
            }
        }
        assertEquals(Arrays.asList("客厅净化器", "扫地机器人"), devices);
    }
}
