package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.mvp.base.BaseView;

/**
 * MVP View contract for Refresh related data.
 */
public interface RefreshView extends BaseView{
    /**
     * Start and end callbacks for a refresh.
     */
    void showRefreshing();
    void showRefreshDone();
}
