package net.alnetro.lexy.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.Callable;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.store.AppDataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The steps the account tests share: the app started without a user, a login, waiting for replies. */
public final class AccountSteps {

    private AccountSteps() {
    }

    /** Starts the app with nobody logged in; returns the login screen the splash screen opened. */
    public static LoginActivity startAtLogin() {
        AppDataManager.getInstance().saveLoggedUser(null);
        LinkusApplication.setCurrentUser(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** Types the account on the login screen and signs in; returns the screen it went on to. */
    public static Intent login(final LoginActivity screen, String username, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.username)).setText(username);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.login_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Opens the home screen a login went on to and shows its "Me" tab. */
    public static HomeTabActivity openMeTab(Intent home) {
        HomeTabActivity screen = Robolectric.buildActivity(HomeTabActivity.class, home).setup().get();
        screen.findViewById(R.id.tab_item_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the main looper until the clock reaches the given time (buttons that take one click a second). */
    public static void idleUntil(long millis) throws Exception {
        while (System.currentTimeMillis() < millis) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper until the condition holds (network replies come on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.call());
    }
}
