package net.alnetro.lexy.mvp.view;

import net.alnetro.ble.bean.BLEDeviceInfo;
import net.alnetro.lexy.mvp.base.BaseView;

/**
 * MVP View contract for BLE Device related data.
 */
public interface BleDeviceView extends BaseView {
    /**
     * Receives a single device despite the parameter name.
     */
    void showBleDevice(BLEDeviceInfo bleDevices);
}
