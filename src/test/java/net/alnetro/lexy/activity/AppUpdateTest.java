package net.alnetro.lexy.activity;

import static net.alnetro.lexy.activity.AccountSteps.string;
import static net.alnetro.lexy.activity.AccountSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.ApkVersionInfo;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.helper.download.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J14: the cloud offers a newer version; "later" puts the question off for three days, "update
 * now" downloads the APK (its MD5 checked), the next check hands it to the installer, and the
 * installed package clears the stored offer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aNewerVersionIsOfferedDownloadedCheckedAndInstalled() throws Exception {
        Cloud cloud = Cloud.current();
        cloud.store.newestApp = new Object[] {2, "2.0", 0};
        Robolectric.buildActivity(HomeTabActivity.class,
                AccountSteps.login(AccountSteps.startAtLogin(), Cloud.DEMO_MOBILE, Cloud.DEMO_PASSWORD)).setup();
        click(offer(), R.id.dialog_negativebutton);
        // "later": no question on the next start, again once three days have passed
        Robolectric.buildActivity(HomeTabActivity.class).setup();
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        }
        ApkVersionInfo offered = AppDataManager.getInstance().getApkVersionInfo();
        offered.delayUpdateTime -= 3 * 24 * 3600 * 1000L + 60000;
        AppDataManager.getInstance().saveApkVersionInfo(offered);
        Robolectric.buildActivity(HomeTabActivity.class).setup();

        // "update now" while the cloud's file is damaged: its MD5 differs, the download fails
        String file = "app/" + app.getPackageName() + "-2.apk";
        byte[] apk = cloud.store.files.put(file, "damaged".getBytes("UTF-8"));
        click(offer(), R.id.dialog_positivebutton);
        assertEquals(string(R.string.download_failed), waitForNotification().extras.getString(Notification.EXTRA_TEXT));
        // mended: the next check downloads it again, the one after hands it to the installer
        cloud.store.files.put(file, apk);
        Robolectric.buildActivity(HomeTabActivity.class).setup();
        final long id = AppDataManager.getInstance().getApkVersionInfo().downloadId;
        waitFor(() -> DownloadManager.getStatusCategory(DownloadManager.getInstance().query(id).status)
                == DownloadManager.STATUS_SUCCESSFUL);
        Robolectric.buildActivity(HomeTabActivity.class).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // installed: the system tells the manifest's receiver (Robolectric keeps its filter without the data scheme)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(replaced)) {
            receiver.onReceive(app, replaced);
        }
        waitFor(() -> AppDataManager.getInstance().getApkVersionInfo() == null);
    }

    /** The update question the home screen shows. */
    private static Dialog offer() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.version_update) + "2.0",
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        return dialog;
    }

    private static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }

    private Notification waitForNotification() throws Exception {
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getAllNotifications().size() > 0
                && string(R.string.download_failed).equals(shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
        return shadowOf(manager).getAllNotifications().get(0);
    }
}
