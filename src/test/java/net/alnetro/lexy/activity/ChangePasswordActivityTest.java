package net.alnetro.lexy.activity;

import static net.alnetro.lexy.activity.AccountSteps.string;
import static net.alnetro.lexy.activity.AccountSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J05: the password changed from the "Me" tab needs the old one and holds for the next login. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Test
    public void theNewPasswordNeedsTheOldOneAndHoldsForTheNextLogin() throws Exception {
        Intent home = AccountSteps.login(AccountSteps.startAtLogin(), Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD);
        HomeTabActivity tabs = AccountSteps.openMeTab(home);
        tabs.findViewById(R.id.change_password_layout).performClick();
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), opened.getComponent().getClassName());

        final ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, opened).setup().get();
        submit(screen, "wrongold1", "newpass99", "newpass99");
        assertEquals(string(R.string.wrong_old_password), ShadowToast.getTextOfLatestToast());
        submit(screen, Cloud.DEMO_PASSWORD, "newpass99", "newpass98");
        assertEquals(string(R.string.two_passwords_not_match), ShadowToast.getTextOfLatestToast());
        submit(screen, Cloud.DEMO_PASSWORD, "newpass99", "newpass99");
        waitFor(() -> screen.isFinishing());
        assertEquals(string(R.string.reset_password_succ), ShadowToast.getTextOfLatestToast());
        assertEquals("newpass99", LinkusApplication.getCurrentUser().password);

        LinkusApplication.getInstance().logout(null);
        assertFalse(LinkusApplication.isLogined());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        home = AccountSteps.login(login, Cloud.DEMO_MOBILE, "newpass99");
        assertEquals(HomeTabActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(LinkusApplication.isLogined());
    }

    private void submit(Activity screen, String oldPassword, String newPassword, String confirmation) {
        ((EditText) screen.findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.password)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.repassword)).setText(confirmation);
        screen.findViewById(R.id.confirm_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
