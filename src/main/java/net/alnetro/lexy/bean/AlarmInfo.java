/*
 * Serializable record of one alarm or friend-request notification, tagged with a Type and with a
 * DisposeType that records how a request was handled. Equality and hashing use only _id, so two
 * instances with the same _id match in sets and maps whatever their other fields hold.
 * interceptMsgByLid decides from a LID alone whether a message comes from a device type the app
 * does not support.
 */
package net.alnetro.lexy.bean;

import java.io.Serializable;

import org.jivesoftware.smack.packet.RosterPacket;

public class AlarmInfo implements Serializable
{
	public enum Type
	{
		NORMAL, // 普通类型
		AUTH_INVITE, // 好友请求
		AUTH_CANCEL, // 取消好友请求
		ALARM
	}
	public enum DisposeType
	{
		UNDISPOSED,
		ACCEPTED,
		REFUSED,
		CANCELED
	}

	public long _id;
	public long time;
	public String text;
	public boolean read;
	public String device_jid;
	public String dev_nickname; //设备名称
	public String invite_nickname;
	public String invite_uid;

	public RosterPacket.Auth auth;

	public DisposeType disposeType;
	public Type type;
	
	public AlarmInfo(Type type)
	{
		this.type = type;
	}
	
	public AlarmInfo(long time, String deviceUid, String text, boolean read, Type type)
	{
		this.time = time;
		this.device_jid = deviceUid;
		this.text = text;
		this.read = read;
		this.type = type;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit _id into an int by XORing its high and low halves, the same mix
		// Long.hashCode uses.
		result = prime * result + (int) (_id ^ (_id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AlarmInfo other = (AlarmInfo) obj;
		if (_id != other._id)
			return false;
		return true;
	}
	
	/**
	 * Extracts the device type from the LID through RosterItemDB and returns true when that type
	 * is not app-supported; an empty or malformed LID parses to 0, which matches no supported code
	 * or range, so such messages are intercepted.
	 */
	public static boolean interceptMsgByLid(String lid)
	{  
		int type = RosterItemDB.parseDevicetypeFromLid(lid);
		return !RosterItemDB.isAppSupportDevice(type);
	}
}
