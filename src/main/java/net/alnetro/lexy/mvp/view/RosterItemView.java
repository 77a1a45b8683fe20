/*
 * Roster screen contract: a list of stored roster items, a loading state and an empty state.
 */
package net.alnetro.lexy.mvp.view;

import java.util.List;

import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.mvp.base.BaseView;

public interface RosterItemView extends BaseView {
    void showRosterItems(List<RosterItemDB> rosters);
    void showLoadingRoster();
    void showEmptyRoster();
}
