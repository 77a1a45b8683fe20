/*
 * Builds the fixed, empty FactoryReset request element, which carries no parameters.
 */
package net.alnetro.linkus.sdk.cwmprpc;

public class FactoryReset {

	public String toXML() {
		return "<FactoryReset/>";
	}
}
