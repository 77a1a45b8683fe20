// Stand-in for the vendor's aSmack (old Smack 3 API): accepts stanzas that pass every given filter.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class AndFilter implements PacketFilter {

	private final PacketFilter[] filters;

	/**
	 * Null filters are not rejected here, unlike Smack.
	 */
	public AndFilter(PacketFilter... filters) {
		this.filters = filters;
	}

	public boolean accept(Packet packet) {
		for (PacketFilter filter : filters) {
			if (!filter.accept(packet)) {
				return false;
			}
		}
		return true;
	}
}
