/*
 * Takes the demo account through a password reset. A malformed number is rejected first. The
 * correct number then requests an SMS code, which the test reads from the cloud store under the
 * account's uid. While the code is pending the screen must stay on top. The code and a matching
 * new password return the app to login, which signs in to HomeTabActivity, and the stored current
 * user then holds the new password.
 */
package net.alnetro.lexy.activity;

import static net.alnetro.lexy.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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

/** J04: a forgotten password reset with the SMS code the cloud sent, then the new one logs in. */
@RunWith(RobolectricTestRunner.class)
public class ResetPwdActivityTest {

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void aPasswordResetBySmsCodeLogsIn() throws Exception {
        Host.start();
        Host.next(LoginActivity.class).findViewById(R.id.find_pass_btn).performClick();
        final ResetPwdActivity screen = Host.next(ResetPwdActivity.class);

        // A malformed number fails the format check; that failing click is also the first reset
        // click, which starts the one-second window.
        type(screen, R.id.mobilephone, "12ab");
        long firstClick = System.currentTimeMillis();
        screen.findViewById(R.id.reset_btn).performClick();
        assertEquals(string(R.string.wrong_format_account), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.mobilephone, Cloud.DEMO_MOBILE);
        screen.findViewById(R.id.get_vicode_btn).performClick();
        final String uid = Cloud.current().demo.uid;
        // Unlike registration, the code is keyed by the demo account's uid, not by the mobile
        // number; the test waits until the cloud has stored it.
        Host.waitFor(() -> Cloud.current().store.smsCodes.containsKey(uid));
        // the screen stays for the code (the reset button takes one click a second)
        Host.idle(Math.max(firstClick + 1100 - System.currentTimeMillis(), 200));
        // Requesting a code must not leave the screen, and the code button stays disabled while
        // the request is pending.
        assertSame(screen, Host.top());
        assertFalse(screen.findViewById(R.id.get_vicode_btn).isEnabled());

        type(screen, R.id.verification_code, Cloud.current().store.smsCodes.get(uid));
        type(screen, R.id.password, "renewed77");
        type(screen, R.id.repassword, "renewed77");
        screen.findViewById(R.id.reset_btn).performClick();
        // back on the login screen, which signs in with the new password
        Host.next(HomeTabActivity.class);
        assertTrue(ShadowToast.showedToast(string(R.string.reset_password_succ)));
        // The saved current user holds the new password, so the login after the reset used it.
        assertEquals("renewed77", LinkusApplication.getCurrentUser().password);
    }

    private static void type(ResetPwdActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
