package net.alnetro.lexy.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.DatabaseManager;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.service.WebRemoteService;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The way to a device's settings for the job tests: the app's start (splash, login screen, home),
 * the device's row on the Devices tab, the device page and its "more" button. Plays the system's
 * part: started services run, the device page's bind to WebRemoteService gets its binder, started
 * screens are built from their intents.
 */
public class DevicePages {
    private static final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /** The last screen of another app asked for (gallery, camera...). */
    public static Intent elsewhere;
    /** The home screen the app went to after the login. */
    public static Activity home;
    /** The device page the settings were opened from. */
    public static Activity page;

    /** Starts the app, signs the demo account in and opens the settings of the device. */
    public static DeviceDetailActivity openSettings(String lid) throws Exception {
        start(Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD);
        return showSettings(lid);
    }

    /** From the home screen, opens the device's page and its settings. */
    public static DeviceDetailActivity showSettings(final String lid) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the device page reads the row CoreService stores
                return listed(lid) != null && DaoFactory.getRosterDao().findByLid(lid) != null;
            }
        });
        ListView list = (ListView) home.findViewById(R.id.devices_list);
        list.getAdapter().getView(listed(lid), null, list).performClick();
        page = next(home);
        page.findViewById(R.id.fun_btn).performClick();
        return (DeviceDetailActivity) next(page);
    }

    /** Starts the app and signs the account in on the login screen; returns the home screen. */
    public static Activity start(String account, String password) throws Exception {
        AppDataManager.getInstance().saveLoggedUser(null);
        LinkusApplication.setCurrentUser(null);
        Application app = RuntimeEnvironment.getApplication();
        WebRemoteService web = Robolectric.buildService(WebRemoteService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebRemoteService.class), web.onBind(new Intent()));

        Activity splash = open(SplashActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        final Activity login = next(splash);
        ((EditText) login.findViewById(R.id.username)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        home = awaitNext(login);
        return home;
    }

    /** The position of the device in the home screen's list, null if it is not listed. */
    public static Integer listed(String lid) {
        ListView list = (ListView) home.findViewById(R.id.devices_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof RosterItemDB && lid.equals(((RosterItemDB) item).LID)) {
                return i;
            }
        }
        return null;
    }

    /** The screen the given one started, built from its intent (null if it started none). */
    public static Activity next(Activity from) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            elsewhere = intent != null ? intent : elsewhere;
            return null;
        }
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result of a finished screen to the screen that asked for it. */
    public static void returnResult(Activity done, Activity caller) {
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    /** Waits for the screen the given one starts and builds it. */
    public static Activity awaitNext(final Activity from) throws Exception {
        final Activity[] next = new Activity[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return next[0] != null || (next[0] = next(from)) != null;
            }
        });
        return next[0];
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        idle();
        return screen.get();
    }

    /** Due main looper tasks, then the services the app asked to start. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                ServiceController<? extends Service> service = Robolectric.buildService(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
                services.add(service.create().startCommand(0, services.size() + 1));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the confirm button of the dialog shown last. */
    public static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positivebutton).performClick();
        idle();
    }

    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    /** Waits for the toast with the text of the string resource. */
    public static void waitForToast(final int text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Runs the main looper until the condition holds (answers come on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.call());
    }

    /** Ends the screens and services of the test and the app's session. */
    public static void close() {
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already ended
            }
        }
        screens.clear();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        services.clear();
        ManagerFactory.getConnectionManager().closeConnectionAndInvoke(null);
        DatabaseManager.getInstance().close();
    }
}
