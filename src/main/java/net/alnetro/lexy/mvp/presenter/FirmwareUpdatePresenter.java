/*
 * Relays firmware download responses from the device manager to a DownloadResponseView. It
 * registers itself as a firmware update listener when a view attaches and removes itself on
 * detach, and each response is posted to the main thread before the view sees it.
 */
package net.alnetro.lexy.mvp.presenter;

import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.lexy.mvp.view.ViewContracts;
import net.alnetro.linkus.sdk.cwmprpc.DownloadResponse;
import net.alnetro.linkus.sdk.listener.DeviceFirmwareUpdateListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

public class FirmwareUpdatePresenter extends BasePresenter<ViewContracts.DownloadResponseView> implements DeviceFirmwareUpdateListener {

    @Override
    public void attachView(ViewContracts.DownloadResponseView view) {
        super.attachView(view);
        ManagerFactory.getDeviceManager().addFirmwareUpdateListener(this);
    }

    @Override
    public void detachView() {
        ManagerFactory.getDeviceManager().removeFirmwarUpdateListener(this);
        super.detachView();
    }


    @Override
    public void onResponse(final String lid, final DownloadResponse response) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.onDownloadResponse(lid, response);
            }
        });
    }
}
