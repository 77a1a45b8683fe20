/*
 * Flat serializable record that merges a device's QR onboarding data with its reported device
 * details so both can be stored as one object. The two set/get pairs copy fields in and out one by
 * one; barcode, qrcode, apssid, appass and weixin_qr_code are untouched by either pair and must be
 * set directly.
 */
package net.alnetro.ble.bean;

import java.io.Serializable;

import net.alnetro.linkus.sdk.bean.DeviceInfo;
import net.alnetro.linkus.sdk.onboarding.DeviceQrInfo;

public class DeviceInfoDB implements Serializable {

	// QrInfo
	public String LID, deviceid, password, extension;
	public int devicetype;

	// DeviceInfo
	public String manufacturer, modelname, serialnumber, firmwareversion,
			mac_address, connect_wifi_ssid;
	public String barcode, qrcode;
	public String apssid, appass;
	public int upgradeStatus, upgradeProgress;
	public String weixin_qr_code;

	public DeviceInfoDB() {
		super();
	}

	public DeviceInfoDB(String LID) {
		super();
		this.LID = LID;
	}

	/**
	 * Callers must pass a non-null qrInfo, because unlike setDeviceInfo there is no null check
	 * here.
	 */
	public void setDeviceQrInfo(DeviceQrInfo qrInfo) {
		LID = qrInfo.LID;
		devicetype = qrInfo.devicetype;
		deviceid = qrInfo.deviceid;
		password = qrInfo.password;
		extension = qrInfo.extension;
	}

	public DeviceQrInfo getDeviceQrInfo() {
		// deviceid marks whether QR data was stored, so a record built only from an LID returns
		// null.
		if (deviceid == null) {
			return null;
		} else {
			DeviceQrInfo qrInfo = new DeviceQrInfo();
			qrInfo.LID = LID;
			qrInfo.devicetype = devicetype;
			qrInfo.deviceid = deviceid;
			qrInfo.password = password;
			qrInfo.extension = extension;
			return qrInfo;
		}
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		// A null argument leaves every existing field unchanged.
		if (deviceInfo != null) {
			manufacturer = deviceInfo.manufacturer;
			modelname = deviceInfo.modelname;
			serialnumber = deviceInfo.serialnumber;
			firmwareversion = deviceInfo.firmwareversion;
			mac_address = deviceInfo.mac_address;
			connect_wifi_ssid = deviceInfo.connect_wifi_ssid;
			upgradeStatus = deviceInfo.upgradeStatus;
			upgradeProgress = deviceInfo.upgradeProgress;
		}
	}

	public DeviceInfo getDeviceInfo() {
		// Details count as absent unless both manufacturer and modelname are set, even if other
		// fields hold values.
		if (manufacturer == null || modelname == null) {
			return null;
		}

		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.connect_wifi_ssid = connect_wifi_ssid;
		deviceInfo.firmwareversion = firmwareversion;
		deviceInfo.mac_address = mac_address;
		deviceInfo.manufacturer = manufacturer;
		deviceInfo.modelname = modelname;
		deviceInfo.serialnumber = serialnumber;
		deviceInfo.upgradeProgress = upgradeProgress;
		deviceInfo.upgradeStatus = upgradeStatus;
		return deviceInfo;
	}

}
