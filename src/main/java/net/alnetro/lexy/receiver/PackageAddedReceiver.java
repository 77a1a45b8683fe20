/*
 * Clears the stored app-update info once the installed build has caught up with it, reacting only
 * to package broadcasts whose data names this app's own package. The version check runs as a task
 * on TaskEngine, not inside onReceive.
 */
package net.alnetro.lexy.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.alnetro.lexy.bean.ApkVersionInfo;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.helper.FileOpener;
import net.alnetro.linkus.sdk.TaskEngine;

public class PackageAddedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // For package broadcasts the data string has the form "package:<name>", so
                // endsWith checks whether the named package is this app.
                String packageage = intent.getDataString();
                if (packageage.endsWith(context.getPackageName())) {
                    ApkVersionInfo apkVersionInfo = AppDataManager.getInstance().getApkVersionInfo();
                    // Null means no update info was saved, so there is nothing to compare or
                    // clear.
                    if (apkVersionInfo == null) {
                        return;
                    }
                    // Drop the stored update info once the installed version has caught up with it
                    if (apkVersionInfo.version_code <= FileOpener.getVersionCode(context, context.getPackageName())) {
                        // For example, stored version_code 12 with installed 12 or 13 clears it;
                        // stored 13 with installed 12 keeps it.
                        AppDataManager.getInstance().clearApkVersionInfo();
                    }
                }
            }
        };
        // onReceive returns right after submitting; the lookup and version read run later through
        // TaskEngine.
        TaskEngine.getInstance().submit(task);
    }
}
