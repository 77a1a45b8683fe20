package net.alnetro.lexy.activity;

import static net.alnetro.lexy.activity.AccountSteps.string;
import static net.alnetro.lexy.activity.AccountSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J03: a new account registered with the SMS code the cloud sent, then logged in from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private static final String MOBILE = "13900139000";

    @Test
    public void anAccountRegisteredBySmsCodeIsLoggedIn() throws Exception {
        LoginActivity login = AccountSteps.startAtLogin();
        login.findViewById(R.id.register_btn).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
        final RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class, opened.intent).setup().get();

        long firstClick = System.currentTimeMillis();
        screen.findViewById(R.id.register_btn).performClick();
        assertEquals(string(R.string.plz_input_mobile), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.mobilephone, MOBILE);
        screen.findViewById(R.id.get_vicode_btn).performClick();
        waitFor(() -> !screen.findViewById(R.id.get_vicode_btn).isEnabled());
        assertEquals(string(R.string.plz_input_smscode), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.can_not_rec_vicode).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.can_not_get_smscode_reason), ((TextView) help.findViewById(R.id.dialog_message)).getText().toString());
        help.dismiss();

        type(screen, R.id.verification_code, Cloud.current().store.smsCodes.get(MOBILE));
        type(screen, R.id.password, "fresh123");
        type(screen, R.id.repassword, "fresh123");
        // the register button takes one click a second
        AccountSteps.idleUntil(firstClick + 1100);
        screen.findViewById(R.id.register_btn).performClick();
        waitFor(() -> screen.isFinishing());
        assertEquals(string(R.string.register_success), ShadowToast.getTextOfLatestToast());

        shadowOf(login).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(MOBILE, ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertEquals("fresh123", ((EditText) login.findViewById(R.id.password)).getText().toString());
        waitFor(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(LinkusApplication.isLogined());
        assertEquals(MOBILE, LinkusApplication.getCurrentUser().username);
    }

    private static void type(RegisterActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
