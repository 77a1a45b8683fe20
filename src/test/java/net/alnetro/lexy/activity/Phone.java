package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.service.WebRemoteService;
import net.alnetro.lexy.store.AppDataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The system's part in the add-device tests: the Wi-Fi the phone is on, the services the app
 * starts, the main looper run while the stand-ins answer, the screens the app opens.
 */
final class Phone {

    private static final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    private Phone() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone on a Wi-Fi network, as the system's Wi-Fi settings leave it, and its broadcast. */
    static void joinWifi(String ssid, String bssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
    }

    /** The phone off Wi-Fi (on mobile data). */
    static void leaveWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(null);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        idle();
    }

    /** From the app's start: the demo account signed in on the login screen, the home screen shown. */
    static HomeTabActivity home() throws Exception {
        services.clear();
        screens.clear();
        // an earlier test's background work may have stored its user again since the app started
        AppDataManager.getInstance().saveLoggedUser(null);
        LinkusApplication.setCurrentUser(null);
        // the device page binds WebRemoteService
        WebRemoteService web = Robolectric.buildService(WebRemoteService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), WebRemoteService.class), web.onBind(new Intent()));
        screens.add(Robolectric.buildActivity(SplashActivity.class).setup());
        final LoginActivity login = next(LoginActivity.class, 3000);
        ((EditText) login.findViewById(R.id.username)).setText(Cloud.DEMO_MOBILE);
        ((EditText) login.findViewById(R.id.password)).setText(Cloud.DEMO_PASSWORD);
        login.findViewById(R.id.login_btn).performClick();
        return next(HomeTabActivity.class, 20000);
    }

    /** Taps the row of the action sheet shown last (0 = first row). */
    static void tapSheetRow(int row) {
        View sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) sheet.findViewById(R.id.action_sheet_contentView)).getChildAt(row).performClick();
        idle();
    }

    /** Waits (at most the given milliseconds) for the app to open a screen of the class, and shows it. */
    static <T extends Activity> T next(Class<T> type, long ms) throws Exception {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        destroyFinished();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; step(250)) {
            Intent intent = shadow.getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && type.getName().equals(intent.getComponent().getClassName())) {
                ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
                screens.add(screen);
                return screen.get();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " opened");
    }

    /** Runs the main looper, in steps of the given looper time, until the condition holds. */
    static void waitFor(long stepMs, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            step(stepMs);
        }
        assertTrue(condition.call());
    }

    /** A picture in the phone's gallery. */
    static Uri picture(Bitmap bitmap, String name) throws Exception {
        File file = new File(app().getCacheDir(), name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The gallery the screen asked for answers with the picture. */
    static void answerGallery(Activity screen, Uri picture) {
        IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
    }

    static Callable<Boolean> visible(final Activity screen, final int id) {
        return () -> screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Ends the screens and services of the test, then the app's session. */
    static void close() {
        for (ActivityController<?> screen : screens) {
            screen.get().finish();
        }
        destroyFinished();
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        services.clear();
        DevicePages.close();
    }

    private static void destroyFinished() {
        for (Iterator<ActivityController<?>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<?> screen = it.next();
            if (screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                it.remove();
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The looper time passes by the step, the stand-ins (on their own threads) get a little real
     * time; finished screens are destroyed and started services run.
     */
    private static void step(long looperMs) throws Exception {
        Thread.sleep(40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(looperMs));
        destroyFinished();
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                services.put(name, Robolectric.buildService(type, intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, services.size());
        }
    }

    /**
     * Timers on Robolectric's clock in place of a presenter's own ScheduledThreadPoolExecutor: its
     * tasks run on the main looper, so idleFor lets its delays (a 60 s timeout...) pass at once.
     */
    static final class LooperTimers extends ScheduledThreadPoolExecutor {
        private final Handler main = new Handler(Looper.getMainLooper());

        LooperTimers() {
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
            return post(task, unit.toMillis(delay), -1);
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long delay, long period, TimeUnit unit) {
            return post(task, unit.toMillis(delay), unit.toMillis(period));
        }

        private ScheduledFuture<?> post(Runnable task, long delay, long period) {
            Timer timer = new Timer(task, period);
            main.postDelayed(timer, delay);
            return timer;
        }

        private final class Timer extends FutureTask<Void> implements ScheduledFuture<Void> {
            private final long period;

            Timer(Runnable task, long period) {
                super(task, null);
                this.period = period;
            }

            @Override
            public void run() {
                if (period < 0) {
                    super.run();
                } else if (runAndReset()) {
                    main.postDelayed(this, period);
                }
            }

            // a task cancelling itself must not interrupt the main thread it runs on
            @Override
            public boolean cancel(boolean interrupt) {
                main.removeCallbacks(this);
                return super.cancel(false);
            }

            @Override
            public long getDelay(TimeUnit unit) {
                return 0;
            }

            @Override
            public int compareTo(Delayed other) {
                return 0;
            }
        }
    }
}
