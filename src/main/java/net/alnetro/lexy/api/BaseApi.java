/*
 * Holds the base URL and the URL completion helper that every API subclass builds on, and offers
 * the app update check. getLatestApkVersion puts the current version name, code and package into a
 * JSON body and posts it. It then either returns null for an empty reply, or parses the reply and
 * completes its app_url.
 */
package net.alnetro.lexy.api;

import net.alnetro.lexy.bean.ApkVersionInfo;
import net.alnetro.linkus.helper.JsonHelper;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.http.HttpManagerImpl;
import net.alnetro.linkus.sdk.http.RequestParameters;

/**
 * 基础接口
 */
public class BaseApi {

    /**
     * Subclasses build their static path constants from this value when they load, so reassigning
     * it afterwards does not change those constants.
     */
    public static String baseUrl = HttpManagerImpl.BASE_URL;

    public static String fillUrl(String url) {
        return HttpManagerImpl.fillUrl(url);
    }

    public ApkVersionInfo getLatestApkVersion(String versionName, int versionCode, String package_name) throws LinkusException {
        RequestParameters params = HttpManagerImpl.getBaseParamter();
        ApkVersionInfo latestApkVersion = new ApkVersionInfo();
        latestApkVersion.version_name = versionName;
        latestApkVersion.version_code = versionCode;
        latestApkVersion.package_name = package_name;

        String objData = JsonHelper.toJson(latestApkVersion);
        String json = HttpManagerImpl.getInstance().postJson(baseUrl + "/appversion/newestapp", params, objData, true);

        // A null or empty reply, "{}" or "[]" is treated as no result and yields null without any
        // parse attempt.
        if (json == null || json.length() == 0 || "{}".equals(json) || "[]".equals(json)) {
            return null;
        } else {
            latestApkVersion = JsonHelper.fromJson(json, ApkVersionInfo.class);
            latestApkVersion.app_url = BaseApi.fillUrl(latestApkVersion.app_url);
        }
        return latestApkVersion;
    }
}
