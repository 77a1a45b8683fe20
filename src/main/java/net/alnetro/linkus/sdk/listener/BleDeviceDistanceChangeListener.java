/*
 * Callback for a change in the measured distance of a BLE device.
 */
package net.alnetro.linkus.sdk.listener;

/**
 * BLE设备距离变化监听
 */
public interface BleDeviceDistanceChangeListener {

	void onBleDistanceChanged(String deviceId, float distance);
}
