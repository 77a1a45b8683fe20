// Stand-in for the vendor's aSmack (old Smack 3 API): accepts stanzas of one class (and its subclasses).
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class PacketTypeFilter implements PacketFilter {

	private final Class<?> packetType;

	public PacketTypeFilter(Class<?> packetType) {
		if (!Packet.class.isAssignableFrom(packetType)) {
			throw new IllegalArgumentException("Packet type must be a sub-class of Packet.");
		}
		this.packetType = packetType;
	}

	public boolean accept(Packet packet) {
		return packetType.isInstance(packet);
	}
}
