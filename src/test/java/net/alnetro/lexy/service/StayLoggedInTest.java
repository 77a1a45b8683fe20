/*
 * Checks that the app logs in again after its XMPP session drops, and ends the session when the
 * account is used elsewhere. Each drop is followed by a connectivity broadcast so CoreService
 * starts and reconnects. A forced logout ends the process, which the installed SecurityManager
 * turns into an exception, and the login screen must then carry the code. The second case depends
 * on the fresh login made after the first kickout, so the steps must run in this order.
 */
package net.alnetro.lexy.service;

import static net.alnetro.lexy.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.security.Permission;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.HomeTabActivity;
import net.alnetro.lexy.activity.LoginActivity;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J07: CoreService logs in again after the connection drops; a login of the same account elsewhere
 * (-1009) or a password changed elsewhere (-1007) ends the session on the login screen with its message.
 */
@RunWith(RobolectricTestRunner.class)
public class StayLoggedInTest {

    private final Cloud cloud = Cloud.current();
    /**
     * Saved before the test installs its own manager, so end() can restore it and later tests do
     * not have their exits caught.
     */
    private final SecurityManager system = System.getSecurityManager();
    /**
     * A second client to the cloud's XMPP host; it logs in with the demo account to stand in for
     * another phone.
     */
    private final XMPPConnection elsewhere = new XMPPConnection(new AndroidConnectionConfiguration(cloud.xmppHost(), 5222, "vendor.example"));

    @After
    public void end() {
        System.setSecurityManager(system);
        elsewhere.disconnect();
        Host.stop();
    }

    @Test
    public void theSessionIsKeptUntilTheAccountIsUsedElsewhere() throws Exception {
        Host.home();
        cloud.xmpp.closeSessions();
        Host.waitFor(() -> !ManagerFactory.getConnectionManager().isLogin());
        networkBack();
        Host.waitFor(() -> ManagerFactory.getConnectionManager().isLogin());

        // the process end on a forced logout is caught where Android would start the login screen anew
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turns the app's System.exit into a SecurityException, which reaches the catch in
                // loginScreenAfterExit.
                throw new SecurityException("exit " + status);
            }
        });
        elsewhere.connect();
        // Another resource name with the same account and password, so the cloud sees a second
        // login of the account and drops the app with -1009.
        elsewhere.login(Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD, "OtherPhone");
        loginScreenAfterExit(-1009);
        assertEquals(string(R.string.kickout), ShadowToast.getTextOfLatestToast());
        elsewhere.disconnect();

        Host.logIn(Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD);
        Host.next(HomeTabActivity.class);
        // The cloud's stored digest no longer matches the app's saved password, so the reconnect
        // after the next drop fails with -1007 instead of logging in.
        cloud.demo.password = CloudStore.md5("elsewhere9");
        cloud.xmpp.closeSessions();
        Host.waitFor(() -> !ManagerFactory.getConnectionManager().isLogin());
        networkBack();
        loginScreenAfterExit(-1007);
        assertEquals(string(R.string.wrong_account_or_password), ShadowToast.getTextOfLatestToast());
    }

    /** The network comes back: NetChangeReceiver asks for CoreService (which the system then starts). */
    private static void networkBack() {
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued main-looper work so the receiver has handled the broadcast before the
        // started services are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(Host.app()).getAllStartedServices().stream()
                .anyMatch(start -> CoreService.class.getName().equals(start.getComponent().getClassName())));
    }

    /** Runs the app until it ends the process; then the login screen it started shows the code. */
    private static void loginScreenAfterExit(int code) throws Exception {
        try {
            // Host.idle must end by the exit exception; if it returns normally, fail throws an
            // AssertionError, which this catch does not take, so the test fails.
            Host.idle(10000);
            fail("the process was not ended");
        } catch (SecurityException ended) {
            // as the process ended
        }
        assertFalse(LinkusApplication.isLogined());
        LoginActivity login = Host.next(LoginActivity.class);
        // The login screen receives the ending exception as a serializable extra named
        // "LinkusException", and its code tells a kickout from a changed password.
        assertEquals(code, ((LinkusException) login.getIntent().getSerializableExtra("LinkusException")).getCode());
    }
}
