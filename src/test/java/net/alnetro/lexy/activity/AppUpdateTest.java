/*
 * Walks one update offer through several app restarts, each of which lands on home and checks
 * cloud.store.newestApp. The stored ApkVersionInfo carries state from one restart to the next:
 * first the delay time, then downloadId, and finally null once the package-replaced broadcast
 * arrives. The steps must run in this order: decline, age the delay, try a download against
 * damaged bytes, restore the bytes, let the next check download again, then let the check after
 * that launch the installer.
 */
package net.alnetro.lexy.activity;

import static net.alnetro.lexy.Host.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import net.alnetro.cloud.Cloud;
import net.alnetro.lexy.Host;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.ApkVersionInfo;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.helper.download.DownloadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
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

    @After
    public void end() {
        Host.stop();
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedCheckedAndInstalled() throws Exception {
        Cloud cloud = Cloud.current();
        // Version code 2 matches the file name app/<package>-2.apk and the versionCode set at the
        // end. "2.0" is the name the dialog title shows.
        cloud.store.newestApp = new Object[] {2, "2.0", 0};
        Host.home();
        click(offer(), R.id.dialog_negativebutton);
        // "later": no question on the next start, again once three days have passed
        restart();
        // Gives home a second to raise a dialog if it were going to, so the assertion that none is
        // showing means something.
        Host.idle(1000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ApkVersionInfo offered = AppDataManager.getInstance().getApkVersionInfo();
        // 3*24*3600*1000 = 259,200,000 ms, plus 60,000 gives 259,260,000 ms, which moves the
        // stored delay one minute past three days. The L suffix keeps the product in long
        // arithmetic.
        offered.delayUpdateTime -= 3 * 24 * 3600 * 1000L + 60000;
        AppDataManager.getInstance().saveApkVersionInfo(offered);
        restart();

        // "update now" while the cloud's file is damaged: its MD5 differs, the download fails
        String file = "app/" + app.getPackageName() + "-2.apk";
        // The returned value is the file's earlier content, kept so the intact APK can be put back
        // after the failed download.
        byte[] apk = cloud.store.files.put(file, "damaged".getBytes("UTF-8"));
        click(offer(), R.id.dialog_positivebutton);
        assertEquals(string(R.string.download_failed), waitForNotification().extras.getString(Notification.EXTRA_TEXT));
        // mended: the next check downloads it again, the one after hands it to the installer
        cloud.store.files.put(file, apk);
        restart();
        // The id is read only after the restart, because the download is started by that restart's
        // version check.
        final long id = AppDataManager.getInstance().getApkVersionInfo().downloadId;
        // getStatusCategory folds the raw status into a category, so any successful variant
        // matches.
        Host.waitFor(() -> DownloadManager.getStatusCategory(DownloadManager.getInstance().query(id).status)
                == DownloadManager.STATUS_SUCCESSFUL);
        restart();
        Host.waitFor(() -> Host.elsewhere(Intent.ACTION_VIEW) != null);
        Intent installer = Host.elsewhere(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", installer.getType());

        // installed: the system tells the manifest's receiver (Robolectric keeps its filter without the data scheme)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        // Each receiver registered for the intent is called directly with the app as context.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(replaced)) {
            receiver.onReceive(app, replaced);
        }
        Host.waitFor(() -> AppDataManager.getInstance().getApkVersionInfo() == null);
    }

    /** The app started again (the saved login goes home, which checks for a newer version). */
    private static void restart() throws Exception {
        Host.stop();
        Host.start();
        Host.next(HomeTabActivity.class);
    }

    /** The update question the home screen shows. */
    private static Dialog offer() throws Exception {
        // The title must be the version_update string followed directly by "2.0".
        Dialog dialog = Host.waitForDialog();
        assertEquals(string(R.string.version_update) + "2.0",
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        return dialog;
    }

    /**
     * Also asserts that the button dismissed the dialog.
     */
    private static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Only the first notification is examined. The wait ends when it exists and carries the
     * download_failed text.
     */
    private Notification waitForNotification() throws Exception {
        Host.waitFor(() -> Host.notifications().size() > 0
                && string(R.string.download_failed).equals(Host.notifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
        return Host.notifications().get(0);
    }
}
