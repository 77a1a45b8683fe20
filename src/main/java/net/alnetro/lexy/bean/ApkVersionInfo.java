/*
 * Serializable description of an available app update, with an install_control flag that is either
 * optional (0) or forced (1) and the time at which the user postponed the reminder.
 */
package net.alnetro.lexy.bean;

import java.io.Serializable;

public class ApkVersionInfo implements Serializable
{
    public int version_code;
    public String version_name;
    public String description;
    public String app_url;
    public String app_md5;
    public String package_name;

    public static final int INSTALL_CONTROL_OPTION = 0;
    public static final int INSTALL_CONTROL_FORCE  = 1;
    public int    install_control;

    /**
     * app下载成功后的下载ID
     */
    public long   downloadId;

    /**
     * 推迟时间
     */
    public long   delayUpdateTime;

    /**
     * 判断当前升级提醒是否过期，3天，否则提醒
     */
    public boolean updateDelayExpire(){
        // Three days is 1000*60*60*24*3 = 259,200,000 ms; a delayUpdateTime of 0 means the
        // reminder was never postponed, so it counts as expired and the reminder shows.
        return delayUpdateTime == 0 || System.currentTimeMillis() - delayUpdateTime > 1000L * 60 * 60 * 24 * 3;
    }
}
