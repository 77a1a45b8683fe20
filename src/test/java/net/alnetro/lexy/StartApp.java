/*
 * Starts the app as its launcher would and prints where it ends up. Host.start opens the launcher
 * screen, and settle() runs the app until the top screen and its visible texts stop changing;
 * texts() walks the view tree to collect them. When a login property is set and the login screen
 * shows, the test fills the form, waits for another screen or a new toast, and settles again
 * before printing. Host.stop then ends the screens and services after the test.
 */
package net.alnetro.lexy;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.alnetro.lexy.activity.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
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

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void start() throws Exception {
        Host.start();
        Activity screen = settle();
        String login = System.getProperty("login");
        if (login != null && screen instanceof LoginActivity) {
            // The property is split at its first slash, so "user/pw" gives "user" and "pw". It
            // must contain a slash, otherwise substring(0, -1) throws.
            int slash = login.indexOf('/');
            final Activity form = screen;
            // Counting the toasts, rather than reading the latest one, also notices a repeated
            // message with the same text.
            final int toasts = ShadowToast.shownToastCount();
            Host.logIn(login.substring(0, slash), login.substring(slash + 1));
            // the login runs off the main thread: wait for its answer (another screen or a message)
            Host.waitFor(() -> Host.top() != form || ShadowToast.shownToastCount() > toasts);
            screen = settle();
        }
        System.out.println("activity: " + screen.getClass().getName());
        for (String text : texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Lets the app run until the screen on top and its texts have not changed for two seconds, on
     * the clock and on the main looper's clock alike (a slow machine must not end the splash's
     * delay early), at most 20 s.
     */
    private static Activity settle() throws Exception {
        Activity screen = null;
        List<String> seen = null;
        long stableSince = System.currentTimeMillis();
        int stableRounds = 0;
        // The loop ends after 20 s, or once both 2 s of wall time and 40 rounds of 50 ms (2 s of
        // looper time) have passed with no change. Any change resets both counters.
        for (long end = stableSince + 20000; System.currentTimeMillis() < end
                && (System.currentTimeMillis() - stableSince < 2000 || stableRounds < 40); Host.idle(50), stableRounds++) {
            List<String> texts = texts(Host.top().getWindow().getDecorView());
            if (Host.top() != screen || !texts.equals(seen)) {
                screen = Host.top();
                seen = texts;
                stableSince = System.currentTimeMillis();
                stableRounds = 0;
            }
        }
        return screen;
    }

    /** The texts as shown (or hints of empty fields) of the views on screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // A view that is not shown, or lies wholly off screen, gives no texts, and neither do its
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field gives its hint. Otherwise the transformation method applies, so a
            // password field yields its masked characters rather than the password.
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
