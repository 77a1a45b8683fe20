/*
 * Downloads and installs skin packages and binds their state into list rows. A tap on a row's
 * action button enqueues, pauses, resumes or deletes the skin's download through the shared
 * DownloadManager. The class listens for completed downloads, maps each back to its SkinInfo
 * through an in-memory map or the database, and installs it by extracting the zip on a TaskEngine
 * task. bindView picks a row state from the skin's downloadId, the download's status category and
 * the installed version. Installs start both from onCompleted and from bindItem, so pendingPaths
 * keeps one archive from being installed twice at once.
 */
package net.alnetro.lexy.download.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.R;
import net.alnetro.lexy.api.ApiFactory;
import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.db.dao.SkinInfoDao;
import net.alnetro.lexy.store.ZipUtils;
import net.alnetro.lexy.view.image.AvatarOptions;
import net.alnetro.linkus.helper.FileUtils;
import net.alnetro.linkus.helper.PermissionUtils;
import net.alnetro.linkus.helper.download.DownloadInfo;
import net.alnetro.linkus.helper.download.DownloadManager;
import net.alnetro.linkus.helper.download.DownloadStatusListener;
import net.alnetro.linkus.helper.download.Helpers;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.TaskEngine;

public class SkinDownloadManager implements DownloadStatusListener {

    private SkinInfoDao skinDb;
    private DownloadManager downloadManager;
    private static SkinDownloadManager instance;
    private Context context;
    private Resources resources;
    private static LinkusLogger logger = LinkusLogger.getLogger(SkinDownloadManager.class.getName());

    /**
     * Skins keyed by skin_id, filled by cacheSkin and read first by findSkinByDownload. It is
     * written both from the calling thread and from the install task.
     */
    private HashMap<Long, SkinInfo> skinsById = new HashMap<Long, SkinInfo>();
    /**
     * Archive paths whose install is in progress. Every access locks on the list itself;
     * installSkin adds a path before submitting its task and removes it in finally.
     */
    private ArrayList<String> pendingPaths = new ArrayList<String>();

    public SkinDownloadManager(Context context, SkinInfoDao skinDao) {
        this.skinDb = skinDao;
        this.downloadManager = DownloadManager.getInstance();
        this.context = context;
        this.resources = context.getResources();
        // The listener receives every download, not only skins, so onCompleted filters on the
        // description set in startDownload.
        this.downloadManager.addListener(this);
    }

    public static SkinDownloadManager getInstance() {
        if (instance == null) {
            // Created on first use with the application object and the extra DAO; there is no
            // synchronization around the null check.
            instance = new SkinDownloadManager(LinkusApplication.getInstance(), DaoFactory.getExtraDao());
        }

        return instance;
    }

    /**
     * Enqueues the skin archive into the skin cache directory. The description "skinDescription"
     * is the marker onCompleted checks. downloadVersion records which skin_version the download
     * belongs to, so bindContinueState can spot a stale partial download. Caching and saving the
     * skin lets findSkinByDownload map the download id back to it.
     */
    private void startDownload(SkinInfo skin) {
        Uri uri = Uri.parse(skin.skin_url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationUri(Uri.withAppendedPath(getSkinCacheUri(), "/"));
        request.setTitle(skin.skin_name);
        request.setChecksum(skin.skin_md5);
        request.setDescription("skinDescription");

        skin.downloadId = downloadManager.enqueue(request);
        skin.downloadVersion = skin.skin_version;
        cacheSkin(skin);
        skinDb.save(skin);
    }

    /**
     * Re-caches the skin before resuming, so completion can find it in memory without a database
     * lookup.
     */
    private void resumeDownload(SkinInfo skin) {
        cacheSkin(skin);
        downloadManager.resume(new long[]{skin.downloadId});
    }

    private void pauseDownload(SkinInfo skin) {
        downloadManager.pause(new long[]{skin.downloadId});
    }

    /**
     * Paused state. If the paused download belongs to the current skin_version, it shows Continue
     * and progress from the download's own byte counts. Example: downloadVersion "3" against
     * skin_version "4" means the skin changed since the download began, so deleteSkin removes it
     * and rebinds the row as idle.
     */
    private void bindContinueState(SkinViewHolder holder, DownloadInfo download, SkinInfo skin) {
        holder.versionText.setText(resources.getString(R.string.version) + skin.skin_version);

        if (holder.speedLayout != null) {
            holder.speedLayout.setVisibility(View.GONE);
            holder.speedText.setVisibility(View.GONE);
        }

        if (skin.skin_version.equals(skin.downloadVersion)) {
            // The tag selects resumeDownload in the click listener set up by bindItem.
            holder.actionButton.setTag("continue");
            holder.actionButton.setVisibility(View.VISIBLE);
            if (holder.transparentButton) {
                holder.actionButton.setBackgroundResource(R.drawable.tran_btn_bg);
            }
            holder.actionButton.setText(R.string.continue_);

            int statusProgress = Helpers.computeProgress(download.totalBytes, download.currentBytes);
            holder.progressBar.setProgress(statusProgress);
            holder.progressBar.setVisibility(View.VISIBLE);

            holder.statusLayout.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
            String progress = Helpers.formatSize(context, skin.skin_size);
            holder.statusText.setText(progress);
        } else {
            // delete obsolete download
            deleteSkin(holder, skin);
        }
    }

    /**
     * Shows the pending, running or paused state of an ongoing download.
     * The status category is pending, running or paused.
     */
    private void bindStatus(SkinViewHolder holder, int categoryStatus, DownloadInfo download, SkinInfo skin) {
        // The paused category shows the Continue button; every other category reaching this
        // method shows Pause.
        if (categoryStatus == DownloadManager.STATUS_PAUSED) {
            bindContinueState(holder, download, skin);
        } else {
            if (categoryStatus == DownloadManager.STATUS_PENDING) {
                holder.statusText.setText(R.string.waiting);
                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                if (holder.speedText != null) {
                    holder.speedText.setVisibility(View.GONE);
                }
                if (holder.speedLayout != null) {
                    holder.speedLayout.setVisibility(View.GONE);
                }
            } else {
                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(Helpers.formatSize(context, skin.skin_size));
                if (holder.speedLayout != null) {
                    holder.speedLayout.setVisibility(View.VISIBLE);
                    holder.speedText.setVisibility(View.VISIBLE);
                    String size = Helpers.formatSize(context, download.speed) + "/s";
                    holder.speedText.setText(size);
                }
            }

            holder.progressBar.setVisibility(View.VISIBLE);
            // Unlike bindContinueState, the total used here is skin.skin_size rather than the
            // download's totalBytes.
            int progress = Helpers.computeProgress(skin.skin_size, download.currentBytes);
            holder.progressBar.setProgress(progress);

            // The tag selects pauseDownload in the click listener, for both pending and running
            // downloads.
            holder.actionButton.setTag("pause");
            holder.actionButton.setVisibility(View.VISIBLE);
            if (holder.transparentButton) {
                holder.actionButton.setBackgroundResource(R.drawable.tran_btn_bg);
            }
            holder.actionButton.setText(R.string.pause);
            holder.updateText.setVisibility(View.GONE);

        }
    }

    /**
     * Three idle cases, checked in order: an update is available, the skin is installed, or it has
     * not been downloaded. needUpdate is tested first, so an installed skin with a newer version
     * shows Update. The progress, speed and download views are then hidden, each null-checked.
     */
    private void bindIdleState(SkinViewHolder holder, SkinInfo skin) {
        if (skin.needUpdate()) {
            holder.actionButton.setText(R.string.update);
            holder.versionText.setVisibility(View.VISIBLE);
            holder.versionText.setText(resources.getString(R.string.version) + skin.skin_version);
            holder.statusLayout.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText(Helpers.formatSize(context, skin.skin_size));
            holder.updateText.setVisibility(View.VISIBLE);
            holder.actionButton.setTag("download");
            holder.actionButton.setVisibility(View.VISIBLE);
        } else if (skin.isInstalled()) {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            holder.actionButton.setVisibility(View.INVISIBLE);
            holder.statusLayout.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText(resources.getString(R.string.installed));
            holder.updateText.setVisibility(View.GONE);
            holder.versionText.setText(resources.getString(R.string.version) + skin.installedVersion);
        } else {
            holder.versionText.setVisibility(View.VISIBLE);
            holder.versionText.setText(resources.getString(R.string.version) + skin.skin_version);
            holder.statusText.setText(Helpers.formatSize(context, skin.skin_size));
            holder.updateText.setVisibility(View.GONE);
            holder.actionButton.setText(R.string.download);
            holder.actionButton.setTag("download");
            holder.actionButton.setVisibility(View.VISIBLE);
        }

        if (holder.progressBar != null) {
            holder.progressBar.setVisibility(View.INVISIBLE);
        }
        if (holder.speedLayout != null) {
            holder.speedLayout.setVisibility(View.GONE);
            holder.speedText.setVisibility(View.GONE);
        }
        if (holder.downloadLayout != null) {
            holder.downloadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shown while a finished download waits for or undergoes extraction; there is no action button
     * because no tag applies.
     */
    private void bindInstallingState(SkinViewHolder holder, SkinInfo skin) {
        holder.actionButton.setVisibility(View.INVISIBLE);
        holder.versionText.setText(resources.getString(R.string.version) + skin.skin_version);
        holder.statusLayout.setVisibility(View.VISIBLE);
        holder.statusText.setVisibility(View.VISIBLE);
        holder.statusText.setText(R.string.installing);
        if (holder.speedLayout != null) {
            holder.speedLayout.setVisibility(View.GONE);
            holder.speedText.setVisibility(View.GONE);
        }
        holder.progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The check and add happen in one synchronized block, so a second call for a path already
     * being installed returns at once. The task extracts into the skin cache, records
     * installedVersion, deletes the previous extraction folder if it differs, updates the roster
     * and database, and marks the skin installed. On any exception the download id is cleared, the
     * skin is dropped from the map and marked failed.
     */
    public void installSkin(final SkinInfo skin, final String path) {
        synchronized (pendingPaths) {
            if (pendingPaths.contains(path)) {
                return;
            }
            pendingPaths.add(path);
        }
        Runnable installer = new Runnable() {
            @Override
            public void run() {
                try {
                    logger.e("FilePath: " + path);
                    downloadManager.markInstalling(skin);

                    // The target folder is named by skin_md5, so a version with a different
                    // checksum extracts into a new folder and the old one is deleted below.
                    String localUri = new File(getSkinCacheDir(), skin.skin_md5).getAbsolutePath();
                    ZipUtils.extractZip(path, localUri);
                    // installedVersion equal to downloadVersion is what bindView and bindItem
                    // treat as done, which stops them from starting another install.
                    skin.installedVersion = skin.downloadVersion;

                    if (!TextUtils.isEmpty(skin.localUri) && !skin.localUri.equals(localUri)) {
                        FileUtils.deleteFile(new File(skin.localUri));
                    }

                    skin.localUri = localUri;

                    logger.e("localUri: " + skin.localUri);
                    cacheSkin(skin);
                    // update default skin relationship
                    DaoFactory.getRosterDao().setSkinIdForDeviceTypeIfUnset((long) skin.device_type, skin.skin_id);
                    DaoFactory.getExtraDao().update(skin);
                    downloadManager.markInstalled(skin);

                } catch (Exception e) {
                    skin.downloadId = 0;
                    removeSkin(skin.skin_id);
                    downloadManager.markFailed(skin);
                    e.printStackTrace();
                } finally {
                    synchronized (pendingPaths) {
                        // Runs on success and failure, so the path is always freed for a later
                        // install.
                        pendingPaths.remove(path);
                    }
                    // The download record is removed once installation ends, whatever the outcome.
                    downloadManager.remove(new long[]{skin.downloadId});
                }
            }
        };
        TaskEngine.getInstance().submit(installer);
    }

    /**
     * Picks the row state. No download id, no record, or a failed download gives idle. A
     * successful download shows installing until installedVersion equals downloadVersion, then
     * idle. Pending, running and paused go to bindStatus. Example: successful status,
     * downloadVersion "2", installedVersion null gives installing.
     */
    public void bindView(SkinViewHolder holder, SkinInfo skin) {
        if (skin.downloadId == 0) {
            bindIdleState(holder, skin);
        } else {
            DownloadInfo download = downloadManager.query(skin.downloadId);
            if (download != null) {
                int categoryStatus = DownloadManager.getStatusCategory(download.status);
                if (categoryStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    if (skin.installedVersion == null || !skin.installedVersion.equals(skin.downloadVersion)) {
                        bindInstallingState(holder, skin);
                    } else {
                        bindIdleState(holder, skin);
                    }
                } else if (categoryStatus == DownloadManager.STATUS_FAILED) {
                    bindIdleState(holder, skin);
                } else {
                    bindStatus(holder, categoryStatus, download, skin);
                }
            } else {
                bindIdleState(holder, skin);
            }
        }
    }

    /**
     * Fills the fixed fields, wires the action button by its tag, and starts an install for a
     * finished download that is not yet installed at its downloaded version and not already
     * pending, before binding the state.
     */
    public void bindItem(final SkinViewHolder holder, final SkinInfo skin) {
        if (holder != null && skin != null) {

            holder.nameText.setText(skin.skin_name);

            if ((!TextUtils.isEmpty(skin.skin_icon)) && !skin.skin_icon.equals("")) {
                ImageLoader.getInstance().displayImage(skin.skin_icon, holder.iconImage, AvatarOptions.getOptions());
            }
            holder.versionText.setText(resources.getString(R.string.version) + skin.skin_version);
            holder.statusText.setText(Helpers.formatSize(context, skin.skin_size));

            if (holder.langsText != null && !TextUtils.isEmpty(skin.langs)) {
                holder.langsText.setVisibility(View.VISIBLE);
                holder.langsText.setText(context.getString(R.string.langs) + skin.langs);
            }

            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if ("download".equals(v.getTag())) {
                            // Without storage permission it asks through the holder's activity and
                            // does not start the download in this call; 121 is the request code
                            // returned to that activity's permission result callback.
                            if (PermissionUtils.hasPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                                startDownload(skin);
                            } else {
                                ActivityCompat.requestPermissions(holder.activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 121);
                            }
                        } else if ("pause".equals(v.getTag())) {
                            pauseDownload(skin);
                        } else if ("continue".equals(v.getTag())) {
                            resumeDownload(skin);
                        } else if ("cancel".equals(v.getTag())) {
                            deleteSkin(holder, skin);
                        }
                    } catch (Exception ex) {
                        // Exceptions from a click action are printed and swallowed, so a failed
                        // action leaves the row as it was.
                        ex.printStackTrace();
                    }
                }
            });


            // Runs even when downloadId is 0; only a successful record whose archive is not
            // already being installed leads to installSkin.
            DownloadInfo download = downloadManager.query(skin.downloadId);
            if (download != null && DownloadManager.getStatusCategory(download.status) == DownloadManager.STATUS_SUCCESSFUL &&
                    (skin.installedVersion == null || !skin.installedVersion.equals(skin.downloadVersion))
                    && !isPending(download._data)) {
                installSkin(skin, download._data);
            }

            bindView(holder, skin);
        }
    }

    /**
     * Removes any download and clears download and install state. A skin with a database id also
     * has its roster references cleared, its row deleted and another skin of the same device type
     * set as default. The extracted folder is deleted on a TaskEngine task, and the row is rebound
     * on the idle path because downloadId is now 0.
     */
    public void deleteSkin(SkinViewHolder holder, final SkinInfo skin) {
        if (skin.downloadId != 0) {
            downloadManager.remove(new long[]{skin.downloadId});
        }

        skin.downloadId = 0;
        skin.installedVersion = null;

        if (skin.skin_id != 0) {
            DaoFactory.getRosterDao().clearSkinId(skin.skin_id);
            // deleted first, so the alternative is another skin
            skinDb.delete(skin);
            SkinInfo alternative = skinDb.getDefaultForDeviceType(skin.device_type);
            if (alternative != null) {
                DaoFactory.getRosterDao().setSkinIdForDeviceTypeIfUnset((long) skin.device_type, alternative.skin_id);
            }
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(skin.localUri)) {
                    FileUtils.deleteFile(new File(skin.localUri));
                }
            }
        };

        TaskEngine.getInstance().submit(task);
        bindView(holder, skin);
    }

    public void postBindView(Handler handler, final SkinViewHolder holder, final SkinInfo skin) {
        // Android views must be changed on their UI thread, so code on other threads posts the
        // rebind through a handler for that thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                bindView(holder, skin);
            }
        });
    }

    @Override
    public void onAdded(DownloadInfo download) {

    }

    @Override
    public void onStarted(DownloadInfo download) {

    }

    @Override
    public void onProgress(DownloadInfo download) {

    }

    /**
     * Only downloads tagged by startDownload are handled. A matched skin is installed and its
     * version id reported to the device API; a completed skin download with no matching skin is
     * removed.
     */
    @Override
    public void onCompleted(DownloadInfo download) {
        if ("skinDescription".equals(download.description)) {
            SkinInfo skin = findSkinByDownload(download);
            if (skin != null) {
                installSkin(skin, download._data);
                ApiFactory.getDeviceApi().updateDownloads(skin.skin_version_id);
            } else {
                downloadManager.remove(new long[]{download._id});
            }
        }
    }

    @Override
    public void onFailed(DownloadInfo download) {

    }

    @Override
    public void onPaused(DownloadInfo download) {

    }

    @Override
    public void onRemoved(DownloadInfo download) {

    }

    @Override
    protected void finalize() throws Throwable {
        // Detaches from the download manager's listener list when this object is collected.
        downloadManager.removeListener(this);
        super.finalize();
    }

    /**
     * Locks on the same list as installSkin so the answer matches its check.
     */
    private boolean isPending(String path) {
        synchronized (pendingPaths) {
            return pendingPaths.contains(path);
        }
    }

    /**
     * A null skin is ignored, so findSkinByDownload can pass a database miss straight in.
     */
    public void cacheSkin(SkinInfo skin) {
        if (skin != null) {
            skinsById.put(skin.skin_id, skin);
        }
    }

    public void removeSkin(long id) {
        skinsById.remove(id);
    }

    /**
     * Scans the map for a skin with this download id. On a miss it loads from the database and
     * caches the result, so null means neither source knows the id.
     */
    public SkinInfo findSkinByDownload(DownloadInfo download) {
        for (Long id : skinsById.keySet()) {
            SkinInfo sk = skinsById.get(id);
            if (sk.downloadId == download._id) {
                return sk;
            }
        }

        SkinInfo skin = skinDb.getByDownloadId(download._id);
        cacheSkin(skin);
        return skin;
    }

    /**
     * The .skinCache folder under the external path. mkdir creates only this last level and its
     * result is not checked.
     */
    public File getSkinCacheDir() {
        File dir = new File(FileUtils.getExternalPath(context), ".skinCache");
        if (!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }

    public Uri getSkinCacheUri() {
        return Uri.fromFile(getSkinCacheDir());
    }

    /**
     * Views of one list row. activity is used for the permission request, and transparentButton
     * selects the transparent button background. bindIdleState and bindItem null-check several
     * optional views, while other binders use them directly.
     */
    public static class SkinViewHolder {
        public Activity activity;
        public boolean transparentButton;
        public View rootView;
        public ImageView iconImage;
        public Button actionButton;
        public TextView nameText;
        public TextView updateText;
        public TextView versionText;
        public View statusLayout;
        public TextView statusText;
        public TextView langsText;
        public View speedLayout;
        public TextView speedText;
        public ProgressBar progressBar;
        public View downloadLayout;
        public ImageView previewImage;
    }
}
