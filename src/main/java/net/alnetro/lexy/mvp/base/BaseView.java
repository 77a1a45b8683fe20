/*
 * Common screen callbacks used by presenters: toasts by text or resource id, error messages or SDK
 * exceptions, loading indicators and empty states.
 */
package net.alnetro.lexy.mvp.base;

import net.alnetro.linkus.sdk.LinkusException;

/**
 * Generic View contract. Defines common toast/error/loading methods.
 */
public interface BaseView<T> {
    void showToastRes(int resId);
    void showToast(String message);
    void showError(String message);
    void onError(LinkusException e);
    void showLoading();
    void hideLoading();
    void showEmpty();
    void showEmptyTip();
}
