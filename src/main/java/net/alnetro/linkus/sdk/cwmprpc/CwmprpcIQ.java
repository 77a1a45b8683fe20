/*
 * XMPP IQ carrying TR-069 style RPCs. Outgoing, getChildElementXML writes every non-null RPC field
 * in a fixed order inside the query element, or a raw string instead. Incoming, CwmprpcIQProvider
 * fills the matching fields, and the read methods turn a missing response or its first fault into
 * a LinkusException.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import java.util.HashMap;

import net.alnetro.linkus.sdk.LinkusException;

import org.jivesoftware.smack.packet.IQ;

/**
 * TR-069 RPC 的 IQ 封装: &lt;query xmlns="jabber:iq:cwmprpc"&gt;RPC&lt;/query&gt;
 */
public class CwmprpcIQ extends IQ {

	public Inform inform;
	public GetParameterValues getParameterValues;
	public GetParameterValuesResponse getParameterValuesResponse;
	public SetParameterValues setParameterValues;
	public SetParameterValuesResponse setParameterValuesResponse;
	public Reboot reboot;
	public RebootResponse rebootResponse;
	public FactoryReset factoryReset;
	/**
	 * Factory reset answers reuse the SetParameterValuesResponse shape, written under the
	 * FactoryResetResponse element.
	 */
	public SetParameterValuesResponse factoryResetResponse;
	public Download download;
	public DownloadResponse downloadResponse;

	// 网页直接给出的RPC内容, 设置后代替以上各部分
	private String cwmprpcQueryStr;

	public void setCwmprpcQueryStr(String cwmprpcQueryStr) {
		// Appended without escaping; once set, every RPC field is ignored.
		this.cwmprpcQueryStr = cwmprpcQueryStr;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:cwmprpc\">");
		if (cwmprpcQueryStr != null) {
			buf.append(cwmprpcQueryStr);
		} else {
			// Several fields may be set at once; each is written in this order, not in the order
			// they were assigned.
			if (inform != null) {
				buf.append(inform.toXML());
			}
			if (getParameterValues != null) {
				buf.append(getParameterValues.toXML());
			}
			if (getParameterValuesResponse != null) {
				buf.append(getParameterValuesResponse.toXML());
			}
			if (setParameterValues != null) {
				buf.append(setParameterValues.toXML());
			}
			if (setParameterValuesResponse != null) {
				buf.append(setParameterValuesResponse.toXML());
			}
			if (reboot != null) {
				buf.append(reboot.toXML());
			}
			if (rebootResponse != null) {
				buf.append(rebootResponse.toXML());
			}
			if (factoryReset != null) {
				buf.append(factoryReset.toXML());
			}
			if (factoryResetResponse != null) {
				buf.append(factoryResetResponse.toXML("FactoryResetResponse"));
			}
			if (download != null) {
				buf.append(download.toXML());
			}
			if (downloadResponse != null) {
				buf.append(downloadResponse.toXML());
			}
		}
		buf.append("</query>");
		return buf.toString();
	}

	/**
	 * 没有应答或应答带Fault时抛出 -1011
	 */
	public void readSetParameterValuesResponse() throws LinkusException {
		if (setParameterValuesResponse == null) {
			throw new LinkusException(-1011, "no SetParameterValuesResponse");
		}
		// Only faults fail the call; the Status value itself is not checked.
		checkFaults(setParameterValuesResponse, -1011);
	}

	/**
	 * 没有应答或应答带Fault时抛出 -1010
	 */
	public GetParameterValuesResponse readGetParameterValuesResponse() throws LinkusException {
		if (getParameterValuesResponse == null) {
			throw new LinkusException(-1010, "no GetParameterValuesResponse");
		}
		checkFaults(getParameterValuesResponse, -1010);
		return getParameterValuesResponse;
	}

	public HashMap<String, String> readGetParameterValuesResponseParameters() throws LinkusException {
		HashMap<String, String> parameters = readGetParameterValuesResponse().parameterList;
		// A response without ParameterList yields an empty map, so callers need no null check.
		return parameters != null ? parameters : new HashMap<String, String>();
	}

	private static void checkFaults(BaseResponse response, int code) throws LinkusException {
		if (!response.getFaults().isEmpty()) {
			// Only the first fault is reported, with its faultString or else the response's
			// StatusString as message, prefixed by the parameter name: name "X.Y" with faultString
			// null and StatusString "err" gives "X.Y err".
			BaseResponse.Fault fault = response.getFaults().get(0);
			String message = fault.faultString != null ? fault.faultString : response.statusString;
			throw new LinkusException(code, fault.parameterName != null ? fault.parameterName + " " + message : message);
		}
	}
}
