/*
 * Screen told when scanning starts, when it stops, and when it has a result.
 */
package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.mvp.base.BaseView;

public interface ScanView extends BaseView {
    void showScanStart();
    void showScanStop();
    void showScanResult();
}
