// Stand-in for the vendor's aSmack (old Smack 3 API): SASL stream elements (PLAIN is done by XMPPConnection).
package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.packet.Packet;

public abstract class SASLMechanism {

	public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-sasl";

	/** &lt;failure/&gt; from the server; the condition is the name of its child, e.g. not-authorized or kickout. */
	public static class Failure extends Packet {

		private final String condition;

		public Failure(String condition) {
			this.condition = condition;
		}

		public String getCondition() {
			return condition;
		}

		@Override
		public String toXML() {
			return "<failure xmlns=\"" + NAMESPACE + "\">" + (condition != null ? "<" + condition + "/>" : "") + "</failure>";
		}
	}
}
