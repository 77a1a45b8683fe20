// Stand-in for the vendor's aSmack (old Smack 3 API): an extension kept as name/value pairs.
package org.jivesoftware.smack.packet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

public class DefaultPacketExtension implements PacketExtension {

	private final String elementName;
	private final String namespace;
	private final Map<String, String> map = new LinkedHashMap<String, String>();

	public DefaultPacketExtension(String elementName, String namespace) {
		this.elementName = elementName;
		this.namespace = namespace;
	}

	public String getElementName() {
		return elementName;
	}

	public String getNamespace() {
		return namespace;
	}

	/**
	 * Smack 3's DefaultPacketExtension also offers getNames to list the set names; this stub has
	 * no such method, so a name's value can only be read by asking for that name.
	 */
	public synchronized String getValue(String name) {
		return map.get(name);
	}

	public synchronized void setValue(String name, String value) {
		map.put(name, value);
	}

	public synchronized String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(elementName).append(" xmlns=\"").append(namespace).append("\">");
		for (Map.Entry<String, String> e : map.entrySet()) {
			buf.append("<").append(e.getKey()).append(">").append(StringUtils.escapeForXML(e.getValue()));
			buf.append("</").append(e.getKey()).append(">");
		}
		buf.append("</").append(elementName).append(">");
		return buf.toString();
	}
}
