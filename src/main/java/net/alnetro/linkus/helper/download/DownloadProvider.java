/*
 * Stores download records in one SQLite table and serves them through the ContentProvider
 * interface. Every operation first validates the Uri against the static matcher. For an id Uri,
 * where and whereArgs then add an _id condition and its argument, and every write ends by
 * notifying observers of the Uri used. The database file is opened lazily by the helper on the
 * first read or write, not in onCreate.
 */
package net.alnetro.linkus.helper.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * Keeps the download rows (content://net.alnetro.lexy.downloads/my_downloads and /all_downloads,
 * the same rows: all downloads are the app's own).
 */
public class DownloadProvider extends ContentProvider
{
	private static final String		TABLE				= "downloads";
	private static final int		DOWNLOADS			= 1;
	private static final int		DOWNLOAD_ID			= 2;
	/**
	 * Both path prefixes map to the same codes, so my_downloads/7 and all_downloads/7 reach the
	 * same row.
	 */
	private static final UriMatcher	matcher				= new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		String authority = DownloadsContract.myDownloadsUri.getAuthority();
		matcher.addURI(authority, "my_downloads", DOWNLOADS);
		matcher.addURI(authority, "my_downloads/#", DOWNLOAD_ID);
		matcher.addURI(authority, "all_downloads", DOWNLOADS);
		matcher.addURI(authority, "all_downloads/#", DOWNLOAD_ID);
	}

	private SQLiteOpenHelper		helper;

	@Override
	public boolean onCreate()
	{
		helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// SQLiteOpenHelper runs this only when the database file does not exist yet, so a
				// column added here alone does not reach databases already on a device.
				db.execSQL("CREATE TABLE " + TABLE + " (" + DownloadsContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ DownloadsContract.COLUMN_URI + " TEXT, " + DownloadsContract.COLUMN_DATA + " TEXT, "
						+ DownloadsContract.COLUMN_DESTINATION + " TEXT, " + DownloadsContract.COLUMN_TITLE + " TEXT, "
						+ DownloadsContract.COLUMN_DESCRIPTION + " TEXT, " + DownloadsContract.COLUMN_MIME_TYPE + " TEXT, "
						+ DownloadsContract.COLUMN_STATUS + " INTEGER, " + DownloadsContract.COLUMN_TOTAL_BYTES + " INTEGER, "
						+ DownloadsContract.COLUMN_CURRENT_BYTES + " INTEGER, " + DownloadsContract.COLUMN_VISIBILITY + " INTEGER, "
						+ DownloadsContract.COLUMN_CHECKSUM + " TEXT, " + DownloadsContract.COLUMN_OVERWRITE + " INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	/**
	 * The selection, narrowed to the row an id Uri names.
	 */
	private String where(Uri uri, String selection)
	{
		if (matcher.match(uri) != DOWNLOAD_ID)
		{
			return selection;
		}
		String byId = DownloadsContract._ID + "=?";
		// The caller's selection is wrapped in parentheses so an OR inside it cannot widen the
		// match past the id, and the id placeholder comes last to line up with the argument
		// whereArgs appends; "status=? OR status=?" on .../my_downloads/5 becomes "(status=? OR
		// status=?) AND _id=?".
		return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
	}

	private String[] whereArgs(Uri uri, String[] selectionArgs)
	{
		if (matcher.match(uri) != DOWNLOAD_ID)
		{
			return selectionArgs;
		}
		// The id goes after the caller's args: ["190","192"] with my_downloads/5 become
		// ["190","192","5"], and null args become just ["5"].
		String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
		args[args.length - 1] = String.valueOf(ContentUris.parseId(uri));
		return args;
	}

	private void check(Uri uri)
	{
		if (matcher.match(uri) == UriMatcher.NO_MATCH)
		{
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		check(uri);
		Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		// The cursor watches this Uri, so the notifyChange calls in insert, update and delete let
		// its observers reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		check(uri);
		// An id Uri is a single row (item type); the list paths are directories.
		return matcher.match(uri) == DOWNLOAD_ID ? "vnd.android.cursor.item/download" : "vnd.android.cursor.dir/download";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		check(uri);
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// Always built on myDownloadsUri, even when inserting through all_downloads;
		// SQLiteDatabase.insert returns -1 on error, so the result then ends in /-1.
		return ContentUris.withAppendedId(DownloadsContract.myDownloadsUri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		check(uri);
		int count = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
		// Notifies the Uri as given, so observers registered only under the other prefix are not
		// told, even though the rows are shared.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		check(uri);
		int count = helper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
