/*
 * Holds one skin both as a server catalog entry and as a locally persisted record. Fields marked
 * @DatabaseField are stored by ORMLite with skin_id as the key, while the others live only in
 * memory. Hashing and equality depend on skin_id alone. copy takes over server and local fields
 * from another instance, and copyFromDB overlays stored download and install state onto a server
 * object. needUpdate combines the install check with a version comparison.
 */
package net.alnetro.lexy.bean;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.Serializable;

public class SkinInfo implements Serializable {
    @DatabaseField
    public int device_type;
    @DatabaseField
    public String skin_icon;
    @DatabaseField(id = true)
    public long skin_id;
    @DatabaseField
    public String skin_name;
    @DatabaseField
    public String skin_url;
    public String skin_version;
    public long skin_version_id;
    @DatabaseField
    public long skin_size;
    public long downloads;
    public String skin_md5;

    public String langs;

    @DatabaseField
    public boolean isDefault;

    @Override
    public int hashCode() {
        int result = 1;
        // Folds the 64-bit id into an int the same way Long.hashCode does, which keeps this
        // consistent with equals.
        result = 31 * result + (int) (skin_id ^ (skin_id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SkinInfo other = (SkinInfo) obj;
        if (skin_id != other.skin_id)
            return false;
        return true;
    }


    @DatabaseField
    public String localUri;
    @DatabaseField
    public String downloadVersion;
    @DatabaseField
    public String installedVersion;
    @DatabaseField
    public long downloadId;


    /**
     * Copies identity, catalog and local state fields from temp, but not skin_size, downloads,
     * langs or isDefault; returns this for chaining.
     */
    public SkinInfo copy(SkinInfo temp) {
        this.skin_id = temp.skin_id;
        this.device_type = temp.device_type;
        this.downloadId = temp.downloadId;
        this.downloadVersion = temp.downloadVersion;
        this.installedVersion = temp.installedVersion;
        this.localUri = temp.localUri;
        this.skin_icon = temp.skin_icon;
        this.skin_md5 = temp.skin_md5;
        this.skin_name = temp.skin_name;
        this.skin_url = temp.skin_url;
        this.skin_version = temp.skin_version;
        this.skin_version_id = temp.skin_version_id;
        return this;
    }

    /**
     * Only the five local state fields change; catalog fields keep the values already set.
     */
    public SkinInfo copyFromDB(SkinInfo temp) {
        this.downloadId = temp.downloadId;
        this.installedVersion = temp.installedVersion;
        this.localUri = temp.localUri;
        this.downloadVersion = temp.downloadVersion;
        this.isDefault = temp.isDefault;
        return this;
    }

    /**
     * An asset URI counts as installed without a disk check. Any other URI must be a directory
     * that contains index.html.
     */
    public boolean isInstalled() {
        if (TextUtils.isEmpty(localUri) || TextUtils.isEmpty(installedVersion)) {
            return false;
        }
        if (localUri.startsWith("file:///android_asset/")) {
            return true;
        }
        File skinIndexFile = new File(localUri, "index.html");
        return skinIndexFile.exists();
    }

    public boolean needUpdate() {
        return isInstalled() && checkVersionToUpdate();
    }

    private boolean checkVersionToUpdate() {
        try {
            // Versions compare as integers after the dots are stripped, e.g. installed 1.2 becomes
            // 12 and offered 1.3 becomes 13, so the method returns true. A version that still is
            // not a number after stripping gives false.
            int installedNum = Integer.valueOf(installedVersion.replace(".", ""));
            int requestVersionNum = Integer.valueOf(skin_version.replace(".", ""));
            if (requestVersionNum > installedNum) {
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }
}
