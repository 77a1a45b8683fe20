/*
 * Submits the change-password form three times. A wrong old password and a mismatched confirmation
 * each leave the screen open with their own toast. A valid change returns home with the success
 * toast, updates the current user's password, and still works after a logout and a new login.
 */
package net.alnetro.lexy.activity;

import static net.alnetro.lexy.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J05: the password changed from the "Me" tab needs the old one and holds for the next login. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void theNewPasswordNeedsTheOldOneAndHoldsForTheNextLogin() throws Exception {
        Host.meTab().findViewById(R.id.change_password_layout).performClick();
        ChangePasswordActivity screen = Host.next(ChangePasswordActivity.class);
        // New password and confirmation match here, so the only fault is the old password.
        submit(screen, "wrongold1", "newpass99", "newpass99");
        Host.waitForToast(R.string.wrong_old_password);
        // Correct old password; only the confirmation differs, by one character.
        submit(screen, Cloud.DEMO_PASSWORD, "newpass99", "newpass98");
        Host.waitForToast(R.string.two_passwords_not_match);
        submit(screen, Cloud.DEMO_PASSWORD, "newpass99", "newpass99");
        Host.next(HomeTabActivity.class);
        // showedToast searches every toast shown, not only the latest, so later toasts on home
        // cannot hide this one.
        assertTrue(ShadowToast.showedToast(string(R.string.reset_password_succ)));
        assertEquals("newpass99", LinkusApplication.getCurrentUser().password);

        // signed out on the Me tab, the account signs in with the new password
        Host.logOut();
        Host.logIn(Cloud.DEMO_MOBILE, "newpass99");
        Host.next(HomeTabActivity.class);
        assertTrue(LinkusApplication.isLogined());
    }

    /**
     * All three fields are overwritten on each call, so text from an earlier attempt never carries
     * into the next.
     */
    private static void submit(ChangePasswordActivity screen, String oldPassword, String newPassword, String confirmation) {
        ((EditText) screen.findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.password)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.repassword)).setText(confirmation);
        screen.findViewById(R.id.confirm_btn).performClick();
    }
}
