/*
 * Data holder for one sub-device's type, version and serial number, with a readable toString for
 * logs.
 */
package net.alnetro.linkus.sdk.bean;

/**
 * 子设备信息, 字段名即 Device.DeviceInfo.SlaveDevList 的JSON字段名
 */
public class SlaveDeviceInfo {

	public String Type;
	public String Version;
	public String SN;

	@Override
	public String toString() {
		return "SlaveDeviceInfo{Type=" + Type + ", Version=" + Version + ", SN=" + SN + "}";
	}
}
