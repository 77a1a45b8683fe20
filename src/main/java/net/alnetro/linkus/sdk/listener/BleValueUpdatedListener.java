/*
 * Callback for a changed BLE characteristic value on a device.
 */
package net.alnetro.linkus.sdk.listener;

/**
 * BLE特征值更新监听, UUID为4位短格式, value为Base64
 */
public interface BleValueUpdatedListener {

	void onBleValueUpdated(String deviceId, String serviceUuid, String charUuid, String value);
}
