/*
 * Shared part of RPC responses: status, optional status text and a list of faults, written out by
 * toXML under any element name.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * RPC应答的公共部分: Status, StatusString 与 Fault 列表
 */
public class BaseResponse {

	public int status;
	public String statusString;
	/**
	 * getFaults returns this same list, so the parser and callers add to it directly.
	 */
	private final List<Fault> faults = new ArrayList<Fault>();

	public static class Fault {
		public String parameterName;
		public int faultCode;
		public String faultString;
	}

	public void addFault(Fault fault) {
		faults.add(fault);
	}

	public List<Fault> getFaults() {
		return faults;
	}

	/** 子类在 Status 之前写出的内容 */
	protected String contentXML() {
		return "";
	}

	/**
	 * Order is subclass content, Status, StatusString if set, then each Fault; status 0 with no
	 * faults under "FactoryResetResponse" gives
	 * <FactoryResetResponse><Status>0</Status></FactoryResetResponse>.
	 */
	public String toXML(String elementName) {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(elementName).append(">").append(contentXML());
		buf.append("<Status>").append(status).append("</Status>");
		if (statusString != null) {
			// Text fields are escaped; numbers are written as they are.
			buf.append("<StatusString>").append(StringUtils.escapeForXML(statusString)).append("</StatusString>");
		}
		for (Fault fault : faults) {
			buf.append("<Fault>");
			if (fault.parameterName != null) {
				buf.append("<ParameterName>").append(StringUtils.escapeForXML(fault.parameterName)).append("</ParameterName>");
			}
			buf.append("<FaultCode>").append(fault.faultCode).append("</FaultCode>");
			if (fault.faultString != null) {
				buf.append("<FaultString>").append(StringUtils.escapeForXML(fault.faultString)).append("</FaultString>");
			}
			buf.append("</Fault>");
		}
		buf.append("</").append(elementName).append(">");
		return buf.toString();
	}
}
