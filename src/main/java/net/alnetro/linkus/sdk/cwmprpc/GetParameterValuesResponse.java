/*
 * Holds the name-to-value map a device returns and writes it back in the ParameterValueStruct list
 * format that SetParameterValues provides.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import java.util.HashMap;

public class GetParameterValuesResponse extends BaseResponse {

	public HashMap<String, String> parameterList;

	public String getParameter(String name) {
		// Returns null both when no list was set and when the name is absent.
		return parameterList == null ? null : parameterList.get(name);
	}

	@Override
	protected String contentXML() {
		return SetParameterValues.parameterListXML("ParameterList", parameterList);
	}

	public String toXML() {
		return toXML("GetParameterValuesResponse");
	}
}
