/*
 * Maps content URIs onto three SQLite tables in DatabaseManager's writable database. Each table
 * has a collection URI and an item URI ending in a numeric row id. Each operation first resolves
 * the URI through the static UriMatcher to a table name and an optional id, and any other URI
 * throws IllegalArgumentException. It then gets the database, adds an _id filter for item URIs
 * and, after a write, notifies observers. Insert and bulkInsert accept only collection URIs.
 */
package net.alnetro.lexy.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import net.alnetro.lexy.db.DatabaseManager;
import net.alnetro.linkus.sdk.LinkusLogger;

/**
 * Exposes the alarm_info, roster_items and device_info tables under the net.alnetro.lexy authority.
 * Every branch except bulkInsert runs under one static LOCK.
 */
public class AlnetroProvider extends ContentProvider {

	/**
	 * Static, so it serializes calls across every provider instance in the process.
	 */
	private static final Object LOCK = new Object();
	private static UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Odd codes are collection URIs, and each following even code is the item URI for the same
	 * table.
	 */
	private static final int ALARM_INFO = 1;
	private static final int ALARM_INFO_ID = 2;
	private static final int ROSTER_ITEMS = 3;
	private static final int ROSTER_ITEMS_ID = 4;
	private static final int DEVICE_INFO = 5;
	private static final int DEVICE_INFO_ID = 6;


	static {
		URI_MATCHER.addURI("net.alnetro.lexy", "alarm_info", ALARM_INFO);
		// The # matches only a numeric path segment, which ContentUris.parseId later reads as the
		// row id.
		URI_MATCHER.addURI("net.alnetro.lexy", "alarm_info/#", ALARM_INFO_ID);
		URI_MATCHER.addURI("net.alnetro.lexy", "roster_items", ROSTER_ITEMS);
		URI_MATCHER.addURI("net.alnetro.lexy", "roster_items/#", ROSTER_ITEMS_ID);
		URI_MATCHER.addURI("net.alnetro.lexy", "device_info", DEVICE_INFO);
		URI_MATCHER.addURI("net.alnetro.lexy", "device_info/#", DEVICE_INFO_ID);
	}

	LinkusLogger LOG = LinkusLogger.getLogger(AlnetroProvider.class.getSimpleName());


	@Override
	public boolean onCreate() {
		// Nothing to set up, because each call fetches the database from DatabaseManager.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		// -1 marks a collection URI. A matched item URI overwrites it with a non-negative id.
		long itemId = -1;
		String table = null;
		
		switch (URI_MATCHER.match(uri))
		{
			case ALARM_INFO:
				table = "alarm_info";
				break;			
			case ALARM_INFO_ID:
				table = "alarm_info";
				itemId = ContentUris.parseId(uri);
				break;
			case ROSTER_ITEMS:
				table = "roster_items";
				break;
			case ROSTER_ITEMS_ID:
				table = "roster_items";
				itemId = ContentUris.parseId(uri);
				break;
			case DEVICE_INFO:
				table = "device_info";
				break;
			case DEVICE_INFO_ID:
				table = "device_info";
				itemId = ContentUris.parseId(uri);
				break;
			default:
				throw new IllegalArgumentException("未知Uri:" + uri);
		}

		if(table == null)
			return null;

		synchronized (LOCK) 
		{
			// The writable database is used even for reads. A null database is logged and yields a
			// null cursor.
			SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
			if(db == null){
				LOG.e("query failed , db is null...");
				return null;
			}
			if(itemId == -1){
				result = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
			}else{
				// The id is concatenated into the SQL. The caller's selection is ANDed on, and its
				// selectionArgs still bind only placeholders inside that selection. For example,
				// roster_items/7 with "type=?" gives "_id=7 and (type=?)".
				String selection2 = "_id=" + itemId;
				if(selection != null && !selection.equals("")){
					selection2 += " and (" + selection + ")";
				}
				result = db.query(table, projection, selection2, selectionArgs, null, null, sortOrder);
			}			
		}	
		return result;
	}

	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result = -1;
		long itemId = -1;
		String table = null;
		switch (URI_MATCHER.match(uri))
		{
			case ALARM_INFO:
				table = "alarm_info";
				break;			
			case ALARM_INFO_ID:
				table = "alarm_info";
				itemId = ContentUris.parseId(uri);
				break;
			case ROSTER_ITEMS:
				table = "roster_items";
				break;
			case ROSTER_ITEMS_ID:
				table = "roster_items";
				itemId = ContentUris.parseId(uri);
				break;
			case DEVICE_INFO:
				table = "device_info";
				break;
			case DEVICE_INFO_ID:
				table = "device_info";
				itemId = ContentUris.parseId(uri);
				break;
			default:
				throw new IllegalArgumentException("未知Uri:" + uri);
		}

		if(table == null)
			return 0;
		
		synchronized (LOCK) 
		{
			SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
			if(db == null){
				LOG.e("update failed , db is null...");
				// -1 separates a missing database from zero rows updated.
				return -1;
			}
			if(itemId == -1){
				result = db.update(table, values, selection, selectionArgs);
			}else{
				String selection2 = "_id=" + itemId;
				if(selection != null && !selection.equals("")){
					selection2 += " and (" + selection + ")";
				}
				result = db.update(table, values, selection2, selectionArgs);
			}			
			// Observers get the request URI even when no row changed.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return result;
	}
	
	@Override
	public String getType(Uri uri) {
		// Collection URIs get a dir type and item URIs an item type, each ending in the table
		// name.
		String result = "";
		switch (URI_MATCHER.match(uri))
		{
			case ALARM_INFO:
				result = "vnd.android.cursor.dir/alarm_info";
            	break;
			case ALARM_INFO_ID:
				result = "vnd.android.cursor.item/alarm_info";
                break;
			case ROSTER_ITEMS:
				result = "vnd.android.cursor.dir/roster_items";
				break;
			case ROSTER_ITEMS_ID:
				result = "vnd.android.cursor.item/roster_items";
				break;
			case DEVICE_INFO:
				result = "vnd.android.cursor.dir/device_info";
				break;
			case DEVICE_INFO_ID:
				result = "vnd.android.cursor.item/device_info";
				break;
			default:
				throw new IllegalArgumentException("未知Uri:" + uri);
		}
		
		return result;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		String table = null;
		// Item URIs are rejected here. For example, alarm_info/5 falls to default and throws.
		switch (URI_MATCHER.match(uri))
		{
			case ALARM_INFO:
				table = "alarm_info";
				break;
			case ROSTER_ITEMS:
				table = "roster_items";
				break;
			case DEVICE_INFO:
				table = "device_info";
				break;
			default:
				throw new IllegalArgumentException("未知Uri:" + uri);
		}
		
		if(table == null)
			return null;
		
		synchronized (LOCK) {
			SQLiteDatabase db =DatabaseManager.getInstance().getWritableDatabase();
			if(db == null){
				LOG.e("insert failed , db is null...");
				return null;
			}
			// Passing "_id" as the null-column hack lets an empty ContentValues still insert a
			// row. The insert returns -1 on failure.
			long id = db.insert(table, "_id", values);
			// Only a positive row id produces a URI. For example, a new row 12 in roster_items
			// returns roster_items/12, and observers are notified of that item URI. On failure
			// null is returned and nothing is notified.
			if(id > 0){
				result = ContentUris.withAppendedId(uri, id);
				getContext().getContentResolver().notifyChange(result, null);
			}
		}
		return result;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int result = 0;
		String table = null;
		
		switch (URI_MATCHER.match(uri))
		{
			case ALARM_INFO:
				table = "alarm_info";
				break;
			case ROSTER_ITEMS:
				table = "roster_items";
				break;
			case DEVICE_INFO:
				table = "device_info";
				break;
			default:
				throw new IllegalArgumentException("未知Uri:" + uri);
		}
		
		if(table == null)
			return 0;
		
		SQLiteDatabase db =DatabaseManager.getInstance().getWritableDatabase();
		if(db == null){
			LOG.e("bulkInsert failed , db is null...");
			return -1;
		}
		// The rows commit together. A failed row throws SQLException, endTransaction in finally
		// rolls back the earlier rows, and the exception reaches the caller.
		db.beginTransaction();
		try {
			int count = values.length;
			for (int i = 0; i < count; i++) {
				// Unlike insert, no null-column hack is given here, so an empty ContentValues
				// fails and aborts the whole batch.
				long row = db.insert(table, null, values[i]);
				if (row <= 0) {
					throw new SQLException("Failed to insert row into " + uri);
				}
			}
			db.setTransactionSuccessful();
			// Notification and the count come only after every row succeeded. An empty array
			// commits nothing and returns 0.
			getContext().getContentResolver().notifyChange(uri, null);
			result = values.length;
		} finally {
			db.endTransaction();
		}
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;
		long itemId = -1;
		String table = null;

		switch (URI_MATCHER.match(uri))
		{
			case ALARM_INFO:
				table = "alarm_info";
				break;			
			case ALARM_INFO_ID:
				table = "alarm_info";
				itemId = ContentUris.parseId(uri);
				break;
			case ROSTER_ITEMS:
				table = "roster_items";
				break;
			case ROSTER_ITEMS_ID:
				table = "roster_items";
				itemId = ContentUris.parseId(uri);
				break;
			case DEVICE_INFO:
				table = "device_info";
				break;
			case DEVICE_INFO_ID:
				table = "device_info";
				itemId = ContentUris.parseId(uri);
				break;
			default:
				throw new IllegalArgumentException("未知Uri:" + uri);
		}

		if(table == null)
			return 0;
		
		synchronized (LOCK) 
		{
			SQLiteDatabase db = DatabaseManager.getInstance().getWritableDatabase();
			if(db == null){
				LOG.e("delete failed , db is null...");
				return -1;
			}
			// The branch order is reversed compared with query and update, but it builds the same
			// _id filter.
			if(itemId != -1){
				String selection2 = "_id=" + itemId;
				if(selection != null && !selection.equals("")){
					selection2 += " and (" + selection + ")";
				}
				result = db.delete(table, selection2, selectionArgs);
			}else{
				result = db.delete(table, selection, selectionArgs);
			}			
			// The request URI is notified even when zero rows were deleted.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return result;
	}
}
