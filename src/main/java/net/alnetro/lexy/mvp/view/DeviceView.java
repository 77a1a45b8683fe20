package net.alnetro.lexy.mvp.view;

/**
 * DeviceView empty (tag interface) over DeviceTaskView.
 */
public interface DeviceView extends DeviceTaskView {
}
