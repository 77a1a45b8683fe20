package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.store.AppDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashOpensLoginWithoutAStoredUserAndHomeWithOne() {
        AppDataManager.getInstance().saveLoggedUser(null);
        LinkusApplication.setCurrentUser(null);
        assertEquals(LoginActivity.class.getName(), routeFromSplash());

        User user = new User();
        user.uid = "100001";
        user.username = "13800138000";
        user.password = "secret1";
        AppDataManager.getInstance().saveLoggedUser(user);
        LinkusApplication.setCurrentUser(null);
        assertEquals(HomeTabActivity.class.getName(), routeFromSplash());
    }

    /** Starts the splash screen, lets its 500 ms delay pass and returns the screen it opened. */
    private String routeFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }
}
