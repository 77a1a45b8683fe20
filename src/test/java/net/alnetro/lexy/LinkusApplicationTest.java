/*
 * Checks the crash handler that the application installs. With external storage unmounted, an
 * exception leaves the crash folder empty. Once storage is mounted, the same call writes exactly
 * one file whose text holds the exception's class and message. The unmounted case must come first,
 * because its count of zero files relies on nothing having been written yet.
 */
package net.alnetro.lexy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import net.alnetro.linkus.helper.app.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** J58: an uncaught exception is written to the crash folder, where there is storage to write to. */
@RunWith(RobolectricTestRunner.class)
public class LinkusApplicationTest {

    @Test
    public void crashesAreWrittenToTheCrashFolder() throws Exception {
        // The application's startup has made the handler the JVM-wide default.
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
