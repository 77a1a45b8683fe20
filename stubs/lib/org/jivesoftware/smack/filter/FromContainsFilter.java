// Stand-in for the vendor's aSmack (old Smack 3 API): accepts stanzas whose sender contains a text (case-insensitive).
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class FromContainsFilter implements PacketFilter {

	private final String from;

	public FromContainsFilter(String from) {
		if (from == null) {
			throw new IllegalArgumentException("Parameter cannot be null.");
		}
		this.from = from.toLowerCase();
	}

	public boolean accept(Packet packet) {
		return packet.getFrom() != null && packet.getFrom().toLowerCase().contains(from);
	}
}
