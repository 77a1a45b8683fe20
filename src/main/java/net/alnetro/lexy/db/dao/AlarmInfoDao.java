/*
 * Reads and writes alarm_info rows through the app's ContentResolver, using ALARM_INFO_URI for the
 * whole table and ALARM_INFO_ID_URI with an appended id for one row. toContentValues and
 * fromCursor map between an AlarmInfo and a row. They store type and dispose_type as enum names,
 * auth as its int value and read as a boolean that SQLite keeps as 1 or 0. Every query turns its
 * rows into objects through fromCursor. The class keeps no state; each method fetches the resolver
 * itself and closes any cursor it opened before returning.
 */
package net.alnetro.lexy.db.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.AlarmInfo;
import net.alnetro.lexy.db.tables.AlarmInfoTableColumns;
import net.alnetro.lexy.provider.AlnetroUris;

import org.jivesoftware.smack.packet.RosterPacket;

public class AlarmInfoDao {
	/**
	 * 根据id查询
	 * 
	 * @param id
	 * @return
	 */
	public AlarmInfo getById(long id) {
		ContentResolver contentResolver = LinkusApplication.getInstance()
				.getContentResolver();
		// For id 7 this addresses the single row whose _id is 7.
		Uri uri = ContentUris.withAppendedId(AlnetroUris.ALARM_INFO_ID_URI, id);
		AlarmInfo alarm = null;
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		// Returns null when nothing matches or the resolver returns no cursor.
		if (null != cursor && cursor.getCount() > 0) {
			cursor.moveToFirst();
			alarm = fromCursor(cursor);
		}
		if (null != cursor) {
			cursor.close();
		}
		return alarm;
	}

	/**
	 * 写入一条警报
	 * 
	 * @param alarm
	 * 
	 * @return
	 */
	public Uri insert(AlarmInfo alarm) {
		ContentResolver contentResolver = LinkusApplication.getInstance()
				.getContentResolver();
		ContentValues values = toContentValues(alarm);
		return contentResolver.insert(AlnetroUris.ALARM_INFO_URI, values);
	}

	/**
	 * 更新警报状态
	 * 
	 * @param alarmId
	 * @return
	 */
	public int markRead(long alarmId) {
		ContentResolver contentResolver = LinkusApplication.getInstance()
				.getContentResolver();
		Uri uri = ContentUris
				.withAppendedId(AlnetroUris.ALARM_INFO_ID_URI, alarmId);
		ContentValues values = new ContentValues();
		// Stored as 1, which fromCursor reads back as true and which countUnread's read = 0 filter
		// excludes.
		values.put("read", true);

		// Returns the number of rows changed, 0 when no row has that id.
		return contentResolver.update(uri, values, null, null);
	}

	/**
	 * 根据偏移值和每页显示多少条数查询结果
	 * 
	 * @param page
	 *            ： 偏移值（跳过的条数）
	 * @param count
	 *            ：每页显示X条数据
	 * @return
	 */
	public ArrayList<AlarmInfo> getAlarmPage(int page, int count) {
		ArrayList<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
		ContentResolver contentResolver = LinkusApplication.getInstance()
				.getContentResolver();
		// page is a row offset, not a page number: page 20 with count 10 gives "time desc limit 10
		// offset 20", the 21st to 30th newest alarms. The limit and offset ride inside the sort
		// string, so they work only where that string ends the generated SQL.
		String sortOrder = "time desc limit " + count
				+ " offset " + page;
		Cursor cursor = contentResolver.query(AlnetroUris.ALARM_INFO_URI,
				AlarmInfoTableColumns.listColumns(AlarmInfoTableColumns.class),
				null, null, sortOrder);

		// An empty result yields an empty list, not null.
		if (null != cursor && cursor.getCount() > 0) {
			AlarmInfo alarm = null;
			cursor.moveToFirst();
			do {
				alarm = AlarmInfoDao.fromCursor(cursor);
				alarms.add(alarm);
			} while (cursor.moveToNext());
		}
		if (null != cursor) {
			cursor.close();
		}
		return alarms;
	}

	/**
	 * 统计未读的警报
	 * 
	 * @return
	 */
	public int countUnread() {
		ContentResolver contentResolver = LinkusApplication.getInstance()
				.getContentResolver();
		// Counts rows whose read flag is stored as 0; markRead and disposeAlarm set it to 1.
		String selection = "read = 0";
		Cursor cursor = contentResolver.query(AlnetroUris.ALARM_INFO_URI,
				AlarmInfoTableColumns.listColumns(AlarmInfoTableColumns.class),
				selection, null, null);
		int count = 0;
		if (null != cursor) {
			// A null cursor counts as 0.
			count = cursor.getCount();
			cursor.close();
		}

		return count;
	}

	/**
	 * 在游标中拿到 AlarmInfo 对象
	 * 
	 * @param cursor
	 * @return
	 */
	public static AlarmInfo fromCursor(Cursor cursor) {

		// 读出警报类型
		String ty = cursor.getString(cursor
				.getColumnIndex("type"));
		// valueOf throws on a null or unknown name, which is why old rows were backfilled with
		// ALARM during the version 2 upgrade.
		AlarmInfo.Type type = AlarmInfo.Type.valueOf(ty);

		AlarmInfo alarmInfo = new AlarmInfo(type);
		alarmInfo._id = cursor.getLong(cursor
				.getColumnIndex("_id"));
		alarmInfo.time = cursor.getLong(cursor
				.getColumnIndex("time"));
		alarmInfo.device_jid = cursor.getString(cursor
				.getColumnIndex("device_jid"));
		alarmInfo.text = cursor.getString(cursor
				.getColumnIndex("text"));


		alarmInfo.invite_uid = cursor.getString(cursor
				.getColumnIndex("invite_uid"));
		alarmInfo.invite_nickname = cursor.getString(cursor
				.getColumnIndex("invite_nickname"));
		alarmInfo.dev_nickname = cursor.getString(cursor
				.getColumnIndex("dev_nickname"));
		
		int auth = cursor.getInt(cursor
				.getColumnIndex("auth"));
		// auth holds the int written from auth.getValue() in toContentValues and is mapped back
		// with fromInt.
		alarmInfo.auth = RosterPacket.Auth.fromInt(auth);
		
		int read = cursor.getInt(cursor
				.getColumnIndex("read"));
		alarmInfo.read = (read == 1);

		// 读取处理邀请状态
		String dt = cursor.getString(cursor
				.getColumnIndex("dispose_type"));
		// dispose_type needs a valid enum name; rows inserted without one take the column default
		// UNDISPOSED.
		alarmInfo.disposeType = AlarmInfo.DisposeType.valueOf(dt);

		return alarmInfo;
	}

	/**
	 * 将AlarmInfo  对象转换成 ContentValues
	 * 
	 * @param alarmInfo
	 * @return
	 */
	public static ContentValues toContentValues(AlarmInfo alarmInfo) {

		ContentValues values = new ContentValues();
		// A zero id marks an alarm not yet stored, so _id is left out and SQLite assigns the next
		// one.
		if(alarmInfo._id != 0)
		{
			values.put("_id", alarmInfo._id);
		}
		
		values.put("time", alarmInfo.time);
		values.put("device_jid", alarmInfo.device_jid);
		values.put("text", alarmInfo.text);
		values.put("read", alarmInfo.read);
		values.put("type", alarmInfo.type.name());
		// Null optional fields are left out. On insert the column keeps its default, and on
		// update2 the stored value is kept rather than cleared.
		if(alarmInfo.invite_uid != null)
		{
			values.put("invite_uid",alarmInfo.invite_uid);
		}
		if(alarmInfo.invite_nickname != null)
		{
			values.put("invite_nickname",alarmInfo.invite_nickname);
		}
		if(alarmInfo.dev_nickname != null)
		{
			values.put("dev_nickname",alarmInfo.dev_nickname);
		}
		if(alarmInfo.auth != null)
		{
			values.put("auth",alarmInfo.auth.getValue());
		}
		if(alarmInfo.disposeType != null)
		{
			values.put("dispose_type",alarmInfo.disposeType.name());
		}
		return values;
	}

	/**
	 * 删除所有警报
	 */
	public void deleteAll() {
		ContentResolver contentResolver = LinkusApplication.getInstance()
				.getContentResolver();
		// No selection, so every alarm row is deleted.
		contentResolver.delete(AlnetroUris.ALARM_INFO_URI, null, null);
	}

	public ArrayList<AlarmInfo> getAlarmsSince(long time) {
		ArrayList<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
		ContentResolver contentResolver = LinkusApplication.getInstance()
				.getContentResolver();
		// Strictly newer than time, newest first; time is bound as its decimal string.
		String selection = "time > ?";
		String[] selectionArgs = { String.valueOf(time) };
		String sortOrder = "time desc";
		Cursor cursor = contentResolver.query(AlnetroUris.ALARM_INFO_URI,
				AlarmInfoTableColumns.listColumns(AlarmInfoTableColumns.class),
				selection, selectionArgs, sortOrder);

		if (null != cursor && cursor.getCount() > 0) {
			AlarmInfo alarm = null;
			cursor.moveToFirst();
			do {
				alarm = AlarmInfoDao.fromCursor(cursor);
				alarms.add(alarm);
			} while (cursor.moveToNext());
		}
		if (null != cursor) {
			cursor.close();
		}
		return alarms;
	}


	/**
	 * 查找指定的设备和jid的邀请通知
	 * @param deviceJid  设备的jid
	 * @param inviteUid  邀请人的uid
	 * @return
	 */
	public AlarmInfo findPendingInvite(String deviceJid,String inviteUid)
	{	
		ContentResolver contentResolver = LinkusApplication.getInstance()
				.getContentResolver();
		// Matches only undisposed AUTH_INVITE alarms for this device and inviter. With several
		// matches the first row returned is used, and no sort order is given.
		String selection = "device_jid=? and invite_uid=? and type=? and dispose_type=?";
		String[] selectionArgs = { deviceJid,inviteUid,AlarmInfo.Type.AUTH_INVITE.name(),AlarmInfo.DisposeType.UNDISPOSED.name()};
		
		Cursor cursor = contentResolver.query(AlnetroUris.ALARM_INFO_URI,
				AlarmInfoTableColumns.listColumns(AlarmInfoTableColumns.class),
				selection, selectionArgs, null);

		if (null != cursor && cursor.getCount() > 0) {
			AlarmInfo alarm = null;
			cursor.moveToFirst();
			alarm = AlarmInfoDao.fromCursor(cursor);
			cursor.close();
			return alarm;
		}
		if (null != cursor) {
			cursor.close();
		}
		return null;
	}
	
	/**
	 * 更新指定编号的 AlarmInfo
	 * @param alarmInfo
	 * @return
	 */
	public int update2(AlarmInfo alarmInfo) {
		ContentResolver contentResolver = LinkusApplication.getInstance()
				.getContentResolver();
		// alarmInfo._id must be a stored row id; the same id also goes into the values when it is
		// non-zero.
		Uri uri = ContentUris.withAppendedId(AlnetroUris.ALARM_INFO_ID_URI,
				alarmInfo._id);
		ContentValues values = AlarmInfoDao.toContentValues(alarmInfo);

		return contentResolver.update(uri, values, null, null);
	}
	
	/**
	 * 根据指定编号和处理类型来更新消息处理状态
	 * @param id
	 * @param disposeType
	 * @return
	 */
	public int disposeAlarm(long id,AlarmInfo.DisposeType disposeType)
	{

		ContentResolver contentResolver = LinkusApplication.getInstance()
				.getContentResolver();
		Uri uri = ContentUris
				.withAppendedId(AlnetroUris.ALARM_INFO_ID_URI, id);
		ContentValues values = new ContentValues();
		// Disposing an alarm also marks it read.
		values.put("read", true);
		values.put("dispose_type", disposeType.name());
		return contentResolver.update(uri, values, null, null);
	}
	

}
