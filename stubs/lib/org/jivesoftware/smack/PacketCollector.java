// Stand-in for the vendor's aSmack (old Smack 3 API): queues received stanzas that pass a filter.
package org.jivesoftware.smack;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class PacketCollector {

	private final XMPPConnection connection;
	private final PacketFilter packetFilter;
	private final ArrayBlockingQueue<Packet> resultQueue = new ArrayBlockingQueue<Packet>(5000);
	private volatile boolean cancelled = false;

	PacketCollector(XMPPConnection connection, PacketFilter packetFilter) {
		this.connection = connection;
		this.packetFilter = packetFilter;
	}

	public void cancel() {
		if (!cancelled) {
			cancelled = true;
			connection.removePacketCollector(this);
		}
	}

	/** The next stanza, waiting at most timeout milliseconds; null on timeout. */
	public Packet nextResult(long timeout) {
		try {
			return resultQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/** Called by the connection's reader; the oldest stanza is dropped when the queue is full. */
	void processPacket(Packet packet) {
		if (packetFilter == null || packetFilter.accept(packet)) {
			while (!resultQueue.offer(packet)) {
				resultQueue.poll();
			}
		}
	}
}
