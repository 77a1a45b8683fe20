/*
 * Stores each value as a JSON string (flags and the lock delay as primitives) under its own key,
 * read back whole and rewritten whole on every change. Getters return objects freshly parsed from
 * JSON, so editing a returned list or map changes nothing stored until it is passed to a save
 * method. The add and map-saving methods read, change and write back inside one synchronized call,
 * so two threads of this process cannot lose each other's entries.
 */
package net.alnetro.lexy.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.ApkVersionInfo;
import net.alnetro.lexy.bean.DeviceType;
import net.alnetro.lexy.bean.User;
import net.alnetro.lexy.bean.WaterDrink;
import net.alnetro.linkus.helper.JsonHelper;

/**
 * The app's persistent state (logged-in user, login history, device types, groups, update info,
 * Wi-Fi passwords, water reminders), kept as JSON in one preferences file. Every method is
 * synchronized, since services and io threads use it too.
 */
public class AppDataManager {
	/**
	 * These key strings are what is already on disk; renaming one makes the stored value
	 * unreachable.
	 */
	private static final String PREFS_NAME = "app_data";
	private static final String LOGGED_USER = "logged_user";
	private static final String LOGIN_HISTORY = "login_history";
	private static final String DEVICE_TYPES = "device_types";
	private static final String ROSTER_GROUPS = "roster_groups";
	private static final String APK_VERSION_INFO = "apk_version_info";
	private static final String AUTO_LOCK_DELAY = "auto_lock_delay";
	private static final String HOME_WIFI_PASSWORDS = "home_wifi_passwords";
	private static final String SOFTWARE_VERSIONS = "software_versions";
	private static final String WATER_DRINK_ALARM_ON = "water_drink_alarm_on";
	private static final String WATER_DRINKS = "water_drinks";

	/** The eight default drink reminder times */
	private static final String[] WATER_DRINK_TIMES = {"07:00", "09:00", "11:00", "13:00", "15:00", "17:00", "19:00", "21:00"};
	/** Default auto-lock delay (minutes) */
	private static final long DEFAULT_AUTO_LOCK_DELAY = 5;

	private static AppDataManager instance;
	private SharedPreferences preferences;

	private AppDataManager(Context context) {
		preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Built lazily from the application context, so services and workers holding no activity can
	 * call it.
	 */
	public static synchronized AppDataManager getInstance() {
		if (instance == null) {
			instance = new AppDataManager(LinkusApplication.getInstance());
		}
		return instance;
	}

	private <T> T read(String key, Type type) {
		// An absent key hands a null string to the JSON helper; readMap and getWaterDrinks replace
		// that result with defaults, the other getters return it as is.
		return JsonHelper.fromJson(preferences.getString(key, null), type);
	}

	private void write(String key, Object value) {
		// A null value stores a null string, which SharedPreferences treats as removing the key;
		// apply writes to disk in the background while the in-memory value changes at once.
		preferences.edit().putString(key, value == null ? null : JsonHelper.toJson(value)).apply();
	}

	/**
	 * @return null when no list was ever saved
	 */
	public synchronized ArrayList<DeviceType> getDeviceTypes() {
		return read(DEVICE_TYPES, new TypeToken<ArrayList<DeviceType>>() {
		}.getType());
	}

	public synchronized void saveDeviceTypes(ArrayList<DeviceType> deviceTypes) {
		write(DEVICE_TYPES, deviceTypes);
	}

	/**
	 * @return null for a type not in the saved list
	 */
	public synchronized DeviceType getDeviceType(int deviceType) {
		ArrayList<DeviceType> types = getDeviceTypes();
		if (types == null)
			return null;
		// The probe DeviceType is built from the id alone, so which entry matches is decided by
		// DeviceType.equals.
		int index = types.indexOf(new DeviceType(deviceType));
		return index == -1 ? null : types.get(index);
	}

	/**
	 * A device's access point is named "<prefix>_<type id>[_...]"; null when the name has no known
	 * type id.
	 */
	public synchronized DeviceType getDeviceTypeByName(String ssid) {
		if (ssid == null)
			return null;
		// Example: "AP_12_x" splits to [AP, 12, x] and looks up type 12; "AP" has one part and
		// "AP_x1" fails parsing, both giving null.
		String[] parts = ssid.split("_");
		try {
			return parts.length > 1 ? getDeviceType(Integer.parseInt(parts[1])) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public synchronized User getLoggedUser() {
		return read(LOGGED_USER, User.class);
	}

	public synchronized void saveLoggedUser(User user) {
		write(LOGGED_USER, user);
	}

	public synchronized ArrayList<User> getLoginHistory() {
		return read(LOGIN_HISTORY, new TypeToken<ArrayList<User>>() {
		}.getType());
	}

	/**
	 * The user goes first; an earlier entry of the same user (same uid) is replaced.
	 */
	public synchronized void addLoginHistory(User user) {
		ArrayList<User> users = getLoginHistory();
		if (users == null)
			users = new ArrayList<User>();
		// remove then add keeps one entry per user as User.equals sees it; the list has no size
		// limit.
		users.remove(user);
		users.add(0, user);
		write(LOGIN_HISTORY, users);
	}

	public synchronized HashSet<String> getRosterGroups() {
		return read(ROSTER_GROUPS, new TypeToken<HashSet<String>>() {
		}.getType());
	}

	public synchronized void saveRosterGroups(HashSet<String> groups) {
		write(ROSTER_GROUPS, groups);
	}

	public synchronized ApkVersionInfo getApkVersionInfo() {
		return read(APK_VERSION_INFO, ApkVersionInfo.class);
	}

	public synchronized void saveApkVersionInfo(ApkVersionInfo versionInfo) {
		write(APK_VERSION_INFO, versionInfo);
	}

	public synchronized void clearApkVersionInfo() {
		write(APK_VERSION_INFO, null);
	}

	/**
	 * @return minutes after the screen goes off until the reminder is due
	 */
	public synchronized long getAutoLockDelay() {
		return preferences.getLong(AUTO_LOCK_DELAY, DEFAULT_AUTO_LOCK_DELAY);
	}

	private HashMap<String, String> readMap(String key) {
		HashMap<String, String> map = read(key, new TypeToken<HashMap<String, String>>() {
		}.getType());
		// An absent map becomes an empty, writable map, so lookups return null instead of throwing
		// and putInMap can always add to it.
		return map == null ? new HashMap<String, String>() : map;
	}

	/**
	 * Not synchronized itself: it relies on its callers holding the lock across the read, put and
	 * write.
	 */
	private void putInMap(String key, String mapKey, String value) {
		HashMap<String, String> map = readMap(key);
		map.put(mapKey, value);
		write(key, map);
	}

	/**
	 * @return null when no password was saved for this network
	 */
	public synchronized String getHomeWiFiPassword(String ssid) {
		return readMap(HOME_WIFI_PASSWORDS).get(ssid);
	}

	/**
	 * Rewrites the whole password map; a second save for the same ssid replaces the first.
	 */
	public synchronized void saveHomeWiFiPassword(String ssid, String password) {
		putInMap(HOME_WIFI_PASSWORDS, ssid, password);
	}

	/**
	 * @return the firmware version an upgrade of this device was started for, or null
	 */
	public synchronized String getSoftwareVersion(String lid) {
		return readMap(SOFTWARE_VERSIONS).get(lid);
	}

	public synchronized void saveSoftwareVersion(String lid, String version) {
		putInMap(SOFTWARE_VERSIONS, lid, version);
	}

	public synchronized boolean isWaterDrinkAlarmOn() {
		// False until setWaterDrinkAlarmOn stores true.
		return preferences.getBoolean(WATER_DRINK_ALARM_ON, false);
	}

	public synchronized void setWaterDrinkAlarmOn(boolean on) {
		preferences.edit().putBoolean(WATER_DRINK_ALARM_ON, on).apply();
	}

	/**
	 * @return always the 8 reminder slots, the default times until one is changed
	 */
	public synchronized ArrayList<WaterDrink> getWaterDrinks() {
		ArrayList<WaterDrink> drinks = read(WATER_DRINKS, new TypeToken<ArrayList<WaterDrink>>() {
		}.getType());
		// The defaults are built on each read and not stored, so nothing is written until the
		// first addWaterDrink saves the full list.
		if (drinks == null) {
			drinks = new ArrayList<WaterDrink>();
			for (String time : WATER_DRINK_TIMES)
				drinks.add(new WaterDrink(time, true));
		}
		return drinks;
	}

	/**
	 * Stores drink in slot index, replacing the slot's earlier value.
	 */
	public synchronized void addWaterDrink(WaterDrink drink, int index) {
		ArrayList<WaterDrink> drinks = getWaterDrinks();
		// index must be 0 to 7 for the default list (0 to size-1 in general), or set throws
		// IndexOutOfBoundsException and nothing is written; e.g. addWaterDrink(d, 2) replaces the
		// 11:00 slot.
		drinks.set(index, drink);
		write(WATER_DRINKS, drinks);
	}
}
