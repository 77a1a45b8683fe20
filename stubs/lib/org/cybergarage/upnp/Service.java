// Stand-in for the modified CyberLink UPnP stack: a device service with its actions and event subscribers.
package org.cybergarage.upnp;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.cybergarage.upnp.control.ActionListener;

public class Service {

	private final String serviceId;
	private final String serviceType;
	private final Set<String> actionNames = new LinkedHashSet<String>();
	private ActionListener actionListener;
	private Device device;
	// sid -> subscribed control point
	private final Map<String, ControlPoint> subscribers = new LinkedHashMap<String, ControlPoint>();
	private String sid = "";

	public Service(String serviceId, String serviceType) {
		this.serviceId = serviceId;
		this.serviceType = serviceType;
	}

	public String getServiceID() {
		return serviceId;
	}

	public String getServiceType() {
		return serviceType;
	}

	public Device getDevice() {
		return device;
	}

	void setDevice(Device device) {
		this.device = device;
	}

	public synchronized void addAction(String actionName) {
		actionNames.add(actionName);
	}

	/** A new action object to fill and post, null if the service has no such action. */
	public synchronized Action getAction(String actionName) {
		return actionNames.contains(actionName) ? new Action(this, actionName) : null;
	}

	public void setActionListener(ActionListener listener) {
		this.actionListener = listener;
	}

	ActionListener getActionListener() {
		return actionListener;
	}

	/** The SID of the last subscription. */
	public synchronized String getSID() {
		return sid;
	}

	public synchronized boolean isSubscribed() {
		return !subscribers.isEmpty();
	}

	/**
	 * No timeout here: unlike a GENA subscription, this one lasts until unsubscribe.
	 */
	synchronized String subscribe(ControlPoint controlPoint) {
		sid = "uuid:" + UUID.randomUUID();
		subscribers.put(sid, controlPoint);
		return sid;
	}

	synchronized void unsubscribe(ControlPoint controlPoint) {
		for (String key : subscribers.keySet().toArray(new String[0])) {
			if (subscribers.get(key) == controlPoint) {
				subscribers.remove(key);
			}
		}
	}

	/**
	 * Device side: sends a GENA property set with one variable to every subscriber.
	 */
	public void notify(String variableName, String value) {
		// Delivered by a direct call on each subscribed control point; a UPnP device sends this as
		// a GENA NOTIFY over HTTP to each subscriber's callback URL.
		String fullData = "<?xml version=\"1.0\" encoding=\"utf-8\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">"
				+ "<e:property><" + variableName + ">" + Action.escape(value) + "</" + variableName + "></e:property></e:propertyset>";
		Map<String, ControlPoint> targets;
		synchronized (this) {
			targets = new LinkedHashMap<String, ControlPoint>(subscribers);
		}
		for (Map.Entry<String, ControlPoint> target : targets.entrySet()) {
			target.getValue().eventNotifyReceived(target.getKey(), fullData);
		}
	}
}
