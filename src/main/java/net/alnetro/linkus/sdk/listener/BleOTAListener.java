/*
 * Callback for BLE firmware update progress as a percent, for completion, and for failure with the
 * error.
 */
package net.alnetro.linkus.sdk.listener;

import net.alnetro.linkus.sdk.LinkusException;

/**
 * BLE固件升级(OTA)监听
 */
public interface BleOTAListener {

	void onProgress(String deviceId, int percent);

	void onSuccess(String deviceId);

	void onError(String deviceId, LinkusException e);
}
