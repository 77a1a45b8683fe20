package net.alnetro.lexy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.Callable;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.store.AppDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Test
    public void theNewPasswordNeedsTheOldOneAndHoldsForTheNextLogin() throws Exception {
        AppDataManager.getInstance().saveLoggedUser(null);
        LinkusApplication.setCurrentUser(null);
        assertEquals(HomeTabActivity.class.getName(), login(Cloud.DEMO_PASSWORD));

        final ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        submit(screen, "wrongold1", "newpass99", "newpass99");
        assertEquals(string(R.string.wrong_old_password), ShadowToast.getTextOfLatestToast());
        submit(screen, Cloud.DEMO_PASSWORD, "newpass99", "newpass98");
        assertEquals(string(R.string.two_passwords_not_match), ShadowToast.getTextOfLatestToast());
        submit(screen, Cloud.DEMO_PASSWORD, "newpass99", "newpass99");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(string(R.string.reset_password_succ), ShadowToast.getTextOfLatestToast());
        assertEquals("newpass99", LinkusApplication.getCurrentUser().password);

        LinkusApplication.getInstance().logout(null);
        assertFalse(LinkusApplication.isLogined());
        assertEquals(HomeTabActivity.class.getName(), login("newpass99"));
        assertTrue(LinkusApplication.isLogined());
    }

    /** Signs the demo account in on the login screen; returns the screen it went on to. */
    private String login(String password) throws Exception {
        final LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.username)).setText(Cloud.DEMO_MOBILE);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.login_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    private void submit(Activity screen, String oldPassword, String newPassword, String confirmation) {
        ((EditText) screen.findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.password)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.repassword)).setText(confirmation);
        screen.findViewById(R.id.confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the main looper until the condition holds (network replies come on other threads). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.call());
    }
}
