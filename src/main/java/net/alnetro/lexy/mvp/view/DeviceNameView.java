/*
 * Screen told to show a new name for the device with a given id.
 */
package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.mvp.base.BaseView;

public interface DeviceNameView extends BaseView {
    void updateDeviceName(String deviceId, String newName);
}
