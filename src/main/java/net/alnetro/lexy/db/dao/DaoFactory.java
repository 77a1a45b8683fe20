/*
 * Hands out one shared instance of each DAO, made on first request and held in static fields that
 * nothing here clears; getExtraDao supplies the SkinInfoDao.
 */
package net.alnetro.lexy.db.dao;

public class DaoFactory {
	
	private static AlarmInfoDao alarmDao;
	
	private static RosterItemDao rosterDao;
	
	private static DeviceInfoDao deviceDao;
	
	private static SkinInfoDao extraDao;
	
	public static AlarmInfoDao getAlarmDao() {
		if (null == alarmDao)
		{
			alarmDao = new AlarmInfoDao();
		}
		return alarmDao;
	}
	
	public static RosterItemDao getRosterDao() {
		if (null == rosterDao)
		{
			rosterDao = new RosterItemDao();
		}
		return rosterDao;
	}
	
	public static DeviceInfoDao getDeviceDao() {
		if (null == deviceDao)
		{
			deviceDao = new DeviceInfoDao();
		}
		return deviceDao;
	}
	
	public static SkinInfoDao getExtraDao() {
		if (null == extraDao)
		{
			extraDao = new SkinInfoDao();
		}
		return extraDao;
	}
}
