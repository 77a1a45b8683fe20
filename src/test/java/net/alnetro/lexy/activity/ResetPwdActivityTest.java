package net.alnetro.lexy.activity;

import static net.alnetro.lexy.activity.AccountSteps.string;
import static net.alnetro.lexy.activity.AccountSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J04: a forgotten password reset with the SMS code the cloud sent, then the new one logs in. */
@RunWith(RobolectricTestRunner.class)
public class ResetPwdActivityTest {

    @Test
    public void aPasswordResetBySmsCodeLogsIn() throws Exception {
        LoginActivity login = AccountSteps.startAtLogin();
        login.findViewById(R.id.find_pass_btn).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
        final ResetPwdActivity screen = Robolectric.buildActivity(ResetPwdActivity.class, opened.intent).setup().get();

        type(screen, R.id.mobilephone, "12ab");
        long firstClick = System.currentTimeMillis();
        screen.findViewById(R.id.reset_btn).performClick();
        assertEquals(string(R.string.wrong_format_account), ShadowToast.getTextOfLatestToast());

        type(screen, R.id.mobilephone, Cloud.DEMO_MOBILE);
        screen.findViewById(R.id.get_vicode_btn).performClick();
        final String uid = Cloud.current().demo.uid;
        waitFor(() -> Cloud.current().store.smsCodes.containsKey(uid));
        // the screen stays for the code (the reset button takes one click a second)
        AccountSteps.idleUntil(Math.max(firstClick + 1100, System.currentTimeMillis() + 200));
        assertFalse(screen.isFinishing());
        assertFalse(screen.findViewById(R.id.get_vicode_btn).isEnabled());

        type(screen, R.id.verification_code, Cloud.current().store.smsCodes.get(uid));
        type(screen, R.id.password, "renewed77");
        type(screen, R.id.repassword, "renewed77");
        screen.findViewById(R.id.reset_btn).performClick();
        waitFor(() -> screen.isFinishing());
        assertEquals(string(R.string.reset_password_succ), ShadowToast.getTextOfLatestToast());

        shadowOf(login).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("renewed77", ((EditText) login.findViewById(R.id.password)).getText().toString());
        waitFor(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(LinkusApplication.isLogined());
        assertEquals("renewed77", LinkusApplication.getCurrentUser().password);
    }

    private static void type(ResetPwdActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
