// Stand-in for the modified CyberLink UPnP stack: unique service name helpers.
package org.cybergarage.upnp.device;

public class USN {

	/** "uuid:x::upnp:rootdevice" gives "uuid:x". */
	public static String getUDN(String usn) {
		if (usn == null) {
			return "";
		}
		int idx = usn.indexOf("::");
		return idx < 0 ? usn.trim() : usn.substring(0, idx).trim();
	}
}
