/*
 * Holds the parameter names to query and writes them, in the order added, as escaped string
 * elements inside ParameterNames.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

public class GetParameterValues {

	public ArrayList<String> parameterNames = new ArrayList<String>();

	/**
	 * Duplicates are kept, so a name added twice is requested twice.
	 */
	public void addParamter(String name) {
		parameterNames.add(name);
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<GetParameterValues><ParameterNames>");
		for (String name : parameterNames) {
			buf.append("<string>").append(StringUtils.escapeForXML(name)).append("</string>");
		}
		buf.append("</ParameterNames></GetParameterValues>");
		return buf.toString();
	}
}
