/*
 * Models a device's unsolicited report: a sequence id, a reason and, depending on the reason, an
 * alarm or a map of changed values. toXML writes only the fields that are set and reuses
 * SetParameterValues.parameterListXML for both maps. equals and hashCode look at seq alone, so
 * repeated reports with the same seq collapse into one entry in sets and maps.
 */
package net.alnetro.linkus.sdk.cwmprpc;

import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 设备主动上报<br>
 * reason 为 Alarm 时带 alarm (text 为 UTF-8 的 Base64, time 单位为秒), ConfigChanged 时带 configChangedList,
 * RealDataChanged 时带 dataList; 相同 seq 的上报只处理一次
 */
public class Inform {

	public String seq;
	public Reason reason;
	public Alarm alarm;
	public HashMap<String, String> configChangedList;
	public HashMap<String, String> dataList;

	public enum Reason {
		Alarm, ConfigChanged, RealDataChanged;

		/** 未知的值返回null */
		public static Reason parse(String value) {
			// Matches the constant name exactly and case-sensitively, so a null value, or a value
			// in another case, gives null.
			for (Reason reason : values()) {
				if (reason.name().equals(value)) {
					return reason;
				}
			}
			return null;
		}
	}

	public static class Alarm {
		public String text;
		public long time;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<Inform>");
		if (seq != null) {
			buf.append("<Seq>").append(StringUtils.escapeForXML(seq)).append("</Seq>");
		}
		if (reason != null) {
			buf.append("<Reason>").append(reason).append("</Reason>");
		}
		if (alarm != null) {
			// A missing alarm text is written as an empty Text element rather than left out.
			buf.append("<Alarm><Text>").append(alarm.text == null ? "" : StringUtils.escapeForXML(alarm.text)).append("</Text>");
			buf.append("<Time>").append(alarm.time).append("</Time></Alarm>");
		}
		if (configChangedList != null) {
			buf.append(SetParameterValues.parameterListXML("ConfigChangedList", configChangedList));
		}
		if (dataList != null) {
			buf.append(SetParameterValues.parameterListXML("DataList", dataList));
		}
		buf.append("</Inform>");
		return buf.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Inform)) {
			return false;
		}
		String other = ((Inform) o).seq;
		// Two reports match when their seq strings match, whatever their other fields hold; two
		// reports that both lack a seq count as equal.
		return seq == null ? other == null : seq.equals(other);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: every report without a seq hashes to 0.
		return seq == null ? 0 : seq.hashCode();
	}
}
