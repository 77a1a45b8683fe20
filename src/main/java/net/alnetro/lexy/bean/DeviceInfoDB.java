/*
 * Flattened, serializable store for one device: identity fields that mirror DeviceQrInfo, hardware
 * fields that mirror DeviceInfo, and extra onboarding codes. The paired set and get methods copy
 * values between this object and those two SDK beans, so one object can be stored and later
 * rebuilt into either bean. Each getter returns null when the fields it keys on are unset, so
 * callers must handle a device whose QR data is known but whose hardware info is not, or the
 * reverse.
 */
package net.alnetro.lexy.bean;

import java.io.Serializable;

import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.onboarding.DeviceQrInfo;

public class DeviceInfoDB implements Serializable
{
	public String LID;
	public int devicetype;
	
	public String deviceid;
	public String password;
	public String extension;

	public String manufacturer;
	public String modelname;
	public String serialnumber;
	public String firmwareversion;
	public String mac_address;
	public String connect_wifi_ssid;
	public int upgradeStatus;
	public int upgradeProgress;

	public DeviceInfoDB()
	{
	}

	public DeviceInfoDB(String LID)
	{
		this.LID = LID;
	}
	
	/**
	 * Copies the five QR identity fields; a null argument throws NullPointerException, unlike
	 * setDeviceInfo, which ignores null.
	 */
	public void setDeviceQrInfo(DeviceQrInfo deviceQrInfo)
	{
		LID = deviceQrInfo.LID;
		devicetype = deviceQrInfo.devicetype;
		deviceid = deviceQrInfo.deviceid;
		password = deviceQrInfo.password;
		extension = deviceQrInfo.extension;
	}
	
	public DeviceQrInfo getDeviceQrInfo()
	{
		DeviceQrInfo deviceQrInfo = null;
		// deviceid acts as the presence marker: without it no DeviceQrInfo is built, even when LID
		// and the other fields are set.
		if(deviceid != null)
		{
			deviceQrInfo = new DeviceQrInfo();
			deviceQrInfo.LID = LID;
			deviceQrInfo.devicetype = devicetype;
			deviceQrInfo.deviceid = deviceid;
			deviceQrInfo.password = password;
			deviceQrInfo.extension = extension;
		}
		return deviceQrInfo;
	}
	
	public void setDeviceInfo(DeviceInfo info)
	{
		// A null argument leaves every hardware field as it was rather than clearing them.
		if(info != null)
		{
			manufacturer = info.manufacturer;
			modelname = info.modelname;
			serialnumber = info.serialnumber;
			firmwareversion = info.firmwareversion;
			mac_address = info.mac_address;
			connect_wifi_ssid = info.connect_wifi_ssid;
			upgradeStatus = info.upgradeStatus;
			upgradeProgress = info.upgradeProgress;
		}
	}

	public DeviceInfo getDeviceInfo()
	{
		DeviceInfo info = null;
		// Both manufacturer and modelname must be set for a DeviceInfo to be rebuilt; the
		// remaining fields may still be null or zero.
		if(manufacturer != null && modelname != null)
		{
			info = new DeviceInfo();
			info.connect_wifi_ssid = connect_wifi_ssid;
			info.firmwareversion = firmwareversion;
			info.mac_address = mac_address;
			info.manufacturer = manufacturer;
			info.modelname = modelname;
			info.serialnumber = serialnumber;
			info.upgradeProgress = upgradeProgress;
			info.upgradeStatus = upgradeStatus;
		}
		return info;
	}

	public String apssid;
	public String appass;
	public String barcode;
	public String qrcode;
	public String weixin_qr_code;
}
