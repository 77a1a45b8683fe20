/*
 * Callback for the stages of pairing a BLE device, with the device's mac where one is known.
 */
package net.alnetro.linkus.sdk.listener;

/**
 * BLE设备配对监听
 */
public interface BleDevicePairListener {

	void pairStarted(String mac);

	void connected(String mac);

	void pairSuccessed(String mac);

	void pairFailed();
}
