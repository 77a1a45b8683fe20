/*
 * Keeps device_info rows keyed by the devjid column, working through the ContentResolver and
 * DEVICE_INFO_URI. save and saveOrUpdate both look up rows with the given LID as devjid, then
 * update every match or insert a new row. They write different column sets: toContentValues
 * carries ids, passwords and access-point fields, while toDetailValues carries maker, model,
 * version, address and code fields. An update through either one therefore leaves the other set's
 * columns as they were. fromCursor reads every column back into one DeviceInfoDB, mapping devjid
 * to LID and softwareversion to firmwareversion.
 */
package net.alnetro.lexy.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.DeviceInfoDB;
import net.alnetro.lexy.db.tables.DeviceInfoTableColumns;
import net.alnetro.lexy.provider.AlnetroUris;

/**
 * 设备信息数据访问对象
 */
public class DeviceInfoDao {
	
	/**
	 * 保存设备信息到数据库
	 * @param deviceinfo
	 */
	public void save(DeviceInfoDB deviceinfo)
	{		
		ContentResolver contentResolver = LinkusApplication.getInstance()
				.getContentResolver();
		
		ContentValues values = toContentValues(deviceinfo);
		String[] selectionArgs = new String[]{ deviceinfo.LID };
		
		Cursor cursor = contentResolver.query(AlnetroUris.DEVICE_INFO_URI,
				DeviceInfoTableColumns.listColumns(DeviceInfoTableColumns.class),
				"devjid = ?", 
				selectionArgs, null);
		assert cursor != null;
		// Existence check only; the update then rewrites every row with this devjid, so duplicates
		// are updated together.
		if(cursor.getCount() > 0)
		{
			contentResolver.update(AlnetroUris.DEVICE_INFO_URI, values, 
					"devjid = ?", 
					selectionArgs);
		}
		else {
			contentResolver.insert(AlnetroUris.DEVICE_INFO_URI, values);
		}
		cursor.close();
	}
	
	/**
	 * 保存设备详细信息到数据库
	 * @param deviceinfo
	 */
	public void saveOrUpdate(DeviceInfoDB deviceinfo)
	{		
		ContentResolver contentResolver = LinkusApplication.getInstance()
				.getContentResolver();
		
		ContentValues values = toDetailValues(deviceinfo);
		String[] selectionArgs = new String[]{ deviceinfo.LID };
		
		Cursor cursor = contentResolver.query(AlnetroUris.DEVICE_INFO_URI,
				DeviceInfoTableColumns.listColumns(DeviceInfoTableColumns.class),
				"devjid = ?", 
				selectionArgs, null);
		
		// Same existence check as save, applied to the detail columns.
		if(cursor.getCount() > 0)
		{
			contentResolver.update(AlnetroUris.DEVICE_INFO_URI, values, 
					"devjid = ?", 
					selectionArgs);
		}
		else {
			contentResolver.insert(AlnetroUris.DEVICE_INFO_URI, values);
		}
		cursor.close();
	}
	
	/**
	 * 根据device jid更新数据库中的设备信息的固件版本字段
	 * 
	 * @param deviceJID
	 * @param version
	 */
	public void updateFirmwareVersion(String deviceJID, String version) {
		ContentValues values = new ContentValues();
		String[] selectionArgs = new String[] { deviceJID };
		
		// Only softwareversion changes; with no row for this jid nothing is written.
		values.put("softwareversion", version);
		ContentResolver contentResolver = LinkusApplication.getInstance()
				.getContentResolver();
		contentResolver.update(AlnetroUris.DEVICE_INFO_URI, values, 
				"devjid = ?", 
				selectionArgs);
	}
	
	/**
	 * 根据deviceJid来查询Device是否存在
	 * @param deviceJID
	 * @return
	 */
	public DeviceInfoDB getDevice(String deviceJID)
	{
		DeviceInfoDB deviceinfo = null;
		try {
			ContentResolver contentResolver = LinkusApplication.getInstance()
					.getContentResolver();
			String[] selectionArgs = new String[]{ deviceJID };

			Cursor cursor = contentResolver.query(AlnetroUris.DEVICE_INFO_URI,
					DeviceInfoTableColumns.listColumns(DeviceInfoTableColumns.class),
					"devjid = ?", 
					selectionArgs,
					null);
			
			// deviceinfo stays null when nothing matches.
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				deviceinfo = DeviceInfoDao.fromCursor(cursor);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			deviceinfo = null;
		}
		
		return deviceinfo;
	}
	
	/**
	 * 在游标中拿到 DeviceInfo 对象
	 * 
	 * @param cursor
	 * @return
	 */
	public static DeviceInfoDB fromCursor(Cursor cursor) {
		DeviceInfoDB deviceinfo = new DeviceInfoDB();
		deviceinfo.LID = cursor.getString(cursor.getColumnIndex("devjid"));
		deviceinfo.deviceid = cursor.getString(cursor.getColumnIndex("devuuid"));
		deviceinfo.apssid = cursor.getString(cursor.getColumnIndex("apssid"));
		deviceinfo.appass = cursor.getString(cursor.getColumnIndex("appass"));
		deviceinfo.password = cursor.getString(cursor.getColumnIndex("devpass"));
		deviceinfo.qrcode = cursor.getString(cursor.getColumnIndex("qrcode"));
		
		deviceinfo.manufacturer = cursor.getString(cursor.getColumnIndex("manufacturer"));
		deviceinfo.modelname = cursor.getString(cursor.getColumnIndex("modelname"));
		deviceinfo.serialnumber = cursor.getString(cursor.getColumnIndex("serialnumber"));
		deviceinfo.firmwareversion = cursor.getString(cursor.getColumnIndex("softwareversion"));
		deviceinfo.mac_address = cursor.getString(cursor.getColumnIndex("mac_address"));
		deviceinfo.connect_wifi_ssid = cursor.getString(cursor.getColumnIndex("connect_wifi_ssid"));
		deviceinfo.weixin_qr_code = cursor.getString(cursor.getColumnIndex("weixin_qr_code"));
		// Columns added by later upgrades are read here too and come back null on rows where they
		// were never written.
		deviceinfo.barcode = cursor.getString(cursor.getColumnIndex("barcode"));

		return deviceinfo;
	}
	
	/**
	 * 将DeviceInfoDB的对象转换成 ContentValues
	 * 
	 * @param deviceinfo
	 * @return
	 */
	public static ContentValues toContentValues(DeviceInfoDB deviceinfo) {

		ContentValues values = new ContentValues();
		// devjid is included so an insert gets its key; on update it rewrites the same value.
		values.put("devjid", deviceinfo.LID);
		values.put("devuuid", deviceinfo.deviceid);
		values.put("apssid", deviceinfo.apssid);
		values.put("appass", deviceinfo.appass);
		values.put("devpass", deviceinfo.password);
		// An empty qrcode is left out, so an update keeps the stored code instead of blanking it.
		if(!TextUtils.isEmpty(deviceinfo.qrcode))
		values.put("qrcode", deviceinfo.qrcode);
		
		return values;
	}
	
	/**
	 * 转换详细信息的values
	 * @param deviceinfo
	 * @return
	 */
	public static ContentValues toDetailValues(DeviceInfoDB deviceinfo) {

		ContentValues values = new ContentValues();
		values.put("devjid", deviceinfo.LID);
		values.put("manufacturer", deviceinfo.manufacturer);
		values.put("modelname", deviceinfo.modelname);
		values.put("serialnumber", deviceinfo.serialnumber);
		values.put("softwareversion", deviceinfo.firmwareversion);
		// Detail fields are put even when null, so an update clears stored values the object
		// lacks.
		values.put("weixin_qr_code", deviceinfo.weixin_qr_code);
		values.put("mac_address", deviceinfo.mac_address);
		values.put("connect_wifi_ssid", deviceinfo.connect_wifi_ssid);
		values.put("barcode", deviceinfo.barcode);
		
		return values;
	}
}
