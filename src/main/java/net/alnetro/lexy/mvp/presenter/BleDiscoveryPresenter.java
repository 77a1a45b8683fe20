/*
 * Forwards each BLE device found by BleManager to a BleDeviceView on the main thread. It holds the
 * found-device callback only while a view is attached.
 */
package net.alnetro.lexy.mvp.presenter;

import net.alnetro.ble.bean.BLEDeviceInfo;
import net.alnetro.ble.callback.BleDeviceFoundCallback;
import net.alnetro.ble.manager.BleManager;
import net.alnetro.lexy.mvp.view.BleDeviceView;
import net.alnetro.lexy.mvp.base.BasePresenter;

public class BleDiscoveryPresenter extends BasePresenter<BleDeviceView> implements BleDeviceFoundCallback {

    @Override
    public void attachView(BleDeviceView view) {
        super.attachView(view);

        BleManager.getInstance().setDeviceFoundCallback(this);
    }

    @Override
    public void detachView() {
        super.detachView();
        // Undoes the setDeviceFoundCallback call made in attachView, passing this presenter as the
        // callback to clear.
        BleManager.getInstance().clearDeviceFoundCallback(this);
    }

    @Override
    public void onDeviceFound(final BLEDeviceInfo device) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.showBleDevice(device);
            }
        });
    }
}
