package net.alnetro.lexy.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.db.DatabaseManager;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.service.WebRemoteService;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.manager.PresenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The way into the device jobs: the demo account's saved login and the app's start (splash, home,
 * CoreService signing in). Plays the system's part: started services run, the device page's bind
 * to WebRemoteService gets its binder, started screens are built from their intents, a finished
 * screen's result goes back to the screen that asked for it.
 */
public final class DeviceUse {
    private static final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    private static final List<Integer> requestCodes = new ArrayList<Integer>();
    /** Screens of other apps the app asked for (settings, the dialler...). */
    public static final List<Intent> elsewhere = new ArrayList<Intent>();

    private DeviceUse() {
    }

    /** Starts the app after an earlier login; returns the home screen once both demo devices are online. */
    public static HomeTabActivity start() throws Exception {
        services.clear();
        screens.clear();
        requestCodes.clear();
        elsewhere.clear();
        // the user as the login screen saved it
        String uid = Cloud.current().demo.uid;
        User user = new User(Cloud.DEMO_MOBILE, uid + "@" + CloudStore.DOMAIN + "/AndroidPhone", uid);
        user.userBareAddress = uid + "@" + CloudStore.DOMAIN;
        user.password = Cloud.DEMO_PASSWORD;
        AppDataManager.getInstance().saveLoggedUser(user);
        LinkusApplication.setCurrentUser(null);
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<WebRemoteService> web = Robolectric.buildService(WebRemoteService.class).create();
        services.add(web);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebRemoteService.class),
                web.get().onBind(new Intent()));
        open(new Intent(app, SplashActivity.class), -1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof HomeTabActivity && online(Cloud.current().purifier.jid) && online(Cloud.current().robot.jid);
            }
        });
        return (HomeTabActivity) top();
    }

    private static boolean online(String lid) {
        RosterItemDB row = DaoFactory.getRosterDao().findByLid(lid);
        return row != null && PresenceManager.isAvailable(row);
    }

    /** The screen on top. */
    public static Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** Runs the main looper and plays the system's part until the condition holds (replies come on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            step();
        }
        assertTrue(condition.call());
    }

    /** Lets the app settle for the given time (messages it posts with a delay, answers on the way). */
    public static void idle(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            step();
        }
    }

    private static void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            services.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, services.size()));
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            ShadowActivity.IntentForResult forResult = shadowOf(top()).getNextStartedActivityForResult();
            if (intent.getComponent() == null) {
                elsewhere.add(intent);
            } else {
                ActivityController<?> below = screens.get(screens.size() - 1);
                below.pause().stop();
                open(intent, forResult == null ? -1 : forResult.requestCode);
                if (below.get().isFinishing()) {
                    requestCodes.remove(screens.indexOf(below));
                    screens.remove(below);
                    below.destroy();
                }
            }
        }
        int last = screens.size() - 1;
        if (last > 0 && top().isFinishing()) {
            ActivityController<?> done = screens.remove(last);
            int requestCode = requestCodes.remove(last);
            done.pause().stop().destroy();
            Activity below = top();
            if (requestCode >= 0) {
                shadowOf(below).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(),
                        shadowOf(done.get()).getResultIntent());
            }
            screens.get(last - 1).restart().resume();
        }
    }

    private static void open(Intent intent, int requestCode) throws Exception {
        screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup());
        requestCodes.add(requestCode);
    }

    /** Ends the run as a stopped process would: screens and services gone, the connection and the user's database closed. */
    public static void stop() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        screens.clear();
        services.clear();
        ManagerFactory.getConnectionManager().closeConnectionAndInvoke(null);
        DatabaseManager.getInstance().close();
    }
}
