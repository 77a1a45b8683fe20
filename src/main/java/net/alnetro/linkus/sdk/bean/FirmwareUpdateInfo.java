/*
 * Serializable firmware update record whose public fields map one to one onto JSON keys; file_type
 * keeps the main firmware image type unless set.
 */
package net.alnetro.linkus.sdk.bean;

import java.io.Serializable;

/**
 * 固件升级信息, 字段名即JSON字段名
 */
public class FirmwareUpdateInfo implements Serializable {

	private static final long serialVersionUID = -6204613857213347751L;

	public String ftp_user;
	public String ftp_pass;
	public String md5;
	public String ftp_url;
	public String version;
	public String descript;
	public long size;
	/** Download 的 FileType, 子设备固件为 "4 SlaveDev Firmware Upgrade Image" */
	public String file_type = "1 Firmware Upgrade Image";
}
