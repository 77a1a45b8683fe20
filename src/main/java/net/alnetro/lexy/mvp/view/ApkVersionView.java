/*
 * Screen contract that receives app version information to display.
 */
package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.bean.ApkVersionInfo;
import net.alnetro.lexy.mvp.base.BaseView;

public interface ApkVersionView extends BaseView {
    void showApkVersion(ApkVersionInfo version);
}
