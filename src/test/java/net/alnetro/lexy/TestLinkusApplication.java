package net.alnetro.lexy;

import android.preference.PreferenceManager;

import java.lang.reflect.Field;

import net.alnetro.ble.manager.BleManager;
import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.db.DatabaseManager;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.download.manager.ApkUpdateManager;
import net.alnetro.lexy.download.manager.SkinDownloadManager;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.store.DeviceKeys;
import net.alnetro.lexy.store.NotificationHelper;

/**
 * The application under Robolectric (picked by its name, Test + the manifest's application): the
 * cloud stand-ins are running with their demo data and their addresses are the stored server
 * settings before LinkusApplication starts, as after a switch of environment. Robolectric keeps
 * static fields from test to test, so the app's singletons bound to an earlier test's context and
 * user are dropped first, as a new process would start without them.
 */
public class TestLinkusApplication extends LinkusApplication {
    // the handler a new process has, which CrashHandler hands on to (not itself, as after an earlier test's init)
    private static final Thread.UncaughtExceptionHandler SYSTEM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void onCreate() {
        try {
            setCurrentUser(null);
            Thread.setDefaultUncaughtExceptionHandler(SYSTEM_HANDLER);
            DatabaseManager.getInstance().close();
            clear(AppDataManager.class, "instance");
            clear(NotificationHelper.class, "instance");
            clear(ApkUpdateManager.class, "instance");
            clear(SkinDownloadManager.class, "instance");
            clear(DaoFactory.class, "alarmDao", "rosterDao", "deviceDao", "extraDao");
            // BleManager.init keeps the first Bluetooth adapter it is given, and each test has its own
            clear(BleManager.class, "instance");
            Cloud cloud = Cloud.start();
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(DeviceKeys.XMPP_SERVER_KEY, cloud.xmppHost())
                    .putString(DeviceKeys.HTTP_SERVER_KEY, cloud.httpBaseUrl()).commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void clear(Class<?> owner, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
