// Stand-in for the vendor's aSmack (old Smack 3 API): the Android flavour of ConnectionConfiguration.
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

	public AndroidConnectionConfiguration(String host, int port, String serviceName) {
		super(host, port, serviceName);
	}
}
