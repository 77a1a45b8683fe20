package net.alnetro.lexy.mvp.view;

/**
 * DeviceDetailView extends RosterEditView.
 * Adds device-specific detail display methods on top of roster editing capabilities.
 */
public interface DeviceDetailView extends ViewContracts.RosterEditView {
    /**
     * Device detail sections shown alongside the roster edit callbacks.
     */
    void showDeviceInfo();
    void showNetworkInfo();
    void showFirmwareInfo();
    void showOwnerInfo();
    /**
     * Updates one field by name.
     */
    void updateDeviceField(String field, String value);
    void showLoadingOverlay();
    void showRefreshed();
    void showCompletion();
}
