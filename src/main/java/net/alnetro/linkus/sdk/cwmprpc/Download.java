/*
 * Collects firmware download fields in the order added and writes them as one Download element,
 * each key used as given as a child element name and each value escaped as its text.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 固件下载请求, 键见 DeviceManager.CwmprpcIQPath (URL, FileType, Username, Password, MD5, Size, SURL, SMD5, SSize)
 */
public class Download {

	public LinkedHashMap<String, String> infos = new LinkedHashMap<String, String>();

	public void addInfo(String key, String value) {
		infos.put(key, value);
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<Download>");
		for (Map.Entry<String, String> e : infos.entrySet()) {
			buf.append("<").append(e.getKey()).append(">");
			// A null value still yields an empty element, so the key is sent either way.
			if (e.getValue() != null) {
				buf.append(StringUtils.escapeForXML(e.getValue()));
			}
			buf.append("</").append(e.getKey()).append(">");
		}
		buf.append("</Download>");
		return buf.toString();
	}
}
