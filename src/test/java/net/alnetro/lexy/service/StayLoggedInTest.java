package net.alnetro.lexy.service;

import static net.alnetro.lexy.activity.AccountSteps.string;
import static net.alnetro.lexy.activity.AccountSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.security.Permission;
import java.time.Duration;

import net.alnetro.cloud.Cloud;
import net.alnetro.cloud.CloudStore;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.activity.AccountSteps;
import net.alnetro.lexy.activity.LoginActivity;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * J07: CoreService logs in again after the connection drops; a login of the same account elsewhere
 * (-1009) or a password changed elsewhere (-1007) ends the session on the login screen with its message.
 */
@RunWith(RobolectricTestRunner.class)
public class StayLoggedInTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Cloud cloud = Cloud.current();
    private ServiceController<CoreService> core;

    @Test
    public void theSessionIsKeptUntilTheAccountIsUsedElsewhere() throws Exception {
        SecurityManager system = System.getSecurityManager();
        XMPPConnection elsewhere = new XMPPConnection(new AndroidConnectionConfiguration(cloud.xmppHost(), 5222, "vendor.example"));
        try {
            LoginActivity login = AccountSteps.startAtLogin();
            // the system starts the service the splash screen asked for
            core = Robolectric.buildService(CoreService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            AccountSteps.login(login, Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD);

            cloud.xmpp.closeSessions();
            waitFor(() -> !ManagerFactory.getConnectionManager().isLogin());
            networkBack();
            waitFor(() -> ManagerFactory.getConnectionManager().isLogin());

            // the process end on a forced logout is caught where Android would start the login screen anew
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit " + status);
                }
            });
            elsewhere.connect();
            elsewhere.login(Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD, "OtherPhone");
            login = loginScreenAfterExit(-1009);
            assertEquals(string(R.string.kickout), ShadowToast.getTextOfLatestToast());
            elsewhere.disconnect();

            AccountSteps.login(login, Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD);
            cloud.demo.password = CloudStore.md5("elsewhere9");
            cloud.xmpp.closeSessions();
            waitFor(() -> !ManagerFactory.getConnectionManager().isLogin());
            networkBack();
            loginScreenAfterExit(-1007);
            assertEquals(string(R.string.wrong_account_or_password), ShadowToast.getTextOfLatestToast());
        } finally {
            System.setSecurityManager(system);
            elsewhere.disconnect();
            if (core != null) {
                core.destroy();
            }
        }
    }

    /** The network comes back: NetChangeReceiver asks for CoreService, which the system hands the start. */
    private void networkBack() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CoreService.class.getName(), start.getComponent().getClassName());
        core.withIntent(start).startCommand(0, 2);
    }

    /** Runs the main looper until the app ends the process; returns the login screen it started. */
    private LoginActivity loginScreenAfterExit(int code) throws Exception {
        try {
            for (int i = 0; i < 200; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            fail("the process was not ended");
        } catch (SecurityException ended) {
            // as the process ended
        }
        assertFalse(LinkusApplication.isLogined());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(code, ((LinkusException) next.getSerializableExtra("LinkusException")).getCode());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }
}
