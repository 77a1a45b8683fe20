/*
 * Builds the fixed, empty Reboot request element, which carries no parameters.
 */
package net.alnetro.linkus.sdk.cwmprpc;

public class Reboot {

	public String toXML() {
		return "<Reboot/>";
	}
}
