package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.mvp.base.BaseView;

/**
 * Generic list action contract with select/clear/selectAll modes.
 */
public interface ListActionView extends BaseView, ActionView {
    /**
     * Selection mode controls together with retry and cancel from ActionView.
     */
    void showSelectionMode();
    void clearSelection();
    void selectAll();
}
