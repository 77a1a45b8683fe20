// Stand-in for the modified CyberLink UPnP stack: the SOAP answer to a control action.
package org.cybergarage.upnp.control;

public class ControlResponse {

	private final byte[] content;

	public ControlResponse(byte[] content) {
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}
}
