/*
 * Replaces the application under Robolectric so that every test begins like a freshly started
 * process. onCreate first ends the earlier test's background work, then drops the static
 * singletons by reflection. It next starts the cloud and writes its XMPP host and HTTP base URL
 * into the default preferences, and only after that calls LinkusApplication.onCreate. Any failure
 * in this preparation is rethrown unchecked, so the test fails at startup.
 */
package net.alnetro.lexy;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.alnetro.ble.manager.BleManager;
import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.db.DatabaseManager;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.download.manager.ApkUpdateManager;
import net.alnetro.lexy.download.manager.SkinDownloadManager;
import net.alnetro.lexy.service.CoreService;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.lexy.store.DeviceKeys;
import net.alnetro.lexy.store.NotificationHelper;
import net.alnetro.linkus.sdk.TaskEngine;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import rx.schedulers.Schedulers;

/**
 * The application under Robolectric (picked by its name, Test + the manifest's application): the
 * cloud stand-ins are running with their demo data and their addresses are the stored server
 * settings before LinkusApplication starts, as after a switch of environment. Robolectric keeps
 * static fields and threads from test to test: what an earlier test left running is ended first,
 * as with its process, and the app's singletons bound to its context and user are dropped, as a
 * new process would start without them.
 */
public class TestLinkusApplication extends LinkusApplication {
    // the handler a new process has, which CrashHandler hands on to (not itself, as after an earlier test's init)
    private static final Thread.UncaughtExceptionHandler SYSTEM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void onCreate() {
        try {
            endEarlierProcess();
            // from here on a late caller of getInstance() binds to this test's application, not the earlier one
            setInstance(this);
            setCurrentUser(null);
            Thread.setDefaultUncaughtExceptionHandler(SYSTEM_HANDLER);
            // The earlier database is closed before the singletons that hold on to it are dropped.
            DatabaseManager.getInstance().close();
            clear(AppDataManager.class, "instance");
            clear(NotificationHelper.class, "instance");
            clear(ApkUpdateManager.class, "instance");
            clear(SkinDownloadManager.class, "instance");
            // The DAO fields are nulled so they are rebuilt on this test's database.
            clear(DaoFactory.class, "alarmDao", "rosterDao", "deviceDao", "extraDao");
            // AvatarLoader keeps the device types (icons on the earlier test's cloud) for its life
            clear(net.alnetro.lexy.view.avatar.AvatarLoader.class, "instance");
            // BleManager.init keeps the first Bluetooth adapter it is given, and each test has its own
            clear(BleManager.class, "instance");
            Cloud cloud = Cloud.start();
            // commit() writes synchronously, so both addresses are stored before super.onCreate
            // runs.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(DeviceKeys.XMPP_SERVER_KEY, cloud.xmppHost())
                    .putString(DeviceKeys.HTTP_SERVER_KEY, cloud.httpBaseUrl()).commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /**
     * The earlier test's XMPP connection and LAN discovery are closed, its background work (CoreService's
     * login and roster executors, TaskEngine's tasks and timers, RxJava's threads) is stopped and waited
     * for, and what that work handed to the main thread meanwhile is dropped: else it stores its user
     * or state (the splash then goes home) after this test's application started.
     */
    private static void endEarlierProcess() throws Exception {
        // The connection manager is null before the first test's application, when there is
        // nothing to end.
        if (ManagerFactory.getConnectionManager() == null) {
            return;
        }
        ManagerFactory.getConnectionManager().closeConnectionAndInvoke(null);
        ManagerFactory.getDeviceManager().stop();
        // stopped work may start other work (a login's listeners run on TaskEngine...): until none is left
        for (int round = 0; round < 5 && stopBackgroundWork(); round++) {
            ManagerFactory.getConnectionManager().closeConnectionAndInvoke(null);
        }
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
    }

    /** @return whether any work was still there */
    private static boolean stopBackgroundWork() throws Exception {
        boolean found = false;
        CoreService.stopLoginRecovery();
        CoreService.shutdownRosterExecutor();
        for (String name : new String[] {"loginExecutor", "rosterExecutor"}) {
            ExecutorService executor = (ExecutorService) get(CoreService.class, name);
            // An executor counts as work only while it has not terminated; await then waits up to
            // 30 s for it either way.
            found |= executor != null && !executor.isTerminated();
            await(executor);
        }
        // A TaskEngine that exists at all counts as work. Its singleton field is nulled, its timer
        // cancelled and its executor interrupted, so the loop always runs one more round after
        // finding one.
        TaskEngine engine = (TaskEngine) get(TaskEngine.class, "instance");
        if (engine != null) {
            found = true;
            clear(TaskEngine.class, "instance");
            ((Timer) get(engine, "timer")).cancel();
            ((ExecutorService) get(engine, "executor")).shutdownNow();
            await((ExecutorService) get(engine, "executor"));
        }
        // Shutting the schedulers down lets their threads end so the joins below can return;
        // start() then provides fresh schedulers for this test.
        Schedulers.shutdown();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Rx") || thread.getName().equals("TaskEngine-timer")) {
                // the io pool's evictor comes back with every start: no work of the app
                found |= !thread.getName().endsWith("(Evictor)");
                // Waits up to 30 s for each thread. If the thread is still alive after that, join
                // returns without an error.
                thread.join(30000);
            }
        }
        Schedulers.start();
        return found;
    }

    private static void await(ExecutorService executor) throws InterruptedException {
        // Null executors are skipped. One that has not ended within 30 s fails the test's startup.
        if (executor != null && !executor.awaitTermination(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("an earlier test's work does not end");
        }
    }

    private static Object get(Object owner, String name) throws ReflectiveOperationException {
        // Takes a Class for a static field or an object for an instance field. getDeclaredField
        // looks only in that exact class, not in its superclasses.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    private static void clear(Class<?> owner, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // Passing a null owner means these must be static fields.
            field.set(null, null);
        }
    }
}
