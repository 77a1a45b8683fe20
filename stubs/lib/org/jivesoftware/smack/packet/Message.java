// Stand-in for the vendor's aSmack (old Smack 3 API): message stanza (body only).
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Message extends Packet {

	private String body;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// Unlike Smack, no type, subject or thread is written.
		buf.append("<message").append(getAttributesXML()).append(">");
		if (body != null) {
			buf.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>");
		}
		buf.append(getExtensionsXML());
		buf.append("</message>");
		return buf.toString();
	}
}
