/*
 * Control screen that can also show a pending-status state.
 */
package net.alnetro.lexy.mvp.view;

public interface ControlStatusView extends ControlView {
    void showStatusPending();
}
