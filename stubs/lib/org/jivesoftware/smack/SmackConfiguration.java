// Stand-in for the vendor's aSmack (old Smack 3 API): global reply timeout and ping interval.
package org.jivesoftware.smack;

public final class SmackConfiguration {

	private static int packetReplyTimeout = 5000;
	private static int defaultPingInterval = 1800;

	private SmackConfiguration() {
	}

	/** milliseconds */
	public static int getPacketReplyTimeout() {
		return packetReplyTimeout;
	}

	public static void setPacketReplyTimeout(int timeout) {
		packetReplyTimeout = timeout;
	}

	/** seconds, 0 or less: no pings */
	public static int getDefaultPingInterval() {
		return defaultPingInterval;
	}

	public static void setDefaultPingInterval(int seconds) {
		defaultPingInterval = seconds;
	}
}
