// Stand-in for the vendor's aSmack (old Smack 3 API): info/query stanza.
package org.jivesoftware.smack.packet;

public abstract class IQ extends Packet {

	private Type type = Type.GET;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = (type == null) ? Type.GET : type;
	}

	/** The child element, or null for none. */
	public abstract String getChildElementXML();

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<iq").append(getAttributesXML()).append(" type=\"").append(type).append("\">");
		String child = getChildElementXML();
		if (child != null) {
			buf.append(child);
		}
		buf.append(getExtensionsXML());
		buf.append("</iq>");
		return buf.toString();
	}

	/** An empty result answering the given get or set. */
	public static IQ createResultIQ(final IQ request) {
		// This stub answers a request of any type, unlike Smack, which throws
		// IllegalArgumentException unless the request is a get or a set.
		IQ result = new IQ() {
			public String getChildElementXML() {
				return null;
			}
		};
		result.setType(Type.RESULT);
		result.setPacketID(request.getPacketID());
		result.setFrom(request.getTo());
		result.setTo(request.getFrom());
		return result;
	}

	public static class Type {

		public static final Type GET = new Type("get");
		public static final Type SET = new Type("set");
		public static final Type RESULT = new Type("result");
		public static final Type ERROR = new Type("error");

		private final String value;

		private Type(String value) {
			this.value = value;
		}

		/** null for an unknown value. */
		public static Type fromString(String type) {
			if (type == null) {
				return null;
			}
			type = type.toLowerCase();
			if (GET.value.equals(type)) {
				return GET;
			} else if (SET.value.equals(type)) {
				return SET;
			} else if (RESULT.value.equals(type)) {
				return RESULT;
			} else if (ERROR.value.equals(type)) {
				return ERROR;
			}
			return null;
		}

		@Override
		public String toString() {
			return value;
		}
	}
}
