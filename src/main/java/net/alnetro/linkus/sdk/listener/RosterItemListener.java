/*
 * Callback for one roster entry being added, updated, removed or changing presence.
 */
package net.alnetro.linkus.sdk.listener;

import net.alnetro.linkus.sdk.bean.RosterItem;

/**
 * 单个Roster变化监听
 */
public interface RosterItemListener {

	void rosterItemAdded(RosterItem item);

	void rosterItemUpdated(RosterItem item);

	void rosterItemRemoved(RosterItem item);

	void presenceChange(RosterItem item);
}
