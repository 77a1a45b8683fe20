package net.alnetro.lexy.mvp.view;

import net.alnetro.linkus.sdk.bean.AuthedUser;

/**
 * SharedUserView extends ControlView.
 * Combines shared user display with control interaction.
 */
public interface SharedUserView extends ControlView {
    /**
     * Shared user display combined with the device controls from ControlView.
     */
    void showSharedUser(AuthedUser shareUser);
    /**
     * Called when there are no shared users to show.
     */
    void showSharedUsersEmpty();
    /**
     * The shared users are loaded; open tells the view to go on to manage them.
     */
    void onSharedUsersLoaded(boolean open);
}
