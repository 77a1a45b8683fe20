/*
 * Category screen contract that receives the list of device types to show.
 */
package net.alnetro.lexy.mvp.view;

import java.util.ArrayList;

import net.alnetro.lexy.bean.DeviceType;
import net.alnetro.lexy.mvp.base.BaseView;

/* == 备注 ==
类别显示界面
==*/
public interface DeviceTypeView extends BaseView {
    void showDeviceTypes(ArrayList<DeviceType> deviceTypes);
}
