/*
 * Roster list screen adding a full list, a single item, details by JID with an attribute map, and
 * a rename from an old to a new name.
 */
package net.alnetro.lexy.mvp.view;

import java.util.HashMap;
import java.util.List;

import net.alnetro.lexy.bean.RosterItemDB;

public interface RosterView extends ViewContracts.RosterListView {
    void showRosterList(List<RosterItemDB> rosters);
    void showRosterItem(RosterItemDB roster);
    void showRosterDetail(String jid, HashMap<String, String> attrs);
    void updateRosterName(String oldName, String newName);
}
