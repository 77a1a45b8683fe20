/*
 * Takes a new account through registration. An empty form is rejected first. Entering a mobile
 * number lets the test request an SMS code, which it then reads straight from the cloud's store.
 * The can't-receive link shows its explanation dialog, and a matching pair of passwords completes
 * the registration. The test ends on HomeTabActivity with the register-success toast shown and the
 * current user named by the registered number.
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J03: a new account registered with the SMS code the cloud sent, then logged in from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * The number registered here; it is also the key the SMS code is read under and the username
     * expected at the end.
     */
    private static final String MOBILE = "13900139000";

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void anAccountRegisteredBySmsCodeIsLoggedIn() throws Exception {
        Host.start();
        Host.next(LoginActivity.class).findViewById(R.id.register_btn).performClick();
        final RegisterActivity screen = Host.next(RegisterActivity.class);

        // Taken just before the first register click, because the throttle wait below is measured
        // from it.
        long firstClick = System.currentTimeMillis();
        screen.findViewById(R.id.register_btn).performClick();
        assertEquals(string(R.string.plz_input_mobile), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.mobilephone, MOBILE);
        screen.findViewById(R.id.get_vicode_btn).performClick();
        // The code button turns disabled once the request has gone through; the store is read for
        // the code only after that.
        Host.waitFor(() -> !screen.findViewById(R.id.get_vicode_btn).isEnabled());
        assertEquals(string(R.string.plz_input_smscode), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.can_not_rec_vicode).performClick();
        assertEquals(string(R.string.can_not_get_smscode_reason), Host.dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        type(screen, R.id.verification_code, Cloud.current().store.smsCodes.get(MOBILE));
        type(screen, R.id.password, "fresh123");
        type(screen, R.id.repassword, "fresh123");
        // the register button takes one click a second
        Host.idle(firstClick + 1100 - System.currentTimeMillis());
        screen.findViewById(R.id.register_btn).performClick();
        // back on the login screen, which signs the new account in
        Host.next(HomeTabActivity.class);
        assertTrue(ShadowToast.showedToast(string(R.string.register_success)));
        assertEquals(MOBILE, LinkusApplication.getCurrentUser().username);
    }

    /**
     * Sets a field's text by view id; the cast requires the view to be an EditText.
     */
    private static void type(RegisterActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
