// Stand-in for the modified CyberLink UPnP stack: device arrival, departure and update callbacks.
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

public interface DeviceChangeListener {

	void deviceAdded(Device device);

	void deviceRemoved(Device device);

	void deviceUpdated(Device device);
}
