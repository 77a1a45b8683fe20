package net.alnetro.lexy;

import android.preference.PreferenceManager;

import java.io.IOException;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.store.DeviceKeys;

/**
 * The application under Robolectric (picked by its name, Test + the manifest's application): the
 * cloud stand-ins are running with their demo data and their addresses are the stored server
 * settings before LinkusApplication starts, as after a switch of environment.
 */
public class TestLinkusApplication extends LinkusApplication {

    @Override
    public void onCreate() {
        Cloud cloud;
        try {
            cloud = Cloud.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(DeviceKeys.XMPP_SERVER_KEY, cloud.xmppHost())
                .putString(DeviceKeys.HTTP_SERVER_KEY, cloud.httpBaseUrl()).commit();
        super.onCreate();
    }
}
