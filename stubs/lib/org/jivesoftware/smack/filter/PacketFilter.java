// Stand-in for the vendor's aSmack (old Smack 3 API): stanza filter.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public interface PacketFilter {

	boolean accept(Packet packet);
}
