/*
 * Forwards device command responses to the view, whether they arrive through the device manager's
 * IQ listener or as BLE value updates. attachView registers both listeners, and detachView removes
 * them before detaching the view. A BLE value is Base64-decoded, parsed by BleManager3 into a
 * CwmprpcIQ and stamped with its sender, then routed through the same onSuccess path as network
 * responses. View calls are posted to the main thread. Parse failures reach the view through
 * onError: a LinkusException is passed on as is, and any other exception becomes code -1003.
 */
package net.alnetro.lexy.mvp.presenter;

import android.util.Log;

import net.alnetro.ble.manager.BleManager;
import net.alnetro.ble.manager.BleManager3;
import net.alnetro.ble.util.Base64Util;
import net.alnetro.lexy.mvp.view.ViewContracts;
import net.alnetro.lexy.mvp.base.BasePresenter;
import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.listener.BleValueUpdatedListener;
import net.alnetro.linkus.sdk.listener.SuccessListener;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

/**
 * Ble指令Presenter
 */
public class BleCwmprpcPresenter extends BasePresenter<ViewContracts.CwmprpcView> implements SuccessListener {
    private LinkusLogger logger = LinkusLogger.getLogger(BleCwmprpcPresenter.class.getSimpleName());

    @Override
    public void attachView(ViewContracts.CwmprpcView view) {
        super.attachView(view);
        // The presenter itself is the IQ listener, so network responses enter through onSuccess
        // just as BLE ones do.
        ManagerFactory.getDeviceManager().addCwmprpcIQListener(this);
        BleManager.getInstance().addValueUpdatedListener(bleValueListener);
    }

    @Override
    public void detachView() {
        ManagerFactory.getDeviceManager().removeCwmprpcIQListener(this);
        BleManager.getInstance().removeValueUpdatedListener(bleValueListener);
        super.detachView();
    }

    /**
     * Kept in a field so that detachView can remove the same instance it registered.
     */
    private BleValueUpdatedListener bleValueListener = new BleValueUpdatedListener() {
        @Override
        public void onBleValueUpdated(String from, String pid, String sid, String value) {

            Log.d("onBleVersionUpdated:", "onBleVersionUpdated:pid:" + from + " sid:" + pid + " cid:" + sid + " value:" + value);

            try {
                byte[] bytes = Base64Util.decodeBase64(value);
                CwmprpcIQ cwmprpcIQ = BleManager3.getInstance().parseIq(bytes);
                // A null parse result is dropped without notifying the view.
                if (cwmprpcIQ != null) {
                    // The sender comes from the BLE callback, not from the payload, so it is set
                    // before dispatch.
                    cwmprpcIQ.setFrom(from);
                    onSuccess(cwmprpcIQ);
                }
            } catch (LinkusException e) {
                e.printStackTrace();
                postError(e);
            } catch (Exception e) {
                e.printStackTrace();
                // Anything other than a LinkusException, such as bad Base64 or an unexpected
                // parser exception, is reported as code -1003.
                postError(new LinkusException(-1003));
            }
        }
    };

    @Override
    public void onSuccess(final Object result) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                logger.d("onSuccess");
                // Results of any other type are ignored, so only parsed IQs reach the view.
                if (result instanceof CwmprpcIQ) {
                    dispatchIq((CwmprpcIQ) result);
                }
            }
        });
    }


    private void postError(final LinkusException error) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.onError(error);
            }
        });
    }

    /**
     * 发送指令返回的结果
     */
    private void dispatchIq(CwmprpcIQ iq) {
        logger.d("listenerOnSuccess2");
        view.onCwmprpcResult(iq);
    }
}
