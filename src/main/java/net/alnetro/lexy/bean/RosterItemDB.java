/*
 * Local, storable form of a roster entry: it extends the SDK RosterItem with a database id, a
 * display name, a sort key, favorite and skin settings, and work-state strings for a device. The
 * static is...Device methods classify an integer device type by fixed codes and ranges, and the
 * instance versions apply them to this item's devicetype. setDisplayName picks a name and derives
 * compareSpell, which compareTo sorts on, so it must run before items are sorted. The copy methods
 * overwrite chosen groups of fields from another item and append its group names.
 */
package net.alnetro.lexy.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.db.dao.DaoFactory;
import net.alnetro.lexy.store.AppDataManager;
import net.alnetro.linkus.helper.SpellHelper;
import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.manager.ManagerFactory;
import net.alnetro.linkus.sdk.manager.PresenceManager;
import net.alnetro.linkus.sdk.manager.RosterManager;

import org.jivesoftware.smack.util.StringUtils;

public class RosterItemDB extends RosterItem implements Comparable<RosterItemDB>
{
	public long _id;
	public String displayName;
	public String compareSpell;
	public boolean favorite;
	public long skinId;

	/** 预约开始时间, 空时不显示 */
	public String reservationStart = "";

	/** 电源状态, 默认为关 */
	public String power = "关";

	/** 工作模式, 默认为智能模式 */
	public String mode = "智能模式";

	/** 充电状态, 默认为空 */
	public String chargingStatus = "";
	
	/** pm, 默认为000 */
	public String pm = "000";

	public String errorMsg;

	public List<String> resideTimes = new ArrayList<String>();

	/** 风速显示, 默认为-- */
	public String windSpeed = "--";

	public RosterItemDB(RosterItem rosterItem)
	{
		// The SDK item's fields are copied one by one, then setDisplayName runs so that
		// compareSpell is ready for sorting.
		super(rosterItem.LID);
		groupNames.addAll(rosterItem.groupNames);
		devicetype = rosterItem.devicetype;
		name = rosterItem.name;
		avatarUrl = rosterItem.avatarUrl;
		itemType = rosterItem.itemType;
		itemStatus = rosterItem.itemStatus;
		presenceType = rosterItem.presenceType;
		presenceStatus = rosterItem.presenceStatus;
		auth = rosterItem.auth;
		setDisplayName();
	}

	public RosterItemDB(String LID)
	{
		super(LID);
	}

	/**
	 * Each name is followed by ";", e.g. ["a","b"] gives "a;b;", which is the format addGroupNames
	 * reads back.
	 */
	public String groupNamesToString()
	{
		StringBuilder buffer = new StringBuilder();
		for (String string : groupNames)
			buffer.append(string).append(";");
		return buffer.toString();
	}

	public void addGroupNames(String names)
	{
		if (names == null || names.length() == 0)
			return;
		// String.split drops trailing empty pieces, so "a;b;" yields a and b, but an inner empty
		// piece, as in "a;;b", is still added.
		String[] groupArray = names.split(";");
		if (groupArray != null)
		{
			for (int i = 0; i < groupArray.length; i++)
			{
				groupNames.add(groupArray[i]);
			}
		}
	}
	
	public boolean isSupportGroup() {
		return isSupportGroup(devicetype);
	}
	
	public static boolean isSupportGroup(int devicetype) {
		// Only device type 4037 supports groups.
		return devicetype == 4037;
	}

	/**
	 * Sets the display name, applies the default skin for this device type when the extra DAO has
	 * one, and sets auth to 2; returns this for chaining.
	 */
	public RosterItemDB initForLocalDevice()
	{
		setDisplayName();
		SkinInfo skinInfo = DaoFactory.getExtraDao().getDefaultForDeviceType(devicetype);
		if (skinInfo != null)
			skinId = skinInfo.skin_id;
		auth = 2;
		return this;
	}

	public boolean isOnline()
	{
		return PresenceManager.isAvailable(this);
	}

	public boolean isExist()
	{
		// True when the LID is non-empty and is either stored in the roster table or known to the
		// device manager as a local device.
		return LID != null && LID.length() != 0 && (DaoFactory.getRosterDao().exists(LID) || ManagerFactory.getDeviceManager().isLocalDevice(LID));
	}

	public boolean isOnlyLocalDevice()
	{
		// True only for a device that the device manager knows as local and that has no roster
		// row.
		return LID != null && LID.length() != 0 && !DaoFactory.getRosterDao().exists(LID) && ManagerFactory.getDeviceManager().isLocalDevice(LID);
	}
	
	public boolean isAppSupportDevice(){
		return isLexyDevice();
	}
	
	public boolean isXMPPDevice() {
		// Covers device types 4001 to 5000 inclusive.
		return devicetype >= 4001 && devicetype <= 5000;
	}
	
	public static boolean isAppSupportDevice(int deviceType) {
		return isLexyDevice(deviceType);
	}
	
	public boolean isLexyDevice(){
		return isLexyDevice(devicetype);
	}
	
	public static boolean isLexyDevice(int deviceType){
		// Taken together, the supported types are 4011, 4013, 4014, 4016, 4019, 4020, 4021, 4022,
		// 4030 to 4040, and 2001 to 3000.
		return 
				isRobotCleanerDevice(deviceType) || 
				isJingShuiJiDevice(deviceType)   || 
				isAirPurifierDevice(deviceType)  || 
				isBlower(deviceType)  || 
				isAirPurifier2Device(deviceType) || 
				isBLEDevice(deviceType);
	}

	public static boolean isBLEDevice(int deviceType) {
		return deviceType >= 2001 && deviceType <= 3000;
	}
	
	public static boolean isSupportRealData(int deviceType) {
		// Real-time data is limited to types 4022, 4021 and 4030 to 4040.
		return 
				isBlower(deviceType) ||
				isRobotCleaner2Device(deviceType) ||
				isAirPurifier2Device(deviceType);
	}
	
	public boolean isSupportRealData() {
		return isSupportRealData(devicetype);
	}

	/** 是否为有副屏的设备 */
	public static boolean isContainSlave(int deviceType){
		// True for types 4013, 4020, 4021, 4016 and 4019.
		return isRobotCleanerDevice(deviceType) || isJingShuiJiDevice(deviceType);
	}
	public boolean isContainSlave() {
		return isContainSlave(devicetype);
	}
	
	public boolean isJingShuiJiDevice() {
		return isJingShuiJiDevice(devicetype);
	}
	public static boolean isJingShuiJiDevice(int deviceType) {
		return deviceType == 4016 || 
				deviceType == 4019;
	}
	
	public boolean isRobotCleanerDevice() {
		return isRobotCleanerDevice(devicetype);
	}
	public static boolean isRobotCleanerDevice(int deviceType) {
		return deviceType == 4013 || 
				deviceType == 4020 || 
				isRobotCleaner2Device(deviceType);
	}
	public static boolean isRobotCleaner2Device(int deviceType) {
		return deviceType == 4021;
	}
	public boolean isRobotCleaner2Device() {
		return isRobotCleaner2Device(devicetype);
	}
	
	public boolean isAirPurifierDevice() {
		return isAirPurifierDevice(devicetype);
	}
	public static boolean isAirPurifierDevice(int deviceType) {
		return deviceType == 4011 || 
				deviceType == 4014;
	}
	
	public boolean isAirPurifier2Device() {
		return isAirPurifier2Device(devicetype);
	}
	
	public static boolean isAirPurifier2Device(int deviceType) {
		return deviceType >= 4030 && deviceType <= 4040;
	}
	
	public boolean isBlower() {
		return isBlower(devicetype);
	}
	
	public static boolean isBlower(int deviceType) {
		return deviceType == 4022;
	}
	
	public static boolean isSlaveDevice(int deviceType) {
		// Any type of 60000 or above counts as a slave device.
		return deviceType >= 60000;
	}

	public void setDisplayName()
	{
		// A non-empty name always wins; otherwise, outside debug builds, the type name from
		// AppDataManager is used when it exists and is non-empty.
		if (!TextUtils.isEmpty(name))
			displayName = name;
		else
		{
			if (!LinkusApplication.debuggable)
			{
				DeviceType deviceType = AppDataManager.getInstance().getDeviceType(devicetype);
				if (deviceType != null && !TextUtils.isEmpty(deviceType.device_type_name))
					displayName = deviceType.device_type_name;
				else
				{
					// A BLE device shows the whole LID; any other device shows the part before "@"
					// that Smack's StringUtils.parseName returns, e.g. "abc@host/res" gives "abc".
					if(isBLEDevice()) {
						displayName = LID;
					}else{
						displayName = StringUtils.parseName(LID);
					}
				}
			}
			else
			{
				if(isBLEDevice()) {
					displayName = LID;
				}else{
					displayName = StringUtils.parseName(LID);
				}
			}
		}
		// compareSpell is SpellHelper's spelling of the display name; a null or empty result
		// becomes "#", so this path never leaves compareSpell null or empty.
		compareSpell = SpellHelper.getSpell(displayName);
		if(compareSpell == null || compareSpell.length() == 0)
			compareSpell = "#";
	}

	@Override
	public int compareTo(RosterItemDB rosterItemDB)
	{
		// Both items need compareSpell set, by setDisplayName or a copy method; an item built only
		// from the LID constructor has null there and throws NullPointerException.
		return compareSpell.compareTo(rosterItemDB.compareSpell);
	}

	/**
	 * 拷贝状态数据
	 */
	public RosterItemDB copyPresence(RosterItemDB rosterItemDB)
	{
		this.presenceType = rosterItemDB.presenceType;
		this.presenceStatus = rosterItemDB.presenceStatus;
		return this;
	}

	/**
	 * Copies the identity and naming fields but not presence, _id, favorite or skinId; group names
	 * are appended to the existing ones rather than replacing them.
	 */
	public RosterItemDB copyRosterItem(RosterItemDB rosterItemDB)
	{
		groupNames.addAll(rosterItemDB.groupNames);
		this.devicetype = rosterItemDB.devicetype;
		this.name = rosterItemDB.name;
		this.avatarUrl = rosterItemDB.avatarUrl;
		this.itemType = rosterItemDB.itemType;
		this.itemStatus = rosterItemDB.itemStatus;
		this.auth = rosterItemDB.auth;
		this.compareSpell = rosterItemDB.compareSpell;
		this.displayName = rosterItemDB.displayName;
		return this;
	}

	public RosterItemDB copy(RosterItemDB rosterItemDB)
	{
		// Copies every field copyRosterItem does, plus _id, favorite, skinId and presence, but
		// none of the work-state strings, which copyWorkStatus handles.
		this._id = rosterItemDB._id;
		groupNames.addAll(rosterItemDB.groupNames);
		this.devicetype = rosterItemDB.devicetype;
		this.favorite = rosterItemDB.favorite;
		this.name = rosterItemDB.name;
		this.avatarUrl = rosterItemDB.avatarUrl;
		this.itemType = rosterItemDB.itemType;
		this.itemStatus = rosterItemDB.itemStatus;
		this.presenceType = rosterItemDB.presenceType;
		this.presenceStatus = rosterItemDB.presenceStatus;
		this.auth = rosterItemDB.auth;
		this.displayName = rosterItemDB.displayName;
		this.skinId = rosterItemDB.skinId;
		this.compareSpell = rosterItemDB.compareSpell;
		return this;
	}

	/**
	 * 拷贝工作状态
	 */
	public RosterItemDB copyWorkStatus(RosterItemDB rosterItemDB)
	{
		// Only these four are copied; pm, windSpeed, errorMsg and resideTimes stay as they were.
		this.reservationStart = rosterItemDB.reservationStart;
		this.power = rosterItemDB.power;
		this.mode = rosterItemDB.mode;
		this.chargingStatus = rosterItemDB.chargingStatus;
		return this;
	}

	public static int parseDevicetypeFromLid(String LID)
	{
		int devicetype = 0;
		if (!TextUtils.isEmpty(LID))
		{
			// When the UID part of the LID is exactly 15 characters, the device type is read from
			// characters 5 to 8, e.g. a UID "abcde4013xxxxxx" gives 4013; any other length, or a
			// non-numeric slice, returns 0.
			String uid = RosterManager.parseUID(LID);
			if (!TextUtils.isEmpty(uid) && uid.length() == 15)
			{
				String devicetypeStr = uid.substring(5, 9);
				try
				{
					devicetype = Integer.valueOf(devicetypeStr);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}
		return devicetype;
	}

	@Override
	public String toString()
	{
		return "RosterItemDB{" +
				"LID='" + LID + '\'' +
				", name='" + name + '\'' +
				", avatarUrl='" + avatarUrl + '\'' +
				", itemType='" + itemType + '\'' +
				", itemStatus='" + itemStatus + '\'' +
				", presenceType='" + presenceType + '\'' +
				", presenceStatus='" + presenceStatus + '\'' +
				", groupNames=" + groupNames +
				", devicetype=" + devicetype +
				", auth=" + auth +
				'}';
	}
}
