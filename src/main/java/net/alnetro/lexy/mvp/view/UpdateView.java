/*
 * One callback, given the version details of an available app update.
 */
package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.bean.ApkVersionInfo;
import net.alnetro.lexy.mvp.base.BaseView;

/**
 * Contract for a screen that offers an app update.
 */
public interface UpdateView extends BaseView {
    void showUpdate(ApkVersionInfo info);
}
