/*
 * Carries the full detail of one skin version as parsed by DeviceApi.getSkinDetail, which
 * completes skin_url and each skin_snapshots entry. Unlike in SkinInfo, device_type and skin_id
 * are strings here.
 */
package net.alnetro.lexy.bean;

import java.io.Serializable;

public class SkinInfoDetail implements Serializable {
    public String skin_name;
    public String skin_version;
    public long skin_version_id;
    public String device_type;
    public String skin_md5;
    public String skin_url;
    public long skin_size;
    public String langs;

    public String description;
    public String[] skin_snapshots;
    public String skin_author;
    public int downloads;
    public String skin_id;
    public String last_modify;
}
