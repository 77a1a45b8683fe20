/*
 * Listener called with a BLEDeviceInfo when a Bluetooth device is found.
 */
package net.alnetro.ble.callback;

import net.alnetro.ble.bean.BLEDeviceInfo;

public interface BleDeviceFoundCallback {
	public void onDeviceFound(BLEDeviceInfo device);
}
