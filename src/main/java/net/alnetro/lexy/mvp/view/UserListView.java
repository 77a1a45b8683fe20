/*
 * Screen showing authorised users as a list and single users as stored roster items.
 */
package net.alnetro.lexy.mvp.view;

import java.util.ArrayList;

import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.mvp.base.BaseView;
import net.alnetro.linkus.sdk.bean.AuthedUser;

public interface UserListView extends BaseView {
    void showAuthedUsers(ArrayList<AuthedUser> users);
    void showUserItem(RosterItemDB user);
}
