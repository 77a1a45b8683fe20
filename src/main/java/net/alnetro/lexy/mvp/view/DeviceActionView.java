/*
 * Screen told when a device has been removed or an action has finished.
 */
package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.mvp.base.BaseView;

public interface DeviceActionView extends BaseView {
    void showDeviceRemoved();
    void showActionDone();
}
