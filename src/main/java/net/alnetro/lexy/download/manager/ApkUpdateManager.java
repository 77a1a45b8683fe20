/*
 * Drives the app's self-update download through the shared DownloadManager. startUpdate looks up
 * the download id stored on the version info. If a record exists, handleDownload acts on its
 * status category; otherwise a new request is enqueued and the version info is saved with the new
 * id. cancelUpdate removes that download, and getInstance lazily creates one instance bound to the
 * application object.
 */
package net.alnetro.lexy.download.manager;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.bean.ApkVersionInfo;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.helper.FileOpener;
import net.alnetro.linkus.helper.FileUtils;
import net.alnetro.linkus.helper.download.DownloadInfo;
import net.alnetro.linkus.helper.download.DownloadManager;
import net.alnetro.linkus.sdk.LinkusLogger;

public class ApkUpdateManager {
    private Context context;
    private DownloadManager downloadManager;
    private static ApkUpdateManager instance;
    private static LinkusLogger logger = LinkusLogger.getLogger(ApkUpdateManager.class.getName());

    public ApkUpdateManager(Context context) {
        this.context = context;
        downloadManager = DownloadManager.getInstance();
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards; there is no
     * synchronization around the null check.
     */
    public static ApkUpdateManager getInstance() {
        if (instance == null) {
            instance = new ApkUpdateManager(LinkusApplication.getInstance());
        }

        return instance;
    }

    /**
     * Failed downloads are retried, paused ones resumed, running ones only trigger a toast, and
     * finished ones are opened. Any other category, such as pending, does nothing.
     */
    public void handleDownload(DownloadInfo download) {
        int categoryStatus = DownloadManager.getStatusCategory(download.status);
        if (categoryStatus == DownloadManager.STATUS_FAILED) {
            DownloadManager.getInstance().retry(download._id);
        } else if (categoryStatus == DownloadManager.STATUS_PAUSED) {
            DownloadManager.getInstance().resume(new long[]{download._id});
        } else if (categoryStatus == DownloadManager.STATUS_RUNNING) {
            //downloading
            Toast.makeText(context, R.string.new_version_download, Toast.LENGTH_SHORT).show();
        } else if (categoryStatus == DownloadManager.STATUS_SUCCESSFUL) {
            // A successful download means the file is complete; it is opened here rather than
            // downloaded again.
            FileOpener.openFile(context, download._data);
        }
    }

    public void startUpdate(ApkVersionInfo versionInfo) {
        // When query finds no record for the stored id and returns null, the else branch enqueues
        // a fresh download.
        DownloadInfo download = DownloadManager.getInstance().query(versionInfo.downloadId);

        if (download != null) {
            handleDownload(download);
        } else {
            Uri uri = Uri.parse(versionInfo.app_url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationUri(Uri.withAppendedPath(FileUtils.getDownloadDirUri(context), "/"));
            request.setTitle(context.getString(R.string.version_update) + versionInfo.version_name);
            request.setNotificationVisible(true);
            // The expected MD5 from the version info goes on the request, and overwrite allows an
            // existing file at the destination to be replaced.
            request.setChecksum(versionInfo.app_md5);
            request.setOverwrite(true);
            request.setMimeType("application/vnd.android.package-archive");

            // The new id is written back and persisted so a later startUpdate finds this download
            // instead of enqueuing a second one.
            versionInfo.downloadId = DownloadManager.getInstance().enqueue(request);

            AppDataManager.getInstance().saveApkVersionInfo(versionInfo);
        }
    }

    public void cancelUpdate(ApkVersionInfo versionInfo) {
        // An id of 0 is treated as no download ever enqueued for this version, so nothing is
        // removed.
        if (versionInfo != null && versionInfo.downloadId != 0) {
            downloadManager.remove(new long[]{versionInfo.downloadId});
        }
    }
}
