/*
 * Onboarding screen callbacks called by OnboardingPresenter: device added, wrong Wi-Fi with the
 * expected router SSID, initPresenter, waiting for reconnection, and failure.
 */
package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.linkus.sdk.onboarding.DeviceQrInfo;

/**
 * MVP View contract for onboarding related data.
 */
public interface OnboardingView extends BaseView {
    void showDeviceAdded(DeviceQrInfo info);
    void showWrongNetwork(String ssid);
    void initPresenter();
    void showWaitingReconnect();
    void showOnboardingFailed();
}
