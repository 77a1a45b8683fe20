// Stand-in for the modified CyberLink UPnP stack: the devices a control point knows.
package org.cybergarage.upnp;

import java.util.Vector;

public class DeviceList extends Vector<Device> {

	private static final long serialVersionUID = 3773784061607435126L;

	public Device getDevice(int n) {
		return get(n);
	}
}
