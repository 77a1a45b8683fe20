// Stand-in for the modified CyberLink UPnP stack: a LAN device; start()/stop() announce it to the control points of this process (no SSDP multicast).
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

public class Device {

	private final String udn;
	private final String modelDescription;
	private final String location;
	private final List<Service> services = new ArrayList<Service>();

	/**
	 * @param udn "uuid:..."
	 * @param location the description URL the device would serve
	 */
	public Device(String udn, String modelDescription, String location) {
		this.udn = udn;
		this.modelDescription = modelDescription;
		this.location = location;
	}

	public String getUDN() {
		return udn;
	}

	public String getModelDescription() {
		return modelDescription;
	}

	public String getLocation() {
		return location;
	}

	public synchronized void addService(Service service) {
		service.setDevice(this);
		services.add(service);
	}

	public synchronized Service getService(String serviceId) {
		for (Service service : services) {
			if (service.getServiceID().equals(serviceId)) {
				return service;
			}
		}
		return null;
	}

	/** ssdp:alive */
	public boolean start() {
		// Always true, and no HTTP server is started for location; CyberLink's start also serves
		// description and control, and can fail.
		ControlPoint.announce(this);
		return true;
	}

	/** ssdp:byebye */
	public boolean stop() {
		ControlPoint.byebye(this);
		return true;
	}

	boolean isRunning() {
		return ControlPoint.isAnnounced(this);
	}

	@Override
	public String toString() {
		return udn + " " + location;
	}
}
