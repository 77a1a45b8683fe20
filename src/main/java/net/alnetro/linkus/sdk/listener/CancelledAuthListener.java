/*
 * Callback for a device authorization being withdrawn, giving both the device and the releasing
 * user.
 */
package net.alnetro.linkus.sdk.listener;

/**
 * 设备授权被取消监听
 */
public interface CancelledAuthListener {

	void beCancelled(String devUid, String devNickname, String releaseUid, String releaseNickname);
}
