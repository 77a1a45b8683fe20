package net.alnetro.lexy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alnetro.lexy.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): {@code mvn -B -q test -Dtest=StartApp [-Dlogin=13800138000/demo1234]}.
 * The application is the manifest's (as TestLinkusApplication, which starts the cloud stand-ins with
 * the demo account and stores their addresses as the server settings), then the launcher activity
 * runs with the main looper until the app settles; it prints the screen reached and its texts.
 * With -Dlogin=user/password it logs in through the login screen first. The screen is a phone's
 * (360 x 800 dp) rather than Robolectric's small default.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class StartApp {

    private static ActivityController<?> current;
    private static final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        String login = System.getProperty("login");
        if (login != null && screen instanceof LoginActivity) {
            int slash = login.indexOf('/');
            screen = logIn(screen, login.substring(0, slash), login.substring(slash + 1));
        }
        System.out.println("activity: " + screen.getClass().getName());
        for (String text : texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Starts the manifest's launcher activity and returns the screen the app settles on. */
    public static Activity launch() throws Exception {
        services.clear();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return settle(open(launcher));
    }

    /** Types the account into the login screen, taps login and returns the screen the app settles on. */
    public static Activity logIn(Activity login, String username, String password) throws Exception {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.login_btn).performClick();
        // the login runs off the main thread: wait for its answer (another screen or a message)
        for (int i = 0; i < 200 && current.get() == login && ShadowToast.shownToastCount() == toasts; i++) {
            step(login);
            Thread.sleep(50);
        }
        return settle(current.get());
    }

    /**
     * Runs the main looper, the services and the activities the app starts, until the screen shown
     * has not changed for two seconds (at most 20 s).
     */
    public static Activity settle(Activity screen) throws Exception {
        List<String> seen = null;
        long stableSince = System.currentTimeMillis();
        for (long end = stableSince + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Activity next = step(screen);
            List<String> texts = texts(next.getWindow().getDecorView());
            if (next != screen || !texts.equals(seen)) {
                screen = next;
                seen = texts;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 2000) {
                break;
            }
        }
        return screen;
    }

    /** One round: due main looper tasks, then started services and the next started activity. */
    private static Activity step(Activity screen) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent service; (service = app.getNextStartedService()) != null; ) {
            ServiceController<?> running = services.get(service.getComponent().getClassName());
            if (running == null) {
                running = Robolectric.buildService(type(service, Service.class), service).create();
                services.put(service.getComponent().getClassName(), running);
            }
            running.withIntent(service).startCommand(0, services.size());
        }
        Intent next = app.getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            // a screen of the system (a permission request...) is left unanswered
            return screen;
        }
        ActivityController<?> previous = current;
        open(next);
        previous.pause().stop();
        if (previous.get().isFinishing()) {
            previous.destroy();
        }
        return current.get();
    }

    private static Activity open(Intent intent) throws Exception {
        current = Robolectric.buildActivity(type(intent, Activity.class), intent).setup();
        return current.get();
    }

    private static <T> Class<? extends T> type(Intent intent, Class<T> kind) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
    }

    /** The texts as shown (or hints of empty fields) of the views on screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.length() == 0 ? text.getHint() : text.getTransformationMethod() == null
                    ? text.getText() : text.getTransformationMethod().getTransformation(text.getText(), text);
            if (shown != null && shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
