/*
 * Screen showing task outcome, integer progress and SDK errors, each keyed by device id.
 */
package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.linkus.sdk.LinkusException;

public interface DeviceTaskView extends BaseView {
    void showTaskResult(String deviceId);
    void showTaskProgress(String deviceId, int progress);
    void showTaskError(String deviceId, LinkusException e);
}
