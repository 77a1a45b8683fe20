// Stands in for the LAN side of a Wi-Fi device: announced on the in-process UPnP stand-in while online, answering cwmprpcMethod actions that carry its credentials' digest and sending its Informs as events.
package net.alnetro.cloud;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.control.ActionListener;

public class LanDevice implements WifiDevice.Link, ActionListener {

	static final String SERVICE_ID = "urn:upnp-org:serviceId:cwmprpc1";
	static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:cwmprpc:1";

	private final WifiDevice device;
	private final Device upnp;
	private final Service service;

	public LanDevice(WifiDevice device) {
		this.device = device;
		String description = "{\"jid\":\"" + device.jid + "\",\"devicetype\":" + device.type + "}";
		String udn = "uuid:" + WifiDevice.mac12(device.mac);
		upnp = new Device(udn, Base64.getEncoder().encodeToString(description.getBytes(StandardCharsets.UTF_8)),
				"http://127.0.0.1/" + udn + "/description.xml");
		service = new Service(SERVICE_ID, SERVICE_TYPE);
		service.addAction("cwmprpcMethod");
		service.setActionListener(this);
		upnp.addService(service);
		device.addLink(this);
		if (device.isOnline()) {
			upnp.start();
		}
	}

	/** &lt;CwmprpcAuthentication&gt;&lt;DeviceInfo&gt;md5(deviceid+password)&lt;/DeviceInfo&gt;RPC&lt;/CwmprpcAuthentication&gt; */
	public boolean actionControlReceived(Action action) {
		String content = action.getArgumentValue("cwmprpcContent");
		String open = "<DeviceInfo>", close = "</DeviceInfo>", end = "</CwmprpcAuthentication>";
		if (content == null || content.indexOf(close) < 0 || content.indexOf(end) < 0) {
			return false;
		}
		String digest = content.substring(content.indexOf(open) + open.length(), content.indexOf(close));
		if (!digest.equals(CloudStore.md5(device.deviceid + device.password))) {
			return false;
		}
		action.setArgumentValue("cwmprpcContentResponse",
				device.rpc(content.substring(content.indexOf(close) + close.length(), content.lastIndexOf(end))));
		return true;
	}

	/** ssdp:alive, repeated while the device is on the network, as UPnP devices do. */
	void alive() {
		if (device.isOnline()) {
			upnp.start();
		}
	}

	public void push(WifiDevice device, String queryXml) {
		service.notify("cwmprpcInform", queryXml);
	}

	public void presence(WifiDevice device, boolean online) {
		if (online) {
			upnp.start();
		} else {
			upnp.stop();
		}
	}
}
