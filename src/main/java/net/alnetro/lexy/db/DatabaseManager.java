/*
 * Creates and migrates a per-user SQLite database whose tables come from the parallel arrays in
 * TableSchema. getInstance makes the singleton and copies those arrays into static fields. The
 * nested open helper reads those fields in onCreate and onUpgrade, so getInstance has to run
 * before getWritableDatabase. getWritableDatabase names the database file after the current user's
 * uid and builds the helper on first use; opening it lets the framework call onCreate or
 * onUpgrade. onUpgrade walks one version at a time through upgradeToVersion, which picks columns
 * by fixed index in the schema arrays. close drops the database, the helper and the singleton, so
 * the next getInstance starts fresh.
 */
package net.alnetro.lexy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.lexy.bean.AlarmInfo;
import net.alnetro.lexy.bean.User;
import net.alnetro.linkus.sdk.LinkusLogger;

/*
 * 功能描述
 * 这是一个处理Sqlite的类
 */
public class DatabaseManager {
    private static LinkusLogger logger = LinkusLogger.getLogger(DatabaseManager.class.getName());
    
    /**
     * Parallel schema arrays shared by index: tableNames[t] is the table whose column names and
     * SQL types sit at columnNames[t][f] and columnTypes[t][f]. They are static so the static
     * nested helper can read them, and they stay null until getInstance fills them.
     */
    private static String[] tableNames;
    private static String[][] columnNames;
    private static String[][] columnTypes;
    private static DatabaseManager instance = null;
    /**
     * Passed to SQLiteOpenHelper; a stored database with a lower version is walked up through
     * onUpgrade, so each increase needs a matching case in upgradeToVersion.
     */
    private static int version = 5;
    private static String noTablesMessage = "no tables";
    /**
     * Set to noTablesMessage by onCreate when the schema arrays were not loaded.
     */
    private static String errorMessage = "";
    /**
     * Handle last returned by getWritableDatabase; close shuts it and resets it to null.
     */
    private SQLiteDatabase database;
    private SchemaOpenHelper schemaHelper;
	

    /**
     * Open helper whose database file name is the uid passed in as firmTableName, so each user
     * gets a separate file.
     */
    private static class SchemaOpenHelper extends SQLiteOpenHelper {
        SchemaOpenHelper(String firmTableName, Context context) {
        	// 参数包括上下文对象、数据库名、工厂类的对象，及SQLite的版本
            super(context, firmTableName, null, version);
        }

        /**
         * Builds one CREATE TABLE per schema entry by joining name and type pairs; for example the
         * roster statement starts "CREATE TABLE roster_items (_id INTEGER PRIMARY KEY
         * AUTOINCREMENT,friend_group text,". With no schema loaded it creates nothing and throws
         * nothing.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Expect TableSchema to contain table, field and type info
        	//建立所有的表格
            if (tableNames == null) {
                errorMessage = DatabaseManager.noTablesMessage;
            } else {
            	// 按照给定表格的信息，传送SQL语言，建立表格及字段
                for (int t = 0; t < tableNames.length; ++t) {
                	// 先写入建立表格的SQL语言
                    String sql = "CREATE TABLE " + tableNames[t] + " (";
                    // 先分析表格，再分析其下字段
                    for (int f = 0; f < columnNames[t].length; ++f) {
                    	// 用字符串联合的方式写SQL语言
                        sql += (columnNames[t][f] + " " + columnTypes[t][f]);
                        // Every pair gets a trailing comma; the last one is cut off below before
                        // the closing parenthesis is added.
                        sql += ",";
                    }
                    //因为每个属性后边多加了一个",",所以现在去掉，再加上")"，完成SQL语句
                    sql = sql.substring(0, sql.length() - 1);
                    sql += ")";
                    // 执行创建语句
                    db.execSQL(sql);
                }
            }
        }

       
        /**
         * 升级数据库专用方法
         * 
         * 更新数据库时，对应的版本号跟着改变，需要增加对应数据表的更新代码
         */
		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
			//更新数据库时，如果跨越了多个版本，逐个更新
            for (int v = oldVersion + 1; v <= newVersion; v++) {
                // When starting below version 2, the step 3 ALTER would fail on a duplicate
                // avatar_url column, because step 2 already built roster_items from the current
                // schema. From version 1 to 5 the steps run are 2, 4 and 5; from version 2 they
                // are 3, 4 and 5.
                if (v == 3 && oldVersion < 2) {
                    // The version 2 step rebuilt roster_items with avatar_url already present.
                    continue;
                }
                upgradeToVersion(db, v);
            }
        }

        /**
         * 逐个进行升级操作
         * 
         * @param db
         * @param targetVersion
         */
        private void upgradeToVersion(SQLiteDatabase db, int targetVersion) {
			// Column indices here must match positions in TableSchema, so columns are only
			// appended there. A version with no case does nothing.
			switch (targetVersion) {
			// Adds alarm_info columns 5 to 10, type through dispose_type. Existing rows pick up
			// the UNDISPOSED default for dispose_type but get null for the others.
			case 2: {
				// alarm_info: type, invite_uid, invite_nickname, dev_nickname, auth, dispose_type
				addColumn(db, tableNames[0], columnNames[0][5], columnTypes[0][5]);
				addColumn(db, tableNames[0], columnNames[0][6], columnTypes[0][6]);
				addColumn(db, tableNames[0], columnNames[0][7], columnTypes[0][7]);
				addColumn(db, tableNames[0], columnNames[0][8], columnTypes[0][8]);
				addColumn(db, tableNames[0], columnNames[0][9], columnTypes[0][9]);
				addColumn(db, tableNames[0], columnNames[0][10], columnTypes[0][10]);
	
				// Old alarm rows would otherwise keep a null type, which AlarmInfoDao.fromCursor
				// cannot turn into an enum, so they are set to ALARM here.
				ContentValues values = new ContentValues();
				values.put(columnNames[0][5], AlarmInfo.Type.ALARM.name());
				backfillColumn(db, tableNames[0], values);
				
				// roster_items
				dropTable(db, tableNames[1]);
				// roster_items is rebuilt rather than altered, so any rows it held are discarded.
				createTable(db, 1);
				
				// device_info: mac_address, weixin_qr_code
				addColumn(db, tableNames[2], columnNames[2][11], columnTypes[2][11]);
				addColumn(db, tableNames[2], columnNames[2][12], columnTypes[2][12]);
				break;
			}
			case 3:
			{
				// roster_items: avatar_url
				addColumn(db, tableNames[1], columnNames[1][14], columnTypes[1][14]);
				break;
			}
			case 4: {
				// device_info: connect_wifi_ssid
				addColumn(db, tableNames[2], columnNames[2][13], columnTypes[2][13]);
				break;
			}
			case 5: {
				// device_info: barcode
				addColumn(db, tableNames[2], columnNames[2][14], columnTypes[2][14]);
				break;
			}
            

            //后续的版本请根据需要，增加对应的case/break语句即可
            }

        }

        /**
         * 删除表的方法
         * 
         * @param db
         * @param tableName
         *            表名
         */
        private void dropTable(SQLiteDatabase db, String tableName) {
            // Plain DROP TABLE, so the table must exist or execSQL throws.
            String sql = "DROP TABLE " + tableName;
            db.execSQL(sql);
        }

        /**
         * 建立表的方法
         * 
         * @param db
         * @param tabIndex
		 * 				表在表名数组中的位置
         */
        private void createTable(SQLiteDatabase db, int tabIndex) {
            // Same statement building as onCreate, for the single table at tabIndex.
            String sql = "CREATE TABLE " + tableNames[tabIndex] + " (";
            // 先分析表格，再分析其下字段
            for (int f = 0; f < columnNames[tabIndex].length; ++f) {
            	// 用字符串联合的方式写SQL语言
                sql += (columnNames[tabIndex][f] + " " + columnTypes[tabIndex][f]);
                sql += ",";
            }
            //因为每个属性后边多加了一个",",所以现在去掉，再加上")"，完成SQL语句
            sql = sql.substring(0, sql.length() - 1);
            sql += ")";
            db.execSQL(sql);
        }
        
        /**
         * 在表中添加字段的方法
         * 
         * @param db
         * @param tableName
         *            表名
         * @param columnName
         *            字段名
         * @param columnType
         *            字段类型
         */
        private void addColumn(SQLiteDatabase db, String tableName,
                String columnName, String columnType) {
			// For example "ALTER TABLE device_info ADD COLUMN barcode text". SQLite gives existing
			// rows the column's default, or null when it has none.
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN "
					+ columnName + " " + columnType;
            db.execSQL(sql);
        }
        

        /**
         * 回填指定列中为空的列，
         * 
         * @param db 
         * @param tableName 表名
         * @param values  列名所对应的填充值
         */
		private void backfillColumn(SQLiteDatabase db, String tableName,
				ContentValues values) {
			// Only the first entry's key forms the filter, while every entry in values is written.
			// values must hold at least one entry or next() throws. With case 2's single entry
			// this sets type to ALARM in alarm_info wherever type is null.
			Iterator<Map.Entry<String, Object>> iterator = values.valueSet()
					.iterator();
			Map.Entry<String, Object> entry = iterator.next();
			String sqlWhere = entry.getKey() + " is null";
			db.update(tableName, values, sqlWhere, null);
			// Empties the caller's ContentValues after the update.
			values.clear();

		}
    }
    /**
     * 私有构造方法，防止其它地方对其进行实例化
     */
    private DatabaseManager() {
    }
    /**
     * 静态方法，用来得到此实例，并完成其它相关操作
     * @return 此类的实例
     */
    public static synchronized DatabaseManager getInstance() {
    	// 如果实例为空
        if (instance == null) {
        	// 实例化此类
            instance = new DatabaseManager();
            // 从表格架构类中完成对表格及字段名、字段类型的初始化工作
            tableNames = TableSchema.getTableNames();
            columnNames = TableSchema.getColumnNames();
            columnTypes = TableSchema.getColumnTypes();
        }
        // 返回本类实例
        return instance;
    }

    /**
     * 得到可以写的SQLiteDatabase
     * @return 可写的SQLiteDatabase
     */
    public SQLiteDatabase getWritableDatabase() {
    	// The helper, and so the file name, is fixed on the first call; a later change of user
    	// takes effect only after close.
    	if (null == schemaHelper) {
            User user = LinkusApplication.getCurrentUser();
            String firmTableName = user == null ? null : user.uid;
            // With no current user or an empty uid nothing is opened and callers get null.
            if (TextUtils.isEmpty(firmTableName)) {
            	logger.e("DatabaseHelper database name is null");
            	return null;
            }
            logger.e("DatabaseHelper database name====" + firmTableName);
            schemaHelper = new SchemaOpenHelper(firmTableName,
                    LinkusApplication.getInstance());
        }
        // The first open creates or upgrades the file through the helper's callbacks; later calls
        // reuse the open handle.
        database = schemaHelper.getWritableDatabase();
        return database;
    }
    
    /**
     * 完成所有相关关闭操作
     */
    public void close() {
    	// 如果database不为空且已经打开，则关闭
        if (database != null && database.isOpen()) {
            // The database is closed before the helper, and each reference is nulled so a later
            // call reopens through a new helper.
            database.close();
            database = null;
        }
        
        if(schemaHelper != null){
        	schemaHelper.close();
        	schemaHelper = null;
        }
        // Clearing the singleton makes the next getInstance build a new manager and reload the
        // schema arrays.
        instance = null;
    }
    
}
