/*
 * Reads and writes roster rows through the application's ContentResolver at the roster-items URI,
 * converting between RosterItemDB objects and ContentValues with toContentValues and fromCursor.
 * Each load method runs a query, maps every cursor row through fromCursor and closes the cursor;
 * the device lists are narrowed by a device_type range. Most single-item updates go through
 * updateByLid, which first resolves the LID to a row with findByLid and then updates that row by
 * its _id. Skin ids can also be written in bulk by device type or by skin id, and BLE presence is
 * derived from the current connection state in BleManager.
 */
package net.alnetro.lexy.db.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.alnetro.ble.manager.BleManager;
import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.RosterItemDB;
import net.alnetro.lexy.db.tables.RosterItemTableColumns;
import net.alnetro.lexy.provider.AlnetroUris;

import org.jivesoftware.smack.packet.Presence;

public class RosterItemDao {

	/**
	 * 插入Roster Item
	 * 
	 * @param rosterItemDB
	 */
	public void insert(RosterItemDB rosterItemDB) {
		ContentResolver resolver = LinkusApplication.getInstance()
				.getContentResolver();

		// toContentValues leaves out favorite and skin_id, so they are added here only at insert
		// time; update therefore never overwrites them.
		ContentValues cv = toContentValues(rosterItemDB);
		cv.put("favorite", rosterItemDB.favorite);
		cv.put("skin_id", rosterItemDB.skinId);
		resolver.insert(AlnetroUris.ROSTER_ITEMS_URI, cv);
	}

	/**
	 * @return 所有Roster
	 */
	public ArrayList<RosterItemDB> loadAll() {
		ArrayList<RosterItemDB> list = new ArrayList<RosterItemDB>();
		// Rows come back ordered by compare_spell; an empty or null cursor yields an empty list,
		// never null.
		Cursor cursor = LinkusApplication
				.getInstance()
				.getContentResolver()
				.query(AlnetroUris.ROSTER_ITEMS_URI,
						RosterItemTableColumns
								.listColumns(RosterItemTableColumns.class),
						null, null, "compare_spell");
		// The count check is needed because the do-while maps a row before it tests moveToNext; on
		// an empty cursor fromCursor would read with no current row.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				RosterItemDB item = RosterItemDao.fromCursor(cursor);
				list.add(item);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	public ArrayList<RosterItemDB> loadAppSupportDevices() {
		ArrayList<RosterItemDB> list = new ArrayList<RosterItemDB>();
		// Only device_type 4001 to 5000 inclusive (SQL BETWEEN) is fetched; the isAppSupportDevice
		// check below then narrows the rows further in Java.
		Cursor cursor = LinkusApplication
				.getInstance()
				.getContentResolver()
				.query(AlnetroUris.ROSTER_ITEMS_URI,
						RosterItemTableColumns
								.listColumns(RosterItemTableColumns.class),
						"device_type BETWEEN ? AND ?",
						new String[] { String.valueOf(4001),
								String.valueOf(5000) },
						"compare_spell");
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				RosterItemDB item = RosterItemDao.fromCursor(cursor);
				if (item.isAppSupportDevice())
					list.add(item);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 加载智能设备（设备类型2001-3000），去除重复项。
	 */
	public ArrayList<RosterItemDB> loadSmartDevices() {
		ArrayList<RosterItemDB> list = new ArrayList<RosterItemDB>();
		// Same pattern with device_type 2001 to 3000; list.contains relies on RosterItemDB.equals,
		// so that method decides which rows count as duplicates, and each check scans the whole
		// list.
		Cursor cursor = LinkusApplication
				.getInstance()
				.getContentResolver()
				.query(AlnetroUris.ROSTER_ITEMS_URI,
						RosterItemTableColumns
								.listColumns(RosterItemTableColumns.class),
						"device_type BETWEEN ? AND ?",
						new String[] { String.valueOf(2001),
								String.valueOf(3000) },
						"compare_spell");

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				RosterItemDB item = RosterItemDao.fromCursor(cursor);
				if (!list.contains(item))
					list.add(item);
			} while (cursor.moveToNext());
		}

		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * @return 所有BLE设备ID
	 */
	public Set<String> getBleDeviceIds() {
		Set<String> bleIds = new HashSet<String>();
		// Reads every roster row and filters in memory; the HashSet keeps one entry per LID even
		// if several rows share it.
		List<RosterItemDB> rosterList = loadAll();
		for (RosterItemDB roster : rosterList) {
			if (roster.isBLEDevice()) {
				bleIds.add(roster.LID);
			}
		}
		return bleIds;
	}

	/**
	 * 根据LID来删除RosterItem
	 * 
	 * @param lid
	 */
	public void removeByLid(String lid) {
		// Deletion goes through a lookup so that it can target the row's _id; with no row for lid
		// nothing happens.
		RosterItemDB roster = findByLid(lid);
		if (roster != null)
			delete2(roster);
	}

	/**
	 * 删除一个RosterItem
	 * 
	 * @param rosterItemDB
	 */
	public void delete2(RosterItemDB rosterItemDB) {
		ContentResolver resolver = LinkusApplication.getInstance()
				.getContentResolver();

		// match by primary key
		Uri uri = ContentUris.withAppendedId(AlnetroUris.ROSTER_ITEMS_URI,
				rosterItemDB._id);
		resolver.delete(uri, null, null);
	}

	/**
	 * 更新一个RosterItem
	 * 
	 * @param rosterItem
	 */
	public void update(RosterItemDB rosterItem) {
		// Writes every column from toContentValues, including NULLs for empty presence fields, but
		// keeps favorite and skin_id as they are.
		updateByLid(rosterItem.LID, toContentValues(rosterItem));
	}

	/**
	 * 根据BLE连接状态更新所有BLE设备的在线状态
	 */
	public void refreshBlePresence() {
		// Each LID costs a findByLid query plus an update, on top of the loadAll inside
		// getBleDeviceIds; the stored value is the Smack Presence.Type name, for example
		// "available".
		for (String lid : getBleDeviceIds()) {
			if (BleManager.getInstance().isDeviceConnected(lid)) {
				updatePresenceType(lid, Presence.Type.available.name());
			} else {
				updatePresenceType(lid, Presence.Type.unavailable.name());
			}
		}
	}

	public void updatePresenceType(String lid, String presenceType) {
		ContentValues values = new ContentValues();
		values.put("presence_type", presenceType);
		updateByLid(lid, values);
	}

	public void updateSkinId(String lid, long skinId) {
		ContentValues values = new ContentValues();
		values.put("skin_id", skinId);
		updateByLid(lid, values);
	}

	/**
	 * Unlike updateSkinId, this writes every row of the given device type in one statement without
	 * looking rows up first.
	 */
	public void updateSkinIdByDeviceType(int deviceType, long skinId) {
		ContentResolver cr = LinkusApplication.getInstance()
				.getContentResolver();
		String where = "device_type = ?";
		String[] whereArgs = { String.valueOf(deviceType) };
		ContentValues values = new ContentValues();
		values.put("skin_id", skinId);
		cr.update(AlnetroUris.ROSTER_ITEMS_URI, values, where, whereArgs);
	}

	/**
	 * 仅为尚未设置皮肤的该类型设备设置皮肤
	 */
	public void setSkinIdForDeviceTypeIfUnset(long deviceType, long skinId) {
		ContentResolver cr = LinkusApplication.getInstance()
				.getContentResolver();
		// Null and 0 both count as unset: with skin 7 and device type 2005, rows of type 2005
		// holding null or 0 get 7, while a row holding 3 keeps 3.
		String where = "device_type = ? and (skin_id is null or skin_id=0)";
		String[] whereArgs = { String.valueOf(deviceType) };
		ContentValues values = new ContentValues();
		values.put("skin_id", skinId);
		cr.update(AlnetroUris.ROSTER_ITEMS_URI, values, where, whereArgs);
	}

	public void clearSkinId(long skinId) {
		ContentResolver cr = LinkusApplication.getInstance()
				.getContentResolver();
		String where = "skin_id = ?";
		String[] whereArgs = { String.valueOf(skinId) };
		ContentValues values = new ContentValues();
		// Every row that pointed at skinId gets a NULL skin_id, which
		// setSkinIdForDeviceTypeIfUnset later treats as unset.
		values.putNull("skin_id");
		cr.update(AlnetroUris.ROSTER_ITEMS_URI, values, where, whereArgs);
	}

	/**
	 * 根据LID查先修改RosterItem
	 * 
	 * @param lid
	 * @param cv
	 */
	public void updateByLid(String lid, ContentValues cv) {
		ContentResolver resolver = LinkusApplication.getInstance()
				.getContentResolver();

		// The row must already exist; an unknown LID makes the call do nothing rather than insert.
		// The update targets the row's _id on the ID URI and also repeats the user match in the
		// selection.
		RosterItemDB roster = findByLid(lid);
		if (roster != null) {
			resolver.update(ContentUris.withAppendedId(
					AlnetroUris.ROSTER_ITEMS_ID_URI, roster._id), cv,
					"user = ?", new String[] { lid });
		}
	}

	/**
	 * @param lid
	 * @return 是否存在LID为lid的RosterItem
	 */
	public boolean exists(String lid) {
		ContentResolver resolver = LinkusApplication.getInstance()
				.getContentResolver();
		String selection = "user = ?";
		String[] selectionArgs = { lid };

		Cursor cursor = resolver.query(AlnetroUris.ROSTER_ITEMS_URI,
				RosterItemTableColumns
						.listColumns(RosterItemTableColumns.class), selection,
				selectionArgs, null);
		// Only the row count is used; no column values are read.
		boolean exits = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return exits;
	}

	/**
	 * 通过lid查找RosterItem
	 * 
	 * @param lid
	 */
	public RosterItemDB findByLid(String lid) {
		RosterItemDB rosterItemDB = null;
		ContentResolver resolver = LinkusApplication.getInstance()
				.getContentResolver();
		String selection = "user = ?";
		String[] selectionArgs = { lid };

		Cursor cursor = resolver.query(AlnetroUris.ROSTER_ITEMS_URI,
				RosterItemTableColumns
						.listColumns(RosterItemTableColumns.class), selection,
				selectionArgs, null);
		// If several rows share the LID, only the first one the provider returns is mapped; null
		// is returned when there is none.
		if (null != cursor) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				rosterItemDB = fromCursor(cursor);
			}
			cursor.close();
		}
		return rosterItemDB;
	}

	public static ContentValues toContentValues(RosterItemDB rosterItemDB) {
		ContentValues cv = new ContentValues();
		// Empty or null presence strings are stored as SQL NULL rather than as an empty string.
		if (TextUtils.isEmpty(rosterItemDB.presenceType))
			cv.putNull("presence_type");
		else
			cv.put("presence_type",
					rosterItemDB.presenceType);

		if (TextUtils.isEmpty(rosterItemDB.presenceStatus))
			cv.putNull("presence_status");
		else
			cv.put("presence_status",
					rosterItemDB.presenceStatus);

		// Group names are flattened into one string by groupNamesToString; fromCursor hands that
		// string back to addGroupNames.
		cv.put("friend_group",
				rosterItemDB.groupNamesToString());
		cv.put("user", rosterItemDB.LID);
		cv.put("name", rosterItemDB.name);
		cv.put("avatar_url", rosterItemDB.avatarUrl);
		cv.put("display_name", rosterItemDB.displayName);
		cv.put("compare_spell", rosterItemDB.compareSpell);
		cv.put("item_type", rosterItemDB.itemType);
		cv.put("item_status", rosterItemDB.itemStatus);
		cv.put("device_type", rosterItemDB.devicetype);
		cv.put("auth", rosterItemDB.auth);
		return cv;
	}

	public static RosterItemDB fromCursor(Cursor cursor) {

		// Every column is looked up by name, so the cursor's projection must include all of them;
		// each query in this class asks for RosterItemTableColumns.listColumns.
		String lid = cursor.getString(cursor
				.getColumnIndex("user"));
		RosterItemDB rosterItemDB = new RosterItemDB(lid);
		rosterItemDB.addGroupNames(cursor.getString(cursor
				.getColumnIndex("friend_group")));
		rosterItemDB._id = cursor.getLong(cursor
				.getColumnIndex("_id"));

		rosterItemDB.name = cursor.getString(cursor
				.getColumnIndex("name"));
		rosterItemDB.avatarUrl = cursor.getString(cursor
				.getColumnIndex("avatar_url"));
		rosterItemDB.displayName = cursor.getString(cursor
				.getColumnIndex("display_name"));
		rosterItemDB.compareSpell = cursor.getString(cursor
				.getColumnIndex("compare_spell"));
		rosterItemDB.itemType = cursor.getString(cursor
				.getColumnIndex("item_type"));
		rosterItemDB.itemStatus = cursor.getString(cursor
				.getColumnIndex("item_status"));
		rosterItemDB.devicetype = cursor.getInt(cursor
				.getColumnIndex("device_type"));
		// favorite is stored as an integer, and any nonzero value reads back as true.
		rosterItemDB.favorite = cursor.getInt(cursor
				.getColumnIndex("favorite")) != 0;
		rosterItemDB.presenceStatus = cursor.getString(cursor
				.getColumnIndex("presence_status"));
		rosterItemDB.presenceType = cursor.getString(cursor
				.getColumnIndex("presence_type"));
		rosterItemDB.skinId = cursor.getLong(cursor
				.getColumnIndex("skin_id"));
		rosterItemDB.auth = cursor.getInt(cursor
				.getColumnIndex("auth"));

		return rosterItemDB;
	}

	public void updateDisplayName(RosterItemDB rosterItemDB) {
		// Null beans and empty LIDs are ignored; only display_name and compare_spell are written,
		// and compare_spell is the sort key of the load methods.
		if (rosterItemDB == null || TextUtils.isEmpty(rosterItemDB.LID)) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("display_name", rosterItemDB.displayName);
		cv.put("compare_spell", rosterItemDB.compareSpell);
		updateByLid(rosterItemDB.LID, cv);
	}
}
