package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.mvp.base.BaseView;

/**
 * MVP View contract for device settings related data.
 */
public interface DeviceSettingsView extends BaseView {
    /**
     * One callback for each kind of setting display, plus loading and saved states.
     */
    void showSettingText(String text);
    void showSettingToggle(boolean enabled);
    void showSettingDetail(String detail);
    /**
     * Setting errors come as text, separate from BaseView.showError.
     */
    void showSettingError(String error);
    void showSettingsLoading();
    void showSettingsSaved();
}
