package net.alnetro.lexy.fragment;

import static net.alnetro.lexy.activity.AccountSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.AccountSteps;
import net.alnetro.lexy.activity.HomeTabActivity;
import net.alnetro.lexy.activity.LoginActivity;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J06: logging out from the "Me" tab closes the session and goes back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutFromTheMeTabEndsTheSession() throws Exception {
        Intent home = AccountSteps.login(AccountSteps.startAtLogin(), Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD);
        HomeTabActivity tabs = AccountSteps.openMeTab(home);
        final String uid = LinkusApplication.getCurrentUser().uid;

        tabs.findViewById(R.id.exit_login).performClick();
        confirm(R.id.dialog_negativebutton);
        assertTrue(LinkusApplication.isLogined());
        assertFalse(tabs.isFinishing());

        tabs.findViewById(R.id.exit_login).performClick();
        confirm(R.id.dialog_positivebutton);
        assertTrue(tabs.isFinishing());
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(LinkusApplication.isLogined());
        assertTrue(AppDataManager.getInstance().getLoggedUser().exitLogin);
        assertFalse(ManagerFactory.getConnectionManager().isLogin());
        waitFor(() -> Cloud.current().xmpp.sessionsOf(uid).isEmpty());
    }

    private static void confirm(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
