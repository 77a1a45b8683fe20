/*
 * Acknowledgement with no body, written under the SetParameterValuesResponse name by the inherited
 * serialization; the class doc names the other reply it covers.
 */
package net.alnetro.linkus.sdk.cwmprpc;

/**
 * SetParameterValues 的应答, FactoryResetResponse 也解析为此类
 */
public class SetParameterValuesResponse extends BaseResponse {

	public String toXML() {
		return toXML("SetParameterValuesResponse");
	}
}
