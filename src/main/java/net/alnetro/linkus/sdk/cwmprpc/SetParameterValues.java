/*
 * Builds a set-parameters request from a name-to-value map created on first use, and owns the list
 * writer that GetParameterValuesResponse and Inform also use.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class SetParameterValues {

	public HashMap<String, Object> parameterList;

	public void putParamter(String key, Object value) {
		if (parameterList == null) {
			parameterList = new HashMap<String, Object>();
		}
		parameterList.put(key, value);
	}

	public String toXML() {
		// If putParamter was never called the map is null, and an empty ParameterList element is
		// written.
		return "<SetParameterValues>" + parameterListXML("ParameterList", parameterList) + "</SetParameterValues>";
	}

	/** &lt;list&gt;&lt;ParameterValueStruct&gt;&lt;Name/&gt;&lt;Value/&gt;&lt;/ParameterValueStruct&gt;...&lt;/list&gt; */
	static String parameterListXML(String list, Map<String, ?> parameters) {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(list).append(">");
		if (parameters != null) {
			// Each entry becomes a struct with an escaped Name and Value. Values go through
			// String.valueOf, so the number 5 is written as 5 and a null value as the text null.
			// Entries follow the map's iteration order, which for a HashMap is not the order of
			// insertion.
			for (Map.Entry<String, ?> e : parameters.entrySet()) {
				buf.append("<ParameterValueStruct><Name>").append(StringUtils.escapeForXML(e.getKey())).append("</Name>");
				buf.append("<Value>").append(StringUtils.escapeForXML(String.valueOf(e.getValue()))).append("</Value></ParameterValueStruct>");
			}
		}
		buf.append("</").append(list).append(">");
		return buf.toString();
	}
}
