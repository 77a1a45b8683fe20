// Stand-in for the vendor's aSmack (old Smack 3 API): where and how to connect (the SASL, TLS and reconnection settings are taken but not acted on).
package org.jivesoftware.smack;

public class ConnectionConfiguration {

	private final String host;
	private final int port;
	private final String serviceName;
	private String lang;
	private boolean debuggerEnabled = XMPPConnection.DEBUG_ENABLED;
	private boolean sendPresence = true;

	public ConnectionConfiguration(String host, int port, String serviceName) {
		this.host = host;
		this.port = port;
		this.serviceName = serviceName;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public boolean isDebuggerEnabled() {
		return debuggerEnabled;
	}

	public void setDebuggerEnabled(boolean debuggerEnabled) {
		this.debuggerEnabled = debuggerEnabled;
	}

	public void setSASLAuthenticationEnabled(boolean saslAuthenticationEnabled) {
	}

	public void setSecurityMode(SecurityMode securityMode) {
	}

	public void setReconnectionAllowed(boolean reconnectionAllowed) {
	}

	public boolean isSendPresence() {
		return sendPresence;
	}

	public void setSendPresence(boolean sendPresence) {
		this.sendPresence = sendPresence;
	}

	/**
	 * Only required exists here; Smack 3 also has enabled and disabled.
	 */
	public enum SecurityMode {
		required
	}
}
