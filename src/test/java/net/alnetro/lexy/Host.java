/*
 * Plays the Android system's part around Robolectric and bundles the navigation steps many tests
 * share. Static lists hold the back stack (screens), the started services keyed by class name, and
 * the intents aimed at other apps together with the screen that asked for each. start() and stop()
 * reset all of this. Every wait goes through step(), which sleeps briefly, advances the main
 * looper, creates and starts queued services, opens queued screens of this package in start order,
 * sends other intents to elsewhere, then destroys finished screens, hands their results back and
 * resumes the new top. Tests call start() or home() first, move on with waitFor or next, and call
 * stop() at the end.
 */
package net.alnetro.lexy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.amap.api.location.ShadowAMapLocationClient;

import net.alnetro.ble.device.BlePurifier;
import net.alnetro.ble.manager.BleManager;
import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.cloud.WifiDevice;
import net.alnetro.lexy.activity.BluetoothPairActivity;
import net.alnetro.lexy.activity.DeviceDataActivity;
import net.alnetro.lexy.activity.DeviceDetailActivity;
import net.alnetro.lexy.activity.HomeTabActivity;
import net.alnetro.lexy.activity.LoginActivity;
import net.alnetro.lexy.bean.GroupListItemBean;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.db.DatabaseManager;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.service.WebRemoteService;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The system's part in the tests, which Robolectric records but does not play: the app started
 * from its launcher, the services it starts run (one instance each), WebRemoteService's binder
 * handed to bindService, the screens it opens built from their intents (the one below stopped, a
 * finished one destroyed and its result handed back), the phone's Wi-Fi, city and gallery, and the main
 * looper run while the stand-ins answer on their own threads. Then the steps many tests share:
 * logging in from the start, the Me tab, a device's page and settings.
 */
public final class Host {
    /**
     * Keyed by the component's class name, so a second startService of the same class reuses one
     * controller. Insertion order is also the order in which stop() destroys the services.
     */
    private static final Map<String, ServiceController<?>> services = new LinkedHashMap<String, ServiceController<?>>();
    /**
     * The back stack, bottom first: the last entry is what top() returns.
     */
    private static final List<Screen> screens = new ArrayList<Screen>();
    /**
     * Filled by blePurifier during a test, then closed and emptied by stop().
     */
    private static final List<BlePurifier> purifiers = new ArrayList<BlePurifier>();
    /** Screens of other apps the app asked for (gallery, settings, installer...) and the screens that asked. */
    private static final List<Intent> elsewhere = new ArrayList<Intent>();
    /**
     * Kept parallel to elsewhere: entry i is the screen that was on top when elsewhere's entry i
     * was started. answerGallery removes the same index from both lists so they stay aligned.
     */
    private static final List<Activity> elsewhereCallers = new ArrayList<Activity>();
    /**
     * Incremented for every startCommand and never reset, so each delivery gets a new start id.
     */
    private static int startId;

    /**
     * One entry of the back stack. requestCode is -1 when the screen was not started for a result.
     * stopped records whether the controller has already been paused and stopped, so end() and
     * closeFinished() drive each lifecycle step only once.
     */
    private static final class Screen {
        final ActivityController<?> controller;
        final Activity caller;
        final int requestCode;
        boolean stopped;

        Screen(ActivityController<?> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * All state is static and shared by every test in the JVM, which is why start() and stop()
     * clear it.
     */
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static String string(int id, Object... args) {
        return app().getString(id, args);
    }

    /** The user of the demo account as the login screen saved it: the next start logs in by itself. */
    public static void saveDemoLogin() {
        // The bare address is uid@domain, and the full address adds the "/AndroidPhone" resource
        // to it.
        String bare = Cloud.current().demo.uid + "@" + CloudStore.DOMAIN;
        User user = new User(Cloud.DEMO_MOBILE, bare + "/AndroidPhone", Cloud.current().demo.uid);
        user.userBareAddress = bare;
        user.password = Cloud.DEMO_PASSWORD;
        AppDataManager.getInstance().saveLoggedUser(user);
    }

    /** The app started from its launcher (WebRemoteService is there to be bound by the device page). */
    public static void start() throws Exception {
        screens.clear();
        services.clear();
        elsewhere.clear();
        elsewhereCallers.clear();
        // Only WebRemoteService is created up front, because it is bound, never started.
        // Robolectric's bindService hands back whatever binder is registered for the component, so
        // that binder is taken from this created instance. Every other service is created on its
        // first startService, in step().
        ServiceController<WebRemoteService> web = Robolectric.buildService(WebRemoteService.class).create();
        services.put(WebRemoteService.class.getName(), web);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), WebRemoteService.class),
                web.get().onBind(new Intent()));
        // A request code of -1 means the launcher screen has no caller waiting for a result.
        // open() does not run the looper; the first waitFor does.
        open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()), -1);
    }

    /** Types the account into the login screen on top and taps "Sign in". */
    public static void logIn(String account, String password) {
        // The cast throws if another screen is on top, so call this after
        // next(LoginActivity.class). The click only starts the login; its answer arrives through
        // later steps.
        LoginActivity login = (LoginActivity) top();
        ((EditText) login.findViewById(R.id.username)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** From the app's start: the demo account signed in on the login screen, the home screen shown. */
    public static HomeTabActivity home() throws Exception {
        return home(Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD);
    }

    /** From the app's start: the account signed in on the login screen, the home screen shown. */
    public static HomeTabActivity home(String account, String password) throws Exception {
        start();
        next(LoginActivity.class);
        logIn(account, password);
        return next(HomeTabActivity.class);
    }

    /** Signed out on the home screen's Me tab: the login screen. */
    public static LoginActivity logOut() throws Exception {
        // backTo marks every screen above the home screen as finishing; the next step destroys
        // them.
        HomeTabActivity home = backTo(HomeTabActivity.class);
        home.findViewById(R.id.tab_item_me).performClick();
        home.findViewById(R.id.exit_login).performClick();
        // The sign-out asks for confirmation in a dialog; confirm() taps its positive button and
        // runs one step.
        confirm();
        return next(LoginActivity.class);
    }

    /** The home screen after the demo login, on its Me tab once the account's details are loaded. */
    public static HomeTabActivity meTab() throws Exception {
        HomeTabActivity home = home();
        home.findViewById(R.id.tab_item_me).performClick();
        // the home start's own load of the account's details, which a change made now would race
        waitFor(() -> AppDataManager.getInstance().getLoggedUser().nickname != null);
        return home;
    }

    /** Back to the last screen of the class: the screens above it are closed. */
    public static <T extends Activity> T backTo(Class<T> type) throws Exception {
        // Walks down from the top and finishes each screen until it reaches one of the type.
        // finish() only marks a screen; next() runs the step whose closeFinished destroys the
        // marked screens and resumes the target. A screen of the type must be in the stack,
        // otherwise the index drops below zero and get() throws.
        for (int i = screens.size() - 1; !type.isInstance(screens.get(i).controller.get()); i--) {
            screens.get(i).controller.get().finish();
        }
        return next(type);
    }

    /** From the home screen (the screens above it closed): the device's row, once online, opens its page. */
    public static DeviceDataActivity openDevice(final String lid) throws Exception {
        final ListView list = (ListView) backTo(HomeTabActivity.class).findViewById(R.id.devices_list);
        waitFor(() -> {
            // the device page reads the row CoreService stores
            RosterItemDB row = DaoFactory.getRosterDao().findByLid(lid);
            // The database row can be online before the adapter lists it, so each round checks
            // both.
            return row != null && row.isOnline() && row(list, lid) >= 0;
        });
        // Passing a null convertView makes the adapter build a fresh view for that position.
        // Clicking it only reaches listeners the adapter sets on the row view itself.
        list.getAdapter().getView(row(list, lid), null, list).performClick();
        return next(DeviceDataActivity.class);
    }

    /** The position of the device's row in the list, -1 while there is none. */
    public static int row(ListView list, String lid) {
        // Items that are not RosterItemDB are passed over.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof RosterItemDB && lid.equals(((RosterItemDB) item).LID)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the view of the group's row in the Groups tab's list (a button of its swipe menu, or the row itself). */
    public static void tapGroup(ListView list, String group, int view) {
        // Every row whose group name matches gets its view with the id tapped. When no row
        // matches, nothing happens.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof GroupListItemBean && ((GroupListItemBean) item).groupName.equals(group)) {
                list.getAdapter().getView(i, null, list).findViewById(view).performClick();
            }
        }
    }

    /** A finger pulling the view (a pull-to-refresh list) down from its top, slowly, and letting go. */
    public static void pullDown(View view) {
        // Sends 41 events. y = 0 gives ACTION_DOWN at (50, 50), y = 10..390 give moves in 10 px
        // steps, and y = 400 gives ACTION_UP at (50, 450). The event time is y, so the pull spans
        // 400 ms of event time from a down time of 0.
        for (int y = 0; y <= 400; y += 10) {
            int action = y == 0 ? MotionEvent.ACTION_DOWN : y == 400 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(0, y, action, 50, 50 + y, 0);
            view.dispatchTouchEvent(event);
            // Each obtained event goes back to the pool once it has been dispatched.
            event.recycle();
        }
    }

    /** The device's page and its "more" button: the device's settings. */
    public static DeviceDetailActivity openSettings(String lid) throws Exception {
        openDevice(lid).findViewById(R.id.fun_btn).performClick();
        return next(DeviceDetailActivity.class);
    }

    /** From the home screen: "+", "Add a Bluetooth device"; the pairing screen. */
    public static BluetoothPairActivity openPairing() throws Exception {
        backTo(HomeTabActivity.class).findViewById(R.id.add_btn).performClick();
        // Row 1 is the second row of the action sheet that the "+" button opens.
        tapSheetRow(1);
        return next(BluetoothPairActivity.class);
    }

    /** The pairing screen once it has added the BLE purifier of the model. */
    public static BluetoothPairActivity pairBle(final String model) throws Exception {
        final BluetoothPairActivity screen = openPairing();
        // The status reads the success string with the model appended directly after it.
        waitFor(() -> ((TextView) screen.findViewById(R.id.pair_status)).getText().toString()
                .equals(string(R.string.ble_pair_success) + model));
        return screen;
    }

    /** The screen on top. */
    public static Activity top() {
        // Throws when no screen is open.
        return screens.get(screens.size() - 1).controller.get();
    }

    /** Waits until a screen of the class is on top. */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        return next(type, 50);
    }

    /** The same, the looper's clock moving by the given step each round (see waitFor). */
    public static <T extends Activity> T next(final Class<T> type, long looperStepMs) throws Exception {
        waitFor(looperStepMs, () -> type.isInstance(top()));
        return type.cast(top());
    }

    /** The running service of the class (started by the app). */
    public static <T extends Service> T service(Class<T> type) {
        // Throws a NullPointerException unless the service was created by start() or by a
        // startService seen in a step.
        return type.cast(services.get(type.getName()).get());
    }

    /** Runs the main looper and plays the system's part until the condition holds (answers come on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(50, condition);
    }

    /** The same, the looper's clock moving by the given step each round (long timeouts of the app pass at once). */
    public static void waitFor(long looperStepMs, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the first step, so a condition that is already true
        // returns without running the looper. The 20 s limit is wall-clock time while every round
        // sleeps 40 ms, so there are at most about 500 rounds. With a step of 1000 ms, the looper
        // clock can therefore move about 500 s within that limit.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); step(looperStepMs)) {
            if (System.currentTimeMillis() > end) {
                // The message names the screen on top, which shows where the navigation stopped.
                throw new AssertionError("still not so after 20 s, " + (screens.isEmpty() ? "no screen" : top() + " on top"));
            }
        }
    }

    /** Lets the app run for the given time (a button that takes one click a second...). */
    public static void idle(long millis) throws Exception {
        // Each round sleeps at least 40 ms but moves the looper 50 ms. idle(1000), for example,
        // runs at most 25 rounds, so the looper clock moves at most 1250 ms.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            step(50);
        }
    }

    /** Waits for the toast with the text of the string resource. */
    public static void waitForToast(final int text, final Object... args) throws Exception {
        // Only the latest toast is compared, so a matching toast followed by a different one does
        // not count.
        waitFor(() -> string(text, args).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for a dialog to show; returns the one shown last. */
    public static Dialog waitForDialog() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The notifications the app shows. */
    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Those of them with the title. */
    public static List<Notification> notifications(String title) {
        List<Notification> titled = new ArrayList<Notification>();
        for (Notification notification : notifications()) {
            // Notifications without a title never match, because equals(null) is false.
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                titled.add(notification);
            }
        }
        return titled;
    }

    /** Taps the row of the action sheet shown last (0 = first row). */
    public static void tapSheetRow(int row) throws Exception {
        // Action sheets are popup windows, not dialogs. Their rows are the direct children of the
        // content view, so row counts those children.
        ViewGroup sheet = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.action_sheet_contentView);
        sheet.getChildAt(row).performClick();
        // One step, so that work the click posts, and any screen it starts, are handled before the
        // caller goes on.
        step(50);
    }

    /** Taps the confirm button of the dialog shown last. */
    public static void confirm() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positivebutton).performClick();
        step(50);
    }

    public static String dialogMessage() {
        // Throws unless the latest dialog uses a layout that has dialog_message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    /** A picture in the phone's gallery. */
    public static Uri picture(Bitmap bitmap, String name) throws Exception {
        // Written to the app's cache directory. The same name overwrites the earlier picture, and
        // the quality argument does not matter for PNG.
        File file = new File(app().getCacheDir(), name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The last screen of another app that the app asked for with the action, null if none. */
    public static Intent elsewhere(String action) {
        // Searches from the newest entry, so the latest request with the action wins.
        for (int i = elsewhere.size() - 1; i >= 0; i--) {
            if (action.equals(elsewhere.get(i).getAction())) {
                return elsewhere.get(i);
            }
        }
        return null;
    }

    /** The gallery the app asked for answers with the picture. */
    public static void answerGallery(Uri picture) throws Exception {
        // This first step lets a pending start for the gallery reach elsewhere.
        step(50);
        Intent gallery = elsewhere(Intent.ACTION_GET_CONTENT);
        // Intent does not override equals, so lastIndexOf finds the same object that elsewhere()
        // returned. If no gallery was asked for, gallery is null, the index is -1 and remove
        // throws.
        int asked = elsewhere.lastIndexOf(gallery);
        elsewhere.remove(asked);
        // The caller's shadow matches the gallery intent to the request code it was started with,
        // then delivers RESULT_OK with the picture as the data.
        shadowOf(elsewhereCallers.remove(asked)).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        step(50);
    }

    /** The phone on a Wi-Fi network, as the system's Wi-Fi settings leave it, and its broadcast. */
    public static void joinWifi(String ssid, String bssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The phone off Wi-Fi (on mobile data). */
    public static void leaveWifi() throws Exception {
        // With null connection info, WifiManager reports no Wi-Fi connection.
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(null);
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void network(NetworkInfo active) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(active);
        // The Wi-Fi slot gets the active info when the active network is Wi-Fi, and a disconnected
        // Wi-Fi info otherwise. Code asking only for TYPE_WIFI then sees the same state as the
        // active network.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, active.getType() == ConnectivityManager.TYPE_WIFI
                ? active : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The broadcast tells the app's receivers to read the new state; the step lets them run on
        // the main looper.
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        step(50);
    }

    /** The phone in the city, as its location gives it to AMap's client (null: no fix; stop() takes it back). */
    public static void locateIn(String city) {
        // A static field of the shadow, shared by every test, which is why stop() sets it back to
        // null.
        ShadowAMapLocationClient.city = city;
    }

    /** A Wi-Fi device of the type on the home router, given to the demo account under the name. */
    public static WifiDevice homeDevice(int type, String name) {
        Cloud cloud = Cloud.current();
        WifiDevice device = cloud.newDevice(type);
        device.join(Cloud.ROUTER_SSID, Cloud.ROUTER_PASSWORD, cloud.store.routers);
        // After joining the router, the device is taken out of inRange and added to the store
        // before grant gives it to the demo user under the name.
        cloud.store.inRange.remove(device);
        cloud.store.addDevice(device);
        cloud.store.grant(cloud.demo, device, 1, name);
        return device;
    }

    /** A BLE purifier in reach for this test (switched off by stop(): later tests' scans must not find it). */
    public static BlePurifier blePurifier(String mac, String model) {
        BlePurifier purifier = new BlePurifier(mac, model);
        purifiers.add(purifier);
        return purifier;
    }

    /** Ends the run as a stopped process would: screens and services gone, connection, database and BLE links closed. */
    public static void stop() {
        // The finally block runs even when destroying a screen or service throws. The lists are
        // still cleared and the connection, database and BLE links still closed for the next test.
        try {
            // Top first. end() pauses and stops only the screens that are still running.
            for (int i = screens.size() - 1; i >= 0; i--) {
                end(screens.get(i));
            }
            for (ServiceController<?> service : services.values()) {
                service.destroy();
            }
        } finally {
            screens.clear();
            services.clear();
            ManagerFactory.getConnectionManager().closeConnectionAndInvoke(null);
            DatabaseManager.getInstance().close();
            BleManager.getInstance().disconnectAll();
            for (BlePurifier purifier : purifiers) {
                purifier.close();
            }
            purifiers.clear();
            locateIn(null);
        }
    }

    /**
     * One round of the system: the main looper's clock moves by the step (the stand-ins get a little
     * real time), started services run, started screens open, finished ones close.
     */
    private static void step(long looperMs) throws Exception {
        // The real sleep lets work on other threads get ahead before the looper runs what those
        // threads posted.
        Thread.sleep(40);
        // Moves the paused looper's clock by the step and runs every message due by then, delayed
        // ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(looperMs));
        ShadowApplication system = shadowOf(app());
        // Services are handled before screens, so a screen that a service starts in this round
        // opens in the same round.
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // The first start creates the service with its intent; later starts reuse that
            // instance and only deliver onStartCommand.
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        // Robolectric hands the started screens back last first
        List<Intent> started = new ArrayList<Intent>();
        // Inserting at index 0 puts the intents back in start order, so when one action starts two
        // screens the later one opens last and ends up on top. Each request code is read while its
        // intent is taken off the queue.
        List<Integer> requestCodes = new ArrayList<Integer>();
        for (Intent intent; (intent = system.getNextStartedActivity()) != null; ) {
            started.add(0, intent);
            requestCodes.add(0, requestCode(intent));
        }
        for (int i = 0; i < started.size(); i++) {
            Intent intent = started.get(i);
            // Intents without a component, or for another package, are not opened. They are
            // recorded with the top screen as their caller so a result can be handed back later.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
                elsewhere.add(intent);
                elsewhereCallers.add(top());
            } else {
                open(intent, requestCodes.get(i));
            }
        }
        // Closing runs after opening, so a screen that started another and finished at once is
        // destroyed under the new one. The new top has never been stopped, so it is not restarted.
        closeFinished();
    }

    /** The request code the intent was started with (-1 for none). */
    private static int requestCode(Intent intent) {
        // Takes entries off the top screen's queue of starts for result until it finds this exact
        // intent object; the entries passed over are consumed. Only top() is asked, so a start for
        // result from a lower screen gives -1.
        for (IntentForResult started; !screens.isEmpty()
                && (started = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
            if (started.intent == intent) {
                return started.requestCode;
            }
        }
        return -1;
    }

    private static void open(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Only CLEAR_TOP and CLEAR_TASK are modelled. Any other flag simply adds a new screen.
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (int i = 0; i < screens.size(); i++) {
            // Since && binds before ||, CLEAR_TASK finishes every screen from index 0. CLEAR_TOP
            // finishes from the lowest screen of the type upward, that screen included. For
            // example, with [Home, Data, Detail] and CLEAR_TOP for Home, all three finish and a
            // new Home opens. The finished screens are destroyed by closeFinished at the end of
            // the step.
            if (clearTask || clearTop && type.isInstance(screens.get(i).controller.get())) {
                for (int j = i; j < screens.size(); j++) {
                    screens.get(j).controller.get().finish();
                }
                break;
            }
        }
        // The caller is the current top even if the clear above just finished it. closeFinished
        // then withholds the result, because that caller is finishing.
        Activity caller = null;
        if (!screens.isEmpty()) {
            Screen below = screens.get(screens.size() - 1);
            caller = below.controller.get();
            if (!below.stopped) {
                below.controller.pause().stop();
                below.stopped = true;
            }
        }
        // setup() runs the new screen through create, start and resume, so it becomes the running
        // top.
        screens.add(new Screen(Robolectric.buildActivity(type, intent).setup(), caller, requestCode));
    }

    private static void closeFinished() {
        // Walking from the top down keeps the indexes below i valid while entries are removed.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen screen = screens.get(i);
            Activity activity = screen.controller.get();
            if (activity.isFinishing()) {
                screens.remove(i);
                end(screen);
                // A result goes back only to a screen started with a request code whose caller is
                // still alive. It carries whatever result code and data the finished screen holds.
                if (screen.requestCode >= 0 && screen.caller != null && !screen.caller.isFinishing()) {
                    shadowOf(screen.caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
            }
        }
        // After the removals, the top is restarted only if it had been stopped; a screen opened in
        // this round is already running.
        if (!screens.isEmpty() && screens.get(screens.size() - 1).stopped) {
            Screen top = screens.get(screens.size() - 1);
            top.controller.restart().resume();
            top.stopped = false;
        }
    }

    private static void end(Screen screen) {
        // Pausing and stopping happen only for a screen that is still running, so each lifecycle
        // step runs once before destroy.
        if (!screen.stopped) {
            screen.controller.pause().stop();
        }
        screen.controller.destroy();
    }
}
