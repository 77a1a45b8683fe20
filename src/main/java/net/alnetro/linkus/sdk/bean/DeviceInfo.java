/*
 * Plain data holder for one device's identity, connection and firmware-upgrade state, filled field
 * by field.
 */
package net.alnetro.linkus.sdk.bean;

/**
 * 设备信息<br>
 * upgradeStatus: 0 无升级, 9800 开始升级, 9801 正在升级, 9802 升级失败; upgradeProgress: 0-100
 */
public class DeviceInfo {

	public String manufacturer;
	public String modelname;
	public String serialnumber;
	public String firmwareversion;
	public String mac_address;
	public String connect_wifi_ssid;
	public int upgradeStatus;
	public int upgradeProgress;
}
