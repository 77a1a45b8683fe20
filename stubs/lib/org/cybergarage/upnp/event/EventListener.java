// Stand-in for the modified CyberLink UPnP stack: event notification with the whole property set text (the vendor's signature).
package org.cybergarage.upnp.event;

public interface EventListener {

	void eventNotifyReceived(String sid, String fullData);
}
