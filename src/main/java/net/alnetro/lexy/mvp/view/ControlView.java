/*
 * Device control screen adding power, locating, charging and docking states, plus a switch to
 * enable or disable controls.
 */
package net.alnetro.lexy.mvp.view;

/**
 * ControlView extends RosterEditView with control methods.
 */
public interface ControlView extends ViewContracts.RosterEditView {
    void showPowerOn();
    void showPowerOff();
    void showLocating();
    void showCharging();
    void showDocking();
    void setControlsEnabled(boolean enabled);
}
