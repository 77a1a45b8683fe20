// Stand-in for the vendor's aSmack (old Smack 3 API): a named group of roster entries.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;

public class RosterGroup {

	private final String name;
	private final Roster roster;

	RosterGroup(String name, Roster roster) {
		this.name = name;
		this.roster = roster;
	}

	public String getName() {
		return name;
	}

	public Collection<RosterEntry> getEntries() {
		Collection<RosterEntry> entries = new ArrayList<RosterEntry>();
		for (RosterEntry entry : roster.getEntries()) {
			if (entry.getGroupNames().contains(name)) {
				entries.add(entry);
			}
		}
		return entries;
	}
}
