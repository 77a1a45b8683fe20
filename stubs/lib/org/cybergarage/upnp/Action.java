// Stand-in for the modified CyberLink UPnP stack: a control action posted in-process to the device's ActionListener, answered as a SOAP envelope.
package org.cybergarage.upnp;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.control.ControlResponse;

public class Action {

	private final Service service;
	private final String name;
	private final Map<String, String> arguments = new LinkedHashMap<String, String>();
	private ControlResponse controlResponse;

	Action(Service service, String name) {
		this.service = service;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setArgumentValue(String argumentName, String value) {
		arguments.put(argumentName, value);
	}

	public String getArgumentValue(String argumentName) {
		return arguments.get(argumentName);
	}

	/**
	 * Hands a copy of the input arguments to the device; its output arguments come back in the
	 * control response's SOAP body. False when the device is gone or refuses.
	 */
	public boolean postControlAction() {
		// Output arguments set by the listener land on this copy and reach the caller only in the
		// SOAP body, so this action's own arguments stay as set; CyberLink's own postControlAction
		// also writes returned output values back into the action.
		Action request = new Action(service, name);
		request.arguments.putAll(arguments);
		ActionListener listener = service.getActionListener();
		boolean ok = service.getDevice() != null && service.getDevice().isRunning() && listener != null
				&& listener.actionControlReceived(request);
		StringBuilder body = new StringBuilder();
		if (ok) {
			body.append("<u:").append(name).append("Response xmlns:u=\"").append(service.getServiceType()).append("\">");
			for (Map.Entry<String, String> argument : request.arguments.entrySet()) {
				if (!arguments.containsKey(argument.getKey())) {
					body.append("<").append(argument.getKey()).append(">").append(escape(argument.getValue()));
					body.append("</").append(argument.getKey()).append(">");
				}
			}
			body.append("</u:").append(name).append("Response>");
		} else {
			body.append("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>");
			body.append("<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>501</errorCode>");
			body.append("<errorDescription>Action Failed</errorDescription></UPnPError></detail></s:Fault>");
		}
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
		controlResponse = new ControlResponse(envelope.getBytes(StandardCharsets.UTF_8));
		return ok;
	}

	public ControlResponse getControlResponse() {
		return controlResponse;
	}

	static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
