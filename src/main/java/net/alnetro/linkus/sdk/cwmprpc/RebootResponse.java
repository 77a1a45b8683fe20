/*
 * Reboot reply with no body of its own, written under the RebootResponse name by the inherited
 * serialization.
 */
package net.alnetro.linkus.sdk.cwmprpc;

public class RebootResponse extends BaseResponse {

	public String toXML() {
		return toXML("RebootResponse");
	}
}
