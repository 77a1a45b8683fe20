// Stand-in for the modified CyberLink UPnP stack: answers to a search.
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public interface SearchResponseListener {

	void deviceSearchResponseReceived(SSDPPacket packet);
}
