// Stand-in for the vendor's aSmack (old Smack 3 API): roster change callbacks (bare JIDs).
package org.jivesoftware.smack;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;

public interface RosterListener {

	void entriesAdded(Collection<String> addresses);

	void entriesUpdated(Collection<String> addresses);

	void entriesDeleted(Collection<String> addresses);

	void presenceChanged(Presence presence);
}
