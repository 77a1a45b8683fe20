/*
 * Describes the three tables of the per-user database as parallel arrays: tableNames[t] names the
 * table whose column names and SQL types sit at the same [t][f] positions in columnNames and
 * columnTypes. DatabaseManager builds its CREATE TABLE and ALTER TABLE statements from them and
 * picks later-added columns by index. New columns therefore belong at the end of a row, and each
 * name row must match its type row in length.
 */
package net.alnetro.lexy.db;

/**
 * 这里写入本项目中用到的数据表
 */
public class TableSchema {
	// 所有表的名字列表
	private static String[] tableNames = {"alarm_info", "roster_items", "device_info"};
	// 所有的表中所有字段，，每个表为一组
	private static String[][] columnNames = {
			{"_id", "time", "device_jid", "text", "read", "type", "invite_uid",
					"invite_nickname", "dev_nickname", "auth", "dispose_type"},
			{"_id", "friend_group", "user", "name", "display_name", "compare_spell", "item_type", "item_status",
					"device_type", "favorite", "presence_type", "presence_status", "skin_id", "auth", "avatar_url"},
			{"_id", "devjid", "devuuid", "devpass", "apssid", "appass", "qrcode", "manufacturer", "modelname",
					"serialnumber", "softwareversion", "mac_address", "weixin_qr_code", "connect_wifi_ssid", "barcode"}};
	// 所有的表中所有字段类型，每个表中每个字段一组
	private static String[][] columnTypes = {
			{"INTEGER PRIMARY KEY AUTOINCREMENT", "TIMESTAMP", "text", "text",
					"INTEGER DEFAULT 0", "text", "text", "text", "text", "INTEGER", "text DEFAULT 'UNDISPOSED'"},
			{"INTEGER PRIMARY KEY AUTOINCREMENT", "text", "text", "text", "text", "text", "text", "text", "INTEGER",
					"INTEGER", "text", "text", "INTEGER DEFAULT 0", "INTEGER", "text"},
			{"INTEGER PRIMARY KEY AUTOINCREMENT", "text", "text", "text", "text", "text", "text", "text", "text",
					"text", "text", "text", "text", "text", "text"}};
	
	/**
	 * 得到表的名字列表
	 * @return 表的名字列表
	 */
	public static String[] getTableNames() {
		// Returns the array itself, so a caller's change is seen by every later reader.
		return tableNames;
	}

	/**
	 * 得到所有表中字段名列表
	 * @return 所有表中字段名列表
	 */
	public static String[][] getColumnNames() {
		return columnNames;
	}

	/**
	 * 得到所有表中字段类型列表
	 * @return 所有表中字段类型列表
	 */
	public static String[][] getColumnTypes() {
		return columnTypes;
	}
}
