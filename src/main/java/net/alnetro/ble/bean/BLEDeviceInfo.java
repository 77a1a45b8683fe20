/*
 * Serializable record of a Bluetooth device, filled through its public fields.
 */
package net.alnetro.ble.bean;

import java.io.Serializable;

public class BLEDeviceInfo implements Serializable{

	public int devicetype; //设备类型
	public String LID, name, presenceType, mac_address, modelname, firmwareversion;
	
	public BLEDeviceInfo(){
		super();
	}
}
