/*
 * Device screen extending the task callbacks with firmware lists, available updates, device
 * details, messages, and separate Wi-Fi and slave upgrade failures.
 */
package net.alnetro.lexy.mvp.view;

import java.util.ArrayList;

import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.bean.FirmwareUpdateInfo;

public interface FirmwareView extends DeviceView {
    void showFirmwareList(ArrayList<FirmwareUpdateInfo> list);
    void showDeviceDetail(DeviceInfo deviceInfo);
    void showFirmwareUpdates(ArrayList<FirmwareUpdateInfo> updates);
    void showFirmwareMessage(String message);
    void showWifiUpgradeFailed();
    void showSlaveUpgradeFailed();
}
