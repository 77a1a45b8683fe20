package net.alnetro.lexy.mvp.view;

/**
 * Action contract for retry/cancel operations.
 */
public interface ActionView {
    /**
     * Stand-alone contract, not based on BaseView; ListActionView combines the two.
     */
    void onRetry();
    void onCancel();
}
