// Stand-in for the vendor's aSmack (old Smack 3 API): failure of an XMPP operation, with the stanza error when there is one.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

public class XMPPException extends Exception {

	private static final long serialVersionUID = 6881651633890968625L;

	private XMPPError error = null;

	public XMPPException(String message) {
		super(message);
	}

	public XMPPException(XMPPError error) {
		super(error.toString());
		this.error = error;
	}

	public XMPPException(String message, XMPPError error) {
		super(message);
		this.error = error;
	}

	public XMPPException(String message, XMPPError error, Throwable cause) {
		super(message, cause);
		this.error = error;
	}

	public XMPPError getXMPPError() {
		return error;
	}
}
