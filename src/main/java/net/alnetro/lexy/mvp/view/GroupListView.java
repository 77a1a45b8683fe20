/*
 * Screen that receives the list of groups to display.
 */
package net.alnetro.lexy.mvp.view;

import java.util.List;

import net.alnetro.lexy.bean.GroupListItemBean;
import net.alnetro.lexy.mvp.base.BaseView;

public interface GroupListView extends BaseView {
    void showGroupList(List<GroupListItemBean> groups);
}
