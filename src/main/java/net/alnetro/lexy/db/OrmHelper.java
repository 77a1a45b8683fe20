/*
 * Opens the AlnetroNet.db file through SQLiteOpenHelper and lets ORMLite work on it through an
 * AndroidConnectionSource built over this helper. On first creation the SkinInfo table is made
 * from its annotated class. On any version change that table is dropped and made again, so its
 * rows do not survive an upgrade. Both callbacks give ORMLite the database the framework passed in
 * as a special connection, then remove it. Table work therefore runs on that handle rather than
 * asking the helper for a database while it is still opening one. getDao returns ORMLite's
 * registered DAO for a class or creates one.
 */
package net.alnetro.lexy.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.DatabaseTableConfigUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.alnetro.lexy.bean.SkinInfo;
import net.alnetro.linkus.sdk.LinkusLogger;

/**
 * ORMLite-backed helper for AlnetroNet.db; at present it only manages the SkinInfo table.
 */
public class OrmHelper extends SQLiteOpenHelper {
    // name of the database file
    private static final String DATABASE_NAME = "AlnetroNet.db";
    // any time you make changes to your database objects, you may have to
    // increase the database version
    private static final int DATABASE_VERSION = 2;

    private static LinkusLogger logger = LinkusLogger.getLogger(OrmHelper.class.getSimpleName());

    /**
     * 用来操作Android的数据库
     */
    protected AndroidConnectionSource connectionSource;



    /**
     * The connection source only wraps this helper; no database is opened until ORMLite first
     * needs a connection.
     */
    public OrmHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        connectionSource = new AndroidConnectionSource(this);
    }

    /**
     * 创建表
     */
    @Override
    public void onCreate(SQLiteDatabase sqliteDb) {
        // A special connection that is already set is reused and left alone. clearSpecial records
        // whether this call saved its own, so only that one is cleared.
        DatabaseConnection conn = connectionSource.getSpecialConnection();
        boolean clearSpecial = false;
        if (conn == null) {
            conn = new AndroidDatabaseConnection(sqliteDb, true);
            try {
                connectionSource.saveSpecialConnection(conn);
                clearSpecial = true;
            } catch (SQLException e) {
                // onCreate cannot throw the checked SQLException, so it is wrapped.
                throw new IllegalStateException("Could not save special connection", e);
            }
        }

        try {
            createTables();
        } finally {
            // Runs even if table creation throws, so a connection saved here does not outlive the
            // callback.
            if (clearSpecial) {
                connectionSource.clearSpecialConnection(conn);
            }
        }

    }

    /**
     * 在数据库版本号有升级变化时调用
     */
    @Override
    public final void onUpgrade(SQLiteDatabase sqliteDb, int oldVersion, int newVersion) {
        DatabaseConnection conn = connectionSource.getSpecialConnection();
        boolean clearSpecial = false;
        if (conn == null) {
            conn = new AndroidDatabaseConnection(sqliteDb, true);
            try {
                connectionSource.saveSpecialConnection(conn);
                clearSpecial = true;
            } catch (SQLException e) {
                throw new IllegalStateException("Could not save special connection", e);
            }
        }

        try {
            // Every upgrade, whatever the two versions are, drops and recreates SkinInfo.
            recreateTables(oldVersion, newVersion);
        } finally {
            if (clearSpecial) {
                connectionSource.clearSpecialConnection(conn);
            }
        }

    }

    @Override
    public void close() {
        super.close();
    }

    private void createTables() {
        try {
            Log.i(OrmHelper.class.getName(), "onCreate");

            // Creates the table from SkinInfo's annotations; a failure aborts the open through the
            // RuntimeException below.
            TableUtils.createTable(connectionSource, SkinInfo.class);

        } catch (SQLException e) {
            Log.e(OrmHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    private void recreateTables(int oldVersion, int newVersion) {
        try {
            Log.i(OrmHelper.class.getName(), "onUpgrade");

            // The true flag makes ORMLite ignore errors from the drop, so a missing table does not
            // stop the recreate.
            TableUtils.dropTable(connectionSource, SkinInfo.class, true);

            // after we drop the old databases, we create the new ones
            createTables();
        } catch (SQLException e) {
            Log.e(OrmHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }





    /**
     * D is chosen by the caller through an unchecked cast and assumes a Long id. A DAO already
     * registered with DaoManager is returned as is. Otherwise one is built from the table config
     * read off the class's annotations, or from the class itself when none is found. A
     * SQLException is logged and null is returned.
     */
    public <D extends Dao<T, Long>, T> D getDao(Class<T> clazz) {
        D dao = DaoManager.lookupDao(connectionSource, clazz);

        if (null == dao) {
            try {
                DatabaseTableConfig config = DatabaseTableConfigUtil.fromClass(connectionSource, clazz);
                if (config == null) {
                    dao = (D) DaoManager.createDao(connectionSource, clazz);
                } else {
                    dao = (D) DaoManager.createDao(connectionSource, config);
                }
            } catch (SQLException e) {
                logger.e(e);
            }

        }

        return dao;
    }

}
