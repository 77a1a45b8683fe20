// Stand-in for the vendor's aSmack (old Smack 3 API): base of all stanzas.
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.util.StringUtils;

public abstract class Packet {

	private static final String prefix = StringUtils.randomString(5) + "-";
	private static final AtomicLong id = new AtomicLong();

	private String packetID = null;
	private String to = null;
	private String from = null;
	private XMPPError error = null;
	private final List<PacketExtension> extensions = new ArrayList<PacketExtension>();

	public synchronized String getPacketID() {
		if (packetID == null) {
			packetID = prefix + id.incrementAndGet();
		}
		return packetID;
	}

	public void setPacketID(String packetID) {
		this.packetID = packetID;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public XMPPError getError() {
		return error;
	}

	public void setError(XMPPError error) {
		this.error = error;
	}

	/**
	 * Smack 3's Packet can also read and remove extensions (getExtension, getExtensions,
	 * removeExtension) and carries name/value properties; this stub only adds extensions and has
	 * no properties.
	 */
	public synchronized void addExtension(PacketExtension extension) {
		extensions.add(extension);
	}

	public abstract String toXML();

	/** id, to and from attributes, each only when set. */
	protected String getAttributesXML() {
		StringBuilder buf = new StringBuilder();
		attribute(buf, "id", getPacketID());
		attribute(buf, "to", to);
		attribute(buf, "from", from);
		return buf.toString();
	}

	/** Appends name="value", escaped, when the value is set. */
	static void attribute(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append(" ").append(name).append("=\"").append(StringUtils.escapeForXML(value)).append("\"");
		}
	}

	/** Extensions and the error, in that order. */
	protected synchronized String getExtensionsXML() {
		StringBuilder buf = new StringBuilder();
		for (PacketExtension ext : extensions) {
			buf.append(ext.toXML());
		}
		if (error != null) {
			buf.append(error.toXML());
		}
		return buf.toString();
	}
}
