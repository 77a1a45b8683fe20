/*
 * Turns BLE characteristic updates into a version string for a DeviceNameView. While a view is
 * attached, this presenter is registered as a value listener on BleManager. Each update is decoded
 * from Base64 and parsed by BleManager3 into a map, and the "D.AP.Version" entry, if present, is
 * passed to the view with the device id.
 */
package net.alnetro.lexy.mvp.presenter;

import java.util.Arrays;
import java.util.Map;

import net.alnetro.ble.manager.BleManager;
import net.alnetro.ble.manager.BleManager3;
import net.alnetro.ble.util.Base64Util;
import net.alnetro.lexy.mvp.view.DeviceNameView;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.listener.BleValueUpdatedListener;

public class BleDevicePresenter extends BasePresenter<DeviceNameView> implements BleValueUpdatedListener {

    private LinkusLogger logger = LinkusLogger.getLogger("BLEDevicePresenter");

    @Override
    public void attachView(DeviceNameView v) {
        super.attachView(v);
        // Registration is tied to the view lifecycle, and detachView removes this listener again.
        BleManager.getInstance().addValueUpdatedListener(this);
    }

    @Override
    public void detachView() {
        super.detachView();
        BleManager.getInstance().removeValueUpdatedListener(this);
    }

    @Override
    public void onBleValueUpdated(final String bleDeviceId, String serviceId, String characteristicId, final String base64Buf) {
        // The listener callback hands view work to runOnMainThread instead of calling the view
        // directly.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String version = null;
                    byte[] buf = Base64Util.decodeBase64(base64Buf);
                    Map result = BleManager3.getInstance().parseResponse(buf);
                    if (result != null) {
                        logger.d("buf:" + Arrays.toString(buf) + " result:"
                                + result.toString());
                        if (result.containsKey("D.AP.Version")) {
                            version = (String) result.get("D.AP.Version");
                        }
                        logger.d(" version:" + version);
                    }
                    // The view is told about every update. version is null when the response did
                    // not parse or carried no version key.
                    view.updateDeviceName(bleDeviceId, version);
                } catch (Exception e) {
                    view.updateDeviceName(bleDeviceId, null);
                }
            }
        });
    }
}
