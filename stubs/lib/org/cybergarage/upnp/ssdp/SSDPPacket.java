// Stand-in for the modified CyberLink UPnP stack: a search response, reduced to its USN.
package org.cybergarage.upnp.ssdp;

public class SSDPPacket {

	private final String usn;

	public SSDPPacket(String usn) {
		this.usn = usn;
	}

	public String getUSN() {
		return usn;
	}

	public boolean isRootDevice() {
		// Only the USN is checked; CyberLink also accepts an NT or ST of upnp:rootdevice.
		return usn != null && usn.endsWith("upnp:rootdevice");
	}

	@Override
	public String toString() {
		return "USN: " + usn;
	}
}
