// Stand-in for the vendor's aSmack (old Smack 3 API): stanza error with its legacy numeric code.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class XMPPError {

	private final int code;
	private final String condition;
	private final String message;

	public XMPPError(int code) {
		this(code, null, null);
	}

	public XMPPError(int code, String condition, String message) {
		this.code = (code == 0 && condition != null) ? codeOf(condition) : code;
		this.condition = (condition == null) ? conditionOf(this.code) : condition;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getCondition() {
		return condition;
	}

	public String getMessage() {
		return message;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// The type here comes only from the code: wait from 500 up, cancel below. Smack takes it
		// from the condition and also uses auth and modify, so forbidden (403) is written as
		// cancel here but as auth there.
		buf.append("<error code=\"").append(code).append("\" type=\"").append(code >= 500 ? "wait" : "cancel").append("\">");
		if (condition != null) {
			buf.append("<").append(condition).append(" xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>");
		}
		if (message != null) {
			buf.append("<text xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\">");
			buf.append(StringUtils.escapeForXML(message)).append("</text>");
		}
		buf.append("</error>");
		return buf.toString();
	}

	@Override
	public String toString() {
		return condition + "(" + code + ")" + (message != null ? " " + message : "");
	}

	// RFC 6120 conditions and the legacy codes of XEP-0086
	private static final String[] CONDITIONS = { "bad-request", "400", "conflict", "409", "feature-not-implemented", "501",
			"forbidden", "403", "item-not-found", "404", "not-allowed", "405", "not-authorized", "401",
			"recipient-unavailable", "404", "remote-server-not-found", "404", "remote-server-timeout", "504",
			"service-unavailable", "503", "internal-server-error", "500", "remote-server-error", "502",
			"request-timeout", "408" };

	private static int codeOf(String condition) {
		for (int i = 0; i < CONDITIONS.length; i += 2) {
			if (CONDITIONS[i].equals(condition)) {
				return Integer.parseInt(CONDITIONS[i + 1]);
			}
		}
		return 500;
	}

	private static String conditionOf(int code) {
		for (int i = 0; i < CONDITIONS.length; i += 2) {
			if (CONDITIONS[i + 1].equals(String.valueOf(code))) {
				return CONDITIONS[i];
			}
		}
		return "undefined-condition";
	}
}
