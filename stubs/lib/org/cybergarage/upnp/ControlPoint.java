// Stand-in for the modified CyberLink UPnP stack: a control point that finds the devices started in this process (an in-process registry instead of SSDP), subscribes to their services and receives their events.
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class ControlPoint {

	// the "LAN": devices alive and control points running in this process
	private static final List<Device> announced = new ArrayList<Device>();
	private static final List<ControlPoint> running = new ArrayList<ControlPoint>();

	private final DeviceList deviceList = new DeviceList();
	private final List<DeviceChangeListener> deviceChangeListeners = new CopyOnWriteArrayList<DeviceChangeListener>();
	private final List<SearchResponseListener> searchResponseListeners = new CopyOnWriteArrayList<SearchResponseListener>();
	private final List<EventListener> eventListeners = new CopyOnWriteArrayList<EventListener>();
	private final List<Service> subscribed = new ArrayList<Service>();

	public boolean start() {
		synchronized (ControlPoint.class) {
			if (!running.contains(this)) {
				running.add(this);
			}
		}
		search();
		return true;
	}

	public boolean stop() {
		unsubscribe();
		synchronized (ControlPoint.class) {
			running.remove(this);
		}
		return true;
	}

	/** Every alive device answers: unknown ones are added, then the search response listeners are told. */
	public void search() {
		// Responses and device additions arrive synchronously on the calling thread before
		// search() returns; CyberLink's own search only sends an M-SEARCH, and answers come later
		// on its SSDP threads.
		List<Device> devices;
		synchronized (ControlPoint.class) {
			devices = new ArrayList<Device>(announced);
		}
		for (Device device : devices) {
			addDevice(device);
			SSDPPacket packet = new SSDPPacket(device.getUDN() + "::upnp:rootdevice");
			for (SearchResponseListener listener : searchResponseListeners) {
				listener.deviceSearchResponseReceived(packet);
			}
		}
	}

	public DeviceList getDeviceList() {
		return deviceList;
	}

	public Device getDevice(String udn) {
		// Only root devices match, and only by exact UDN; CyberLink's getDevice also accepts a
		// friendly name or device type and searches embedded devices.
		synchronized (deviceList) {
			for (Device device : deviceList) {
				if (device.getUDN().equals(udn)) {
					return device;
				}
			}
		}
		return null;
	}

	/** Kept for the vendor API: devices leave here by their byebye, not by expiry. */
	public void setExpiredDeviceMonitoringInterval(long interval) {
	}

	public void addDeviceChangeListener(DeviceChangeListener listener) {
		deviceChangeListeners.add(listener);
	}

	public void addSearchResponseListener(SearchResponseListener listener) {
		searchResponseListeners.add(listener);
	}

	public void addEventListener(EventListener listener) {
		eventListeners.add(listener);
	}

	public void removeEventListener(EventListener listener) {
		eventListeners.remove(listener);
	}

	/** Kept for the vendor API: the in-process devices hand their events to the control point itself, not to a callback path. */
	public void setEventSubURI(String uri) {
	}

	public boolean subscribe(Service service) {
		Device device = service.getDevice();
		if (device == null || !device.isRunning()) {
			return false;
		}
		service.subscribe(this);
		synchronized (subscribed) {
			if (!subscribed.contains(service)) {
				subscribed.add(service);
			}
		}
		return true;
	}

	/** Ends every subscription of this control point. */
	public void unsubscribe() {
		synchronized (subscribed) {
			for (Service service : subscribed) {
				service.unsubscribe(this);
			}
			subscribed.clear();
		}
	}

	void eventNotifyReceived(String sid, String fullData) {
		for (EventListener listener : eventListeners) {
			listener.eventNotifyReceived(sid, fullData);
		}
	}

	private void addDevice(Device device) {
		boolean known;
		synchronized (deviceList) {
			known = deviceList.contains(device);
			if (!known) {
				deviceList.add(device);
			}
		}
		for (DeviceChangeListener listener : deviceChangeListeners) {
			if (known) {
				listener.deviceUpdated(device);
			} else {
				listener.deviceAdded(device);
			}
		}
	}

	private void removeDevice(Device device) {
		boolean known;
		synchronized (deviceList) {
			known = deviceList.remove(device);
		}
		if (known) {
			for (DeviceChangeListener listener : deviceChangeListeners) {
				listener.deviceRemoved(device);
			}
		}
	}

	static void announce(Device device) {
		List<ControlPoint> targets;
		synchronized (ControlPoint.class) {
			if (!announced.contains(device)) {
				announced.add(device);
			}
			targets = new ArrayList<ControlPoint>(running);
		}
		for (ControlPoint controlPoint : targets) {
			controlPoint.addDevice(device);
		}
	}

	static void byebye(Device device) {
		List<ControlPoint> targets;
		synchronized (ControlPoint.class) {
			announced.remove(device);
			targets = new ArrayList<ControlPoint>(running);
		}
		for (ControlPoint controlPoint : targets) {
			controlPoint.removeDevice(device);
		}
	}

	static synchronized boolean isAnnounced(Device device) {
		return announced.contains(device);
	}
}
