/*
 * Callbacks with the affected roster entries when the roster is first loaded, updated, or has
 * entries removed.
 */
package net.alnetro.lexy.mvp.view.listener;

import java.util.List;

import net.alnetro.lexy.bean.RosterItemDB;

public interface RosterListener {
    void onRosterLoaded(List<RosterItemDB> items);
    void onRosterUpdated(List<RosterItemDB> items);
    void onRosterRemoved(List<RosterItemDB> items);
}
