/*
 * Parses a device's JSON into public fields; a missing or mistyped "jid" or "devicetype" makes the
 * parse return null, while "devid", "devpass" and "mac" are read only when present and stay null
 * otherwise.
 */
package net.alnetro.linkus.sdk.onboarding;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备二维码信息，用于 设备添加过程 中
 */
public class DeviceQrInfo implements Serializable {
	private static final long serialVersionUID = -6734222106912946010L;
	public String LID;
	public String deviceid;
	public String password;
	public String extension;
	public String mac =null;
	public int devicetype;

	public static DeviceQrInfo parseWithJson(String json) {
		try {
			DeviceQrInfo info = new DeviceQrInfo();
			JSONObject object = new JSONObject(json);
			info.LID = object.getString("jid");
			info.devicetype =object.getInt("devicetype");
			// devid、devpass、mac 为可选字段，缺失时忽略
			try{
				// An exception among these three keeps the fields already set and still returns
				// the object.
				info.deviceid= object.has("devid") ? object.getString("devid") : null;
				info.password = object.has("devpass") ? object.getString("devpass") : null;
				info.mac= object.has("mac") ? object.getString("mac") : null;
			}catch(JSONException e){
			}
			return info;
		} catch (JSONException e) {
			return null;
		}
	}
}
