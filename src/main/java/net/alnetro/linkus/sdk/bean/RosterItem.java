/*
 * Roster entry for a contact or device, keyed by LID. Public fields hold raw roster and presence
 * data, and the getters turn the numeric devicetype and auth and the presenceType string into
 * ranges, flags and Smack enums.
 */
package net.alnetro.linkus.sdk.bean;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.alnetro.linkus.sdk.manager.PresenceManager;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * 好友/设备信息<br>
 * devicetype: 0 为用户, 2001-3000 为BLE设备, 其余为Wi-Fi设备<br>
 * auth: 1 拥有者, 2 可控制, 3 只读
 */
public class RosterItem {

	public String LID;
	public String name;
	public String avatarUrl;
	public int devicetype;
	public int auth;
	public String itemType;
	public String itemStatus;
	public String presenceType;
	public String presenceStatus;
	/**
	 * A LinkedHashSet keeps groups in the order added and ignores repeats.
	 */
	public Collection<String> groupNames = new LinkedHashSet<String>();

	public enum DeviceCategory {
		HUMAN, BLE, WIFI
	}

	public RosterItem(String lid) {
		LID = lid;
	}

	public void addGroupName(String groupName) {
		groupNames.add(groupName);
	}

	public Presence.Type getType() {
		// A missing or unrecognized presenceType is treated as unavailable instead of throwing.
		if (presenceType == null) {
			return Presence.Type.unavailable;
		}
		try {
			return Presence.Type.valueOf(presenceType);
		} catch (IllegalArgumentException e) {
			return Presence.Type.unavailable;
		}
	}

	public boolean isAvailable() {
		return PresenceManager.isAvailable(this);
	}

	/** 未授权时返回null */
	public RosterPacket.Auth getAuth() {
		return RosterPacket.Auth.fromInt(auth);
	}

	public boolean isAuthOwner() {
		return auth == 1;
	}

	public boolean isAuthEdit() {
		return auth == 2;
	}

	public boolean isAuthRead() {
		return auth == 3;
	}

	public boolean isBLEDevice() {
		return devicetype >= 2001 && devicetype <= 3000;
	}

	/** 通过HTTP接入云端的设备, 设备类型 3001-4000 (BLE 2001-3000 与 XMPP 4001-5000 之间) */
	public boolean isHTTPDevice() {
		return devicetype >= 3001 && devicetype <= 4000;
	}

	public DeviceCategory getDeviceCategory() {
		// Zero or below is a person; only the BLE range is tested next, so HTTP devices in
		// 3001-4000 and every other type come out as WIFI.
		if (devicetype <= 0) {
			return DeviceCategory.HUMAN;
		} else if (isBLEDevice()) {
			return DeviceCategory.BLE;
		}
		return DeviceCategory.WIFI;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RosterItem)) {
			return false;
		}
		String other = ((RosterItem) o).LID;
		// Identity is the LID alone, so two items with the same LID but different names or
		// presence are equal and collapse in sets and maps.
		return LID == null ? other == null : LID.equals(other);
	}

	@Override
	public int hashCode() {
		return LID == null ? 0 : LID.hashCode();
	}
}
