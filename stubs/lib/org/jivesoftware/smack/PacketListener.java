// Stand-in for the vendor's aSmack (old Smack 3 API): callback for received stanzas (run on the connection's listener thread).
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

public interface PacketListener {

	void processPacket(Packet packet);
}
