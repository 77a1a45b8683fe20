// Stand-in for the vendor's aSmack (old Smack 3 API): one roster item with the vendor's device type, avatar and grant.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.jivesoftware.smack.packet.RosterPacket;

public class RosterEntry {

	private final RosterPacket.Item item;
	private final Roster roster;

	RosterEntry(RosterPacket.Item item, Roster roster) {
		this.item = item;
		this.roster = roster;
	}

	public String getUser() {
		return item.getUser();
	}

	public String getName() {
		return item.getName();
	}

	public RosterPacket.ItemType getType() {
		return item.getItemType();
	}

	public RosterPacket.ItemStatus getStatus() {
		return item.getItemStatus();
	}

	public int getDevicetype() {
		return item.getDevicetype();
	}

	public String getAvatarUrl() {
		return item.getAvatarUrl();
	}

	public RosterPacket.Auth getAuth() {
		return item.getAuth();
	}

	public Collection<RosterGroup> getGroups() {
		Collection<RosterGroup> groups = new ArrayList<RosterGroup>();
		for (String name : item.getGroupNames()) {
			groups.add(new RosterGroup(name, roster));
		}
		return groups;
	}

	Set<String> getGroupNames() {
		return item.getGroupNames();
	}

	/** A roster item with all of the entry's fields, e.g. for a roster set. */
	public static RosterPacket.Item toRosterItem(RosterEntry entry) {
		RosterPacket.Item item = new RosterPacket.Item(entry.getUser(), entry.getName());
		item.setItemType(entry.getType());
		item.setItemStatus(entry.getStatus());
		item.setDevicetype(entry.getDevicetype());
		item.setAvatarUrl(entry.getAvatarUrl());
		item.setAuth(entry.getAuth());
		for (String group : entry.getGroupNames()) {
			item.addGroupName(group);
		}
		return item;
	}
}
