/*
 * Callback for batches of roster entries being added, updated or removed, plus presence changes of
 * a single entry.
 */
package net.alnetro.linkus.sdk.listener;

import java.util.ArrayList;

import net.alnetro.linkus.sdk.bean.RosterItem;

/**
 * Roster列表变化监听
 */
public interface RosterItemsListener {

	void presenceChange(RosterItem item);

	void rosterItemAdded(ArrayList<RosterItem> items);

	void rosterItemUpdated(ArrayList<RosterItem> items);

	void rosterItemRemoved(ArrayList<RosterItem> items);
}
