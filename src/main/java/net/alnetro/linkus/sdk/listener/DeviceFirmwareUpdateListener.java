/*
 * Callback for firmware upgrade status reports, keyed by lid.
 */
package net.alnetro.linkus.sdk.listener;

import net.alnetro.linkus.sdk.cwmprpc.DownloadResponse;

/**
 * 设备固件升级状态监听
 */
public interface DeviceFirmwareUpdateListener {

	void onResponse(String lid, DownloadResponse response);
}
