/*
 * Relays over-the-air update events from BleManager to a DeviceTaskView. Progress, success and
 * error for a device id are each reposted to the main thread and mapped onto the matching view
 * call. The listener is registered in attachView and removed in detachView.
 */
package net.alnetro.lexy.mvp.presenter;

import net.alnetro.ble.manager.BleManager;
import net.alnetro.lexy.mvp.view.DeviceTaskView;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.listener.BleOTAListener;

public class BleOtaPresenter extends BasePresenter<DeviceTaskView> implements BleOTAListener {

    @Override
    public void attachView(DeviceTaskView v) {
        super.attachView(v);
        BleManager.getInstance().addOtaListener(this);
    }

    @Override
    public void detachView() {
        // The listener is removed before super.detachView runs, which is the reverse of the order
        // used in attachView.
        BleManager.getInstance().removeOtaListener(this);
        super.detachView();
    }

    /**
     * progress is passed through as received, so its range is whatever the BLE layer reports.
     */
    @Override
    public void onProgress(final String deviceId, final int progress) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.showTaskProgress(deviceId, progress);
            }
        });
    }

    @Override
    public void onSuccess(final String deviceId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.showTaskResult(deviceId);
            }
        });
    }

    @Override
    public void onError(final String deviceId, final LinkusException error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.showTaskError(deviceId, error);
            }
        });
    }
}
