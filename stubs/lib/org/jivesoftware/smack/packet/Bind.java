// Stand-in for the vendor's aSmack (old Smack 3 API): resource binding (RFC 6120).
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Bind extends IQ {

	public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-bind";

	private String resource = null;
	private String jid = null;

	public Bind() {
		setType(Type.SET);
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	/**
	 * Unlike Smack 3's Bind, this stub has no getResource, so the resource can be set but not read
	 * back.
	 */
	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<bind xmlns=\"" + NAMESPACE + "\">");
		if (resource != null) {
			buf.append("<resource>").append(StringUtils.escapeForXML(resource)).append("</resource>");
		}
		if (jid != null) {
			buf.append("<jid>").append(StringUtils.escapeForXML(jid)).append("</jid>");
		}
		buf.append("</bind>");
		return buf.toString();
	}
}
