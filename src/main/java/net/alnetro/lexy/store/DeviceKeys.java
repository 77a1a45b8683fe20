/*
 * Only constants: preference key names, one permission request code, and parameter path strings
 * used with devices. The device paths come in two naming styles, full "Device.<Type>.<Name>" and
 * short "D.<abbr>.<Name>", grouped by device and generation.
 */
package net.alnetro.lexy.store;

/**
 * Preference keys of the server settings and the CWMP parameter paths of the device values the
 * app reads and sets.
 */
public class DeviceKeys {

	/** Default SharedPreferences keys of the XMPP host and the HTTP base URL */
	public static final String XMPP_SERVER_KEY = "xmpp_server";
	public static final String HTTP_SERVER_KEY = "http_server";
	/** XMPP host used while none is stored (the SDK's own default) */
	public static final String XMPP_SERVER_HOST = "xmpp.vendor.example";

	/**
	 * Request code for the camera permission prompt; the permission result is matched against it,
	 * so it must differ from other request codes in the same activity.
	 */
	public static final int CAMERA_PERMISSION_REQUEST = 30;

	/** 扫地机器人, 第二代 */
	public static final String ROBOT_POWER_KEY = "D.RC.Power";
	public static final String ROBOT_RESERVE_KEY = "D.RC.Reserve";
	public static final String ROBOT_CHARGE_STATUS_KEY = "D.RC.ChargeStatus";
	public static final String ROBOT_MODE_KEY = "D.RC.Mode";
	public static final String ROBOT_BATTERY_LIFE_KEY = "D.RC.BatteryLife";
	/** 扫地机器人清扫轨迹 */
	public static final String ROBOT_START_KEY = "D.RC.StartTime";
	public static final String ROBOT_END_KEY = "D.RC.EndTime";
	public static final String ROBOT_ORDER_KEY = "D.RC.Order";
	public static final String ROBOT_AREA_KEY = "D.RC.Area";
	public static final String ROBOT_TIME_KEY = "D.RC.Time";

	/** 扫地机器人, 第一代 */
	public static final String ROBOT_POWER_ATTR = "Device.RobotCleaner.Power";
	public static final String ROBOT_RESERVATION_ATTR = "Device.RobotCleaner.Reservation";
	public static final String ROBOT_CHARGING_STATUS_ATTR = "Device.RobotCleaner.ChargingStatus";
	public static final String ROBOT_MODE_ATTR = "Device.RobotCleaner.Mode";
	public static final String ROBOT_BATTERY_LIFE_ATTR = "Device.RobotCleaner.BatteryLife";

	/** 空气净化器, 第一代 */
	public static final String AIR_PURIFIER_POWER = "Device.AirPurifier.Power";
	public static final String AIR_PURIFIER_WORKING_MODE = "Device.AirPurifier.WorkingMode";

	/** 空气净化器, 第二代 */
	public static final String AIR_PURIFIER_POWER_KEY = "D.AP.Power";
	public static final String AIR_PURIFIER_MODE_KEY = "D.AP.Mode";
	public static final String AIR_PURIFIER_SPEED_KEY = "D.AP.Speed";
	public static final String AIR_PURIFIER_PM25_KEY = "D.AP.PM25";
	public static final String AIR_PURIFIER_FILTER1_TIME_KEY = "D.AP.Filter1Time";
	public static final String AIR_PURIFIER_FILTER2_TIME_KEY = "D.AP.Filter2Time";
	public static final String AIR_PURIFIER_FILTER3_TIME_KEY = "D.AP.Filter3Time";
}
