package net.alnetro.lexy.mvp.view;

import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.mvp.base.BaseView;

/**
 * MVP View contract for user info related data.
 */
public interface UserView extends BaseView {
    /**
     * Contract for a screen that shows user info.
     */
    void showUser(User user);
}
