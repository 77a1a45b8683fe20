package net.alnetro.lexy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.helper.app.CrashHandler;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.http.HttpManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkusApplicationTest {

    @Test
    public void savedUserIsRestoredUntilLoggedOut() {
        AppDataManager.getInstance().saveLoggedUser(new User("alice", "10001@xmpp.vendor.example", "10001"));
        LinkusApplication.setCurrentUser(null);
        assertTrue(LinkusApplication.isLogined());
        assertEquals("10001", LinkusApplication.getCurrentUser().uid);

        LinkusApplication.getInstance().logout(new LinkusException(-1007, "logged in elsewhere"));
        assertFalse(LinkusApplication.isLogined());
        User saved = AppDataManager.getInstance().getLoggedUser();
        assertTrue(saved.exitLogin);
        assertEquals(-1007, saved.logoutErrorCode);
        // a later start does not log the user in again
        LinkusApplication.setCurrentUser(null);
        assertFalse(LinkusApplication.isLogined());
    }

    @Test
    public void storedServerSettingsApplyAtStart() {
        // TestLinkusApplication stored the cloud stand-in's addresses before the start
        assertEquals(Cloud.current().httpBaseUrl(), HttpManager.BASE_URL);
    }

    @Test
    public void crashesAreWrittenToTheCrashFolder() throws Exception {
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // without mounted storage no crash file is written
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        CrashHandler.getInstance().handleException(new IllegalStateException("lost"));
        assertEquals(0, CrashHandler.getInstance().getCrashDir().listFiles().length);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CrashHandler.getInstance().handleException(new IllegalStateException("boom"));
        File[] logs = CrashHandler.getInstance().getCrashDir().listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("IllegalStateException: boom"));
    }
}
