// Stand-in for the vendor's aSmack (old Smack 3 API): told when the server does not answer a ping.
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {

	void pingFailed();
}
