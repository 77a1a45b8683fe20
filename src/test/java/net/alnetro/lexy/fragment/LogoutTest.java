/*
 * Logs out from the Me tab twice. The first time the confirmation dialog's negative button is
 * tapped, and the session and the screen must both survive. The second time the logout is
 * confirmed, and every layer of the session must be gone: the application flag, the stored logged
 * user, the SDK connection manager and the XMPP sessions the Cloud holds for the uid.
 */
package net.alnetro.lexy.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.HomeTabActivity;
import net.alnetro.lexy.activity.LoginActivity;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J06: logging out from the "Me" tab closes the session and goes back to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void logoutFromTheMeTabEndsTheSession() throws Exception {
        HomeTabActivity home = Host.meTab();
        // Captured before logout so the last check can look up this uid's sessions.
        final String uid = LinkusApplication.getCurrentUser().uid;

        home.findViewById(R.id.exit_login).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negativebutton).performClick();
        // Gives the cancelled dialog time to act before asserting that nothing changed.
        Host.idle(100);
        assertTrue(LinkusApplication.isLogined());
        assertSame(home, Host.top());

        home.findViewById(R.id.exit_login).performClick();
        Host.confirm();
        Host.next(LoginActivity.class);
        assertTrue(home.isFinishing());
        assertFalse(LinkusApplication.isLogined());
        assertTrue(AppDataManager.getInstance().getLoggedUser().exitLogin);
        assertFalse(ManagerFactory.getConnectionManager().isLogin());
        // The Cloud's side may close after the client's, so this is polled rather than checked
        // once.
        Host.waitFor(() -> Cloud.current().xmpp.sessionsOf(uid).isEmpty());
    }
}
