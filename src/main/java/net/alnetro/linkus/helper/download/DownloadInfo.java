/*
 * Mirrors one DownloadsContract row as public fields. fromCursor reads every column by name, and
 * toContentValues writes them back for an insert or update. DownloadManager uses them in pairs:
 * enqueue inserts toContentValues and query reads fromCursor. _id and speed are never written: the
 * id comes from the insert's Uri, and speed lives only in memory on the running thread's copy.
 */
package net.alnetro.linkus.helper.download;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One download as its row holds it, plus the current speed while it runs.
 */
public class DownloadInfo
{
	/**
	 * Row id the provider assigns on insert; 0 until then.
	 */
	public long		_id;
	/**
	 * Source URL as text. Its last path segment names the file.
	 */
	public String	uri;
	/**
	 * local file path
	 */
	public String	_data;
	/**
	 * folder the file goes into
	 */
	public String	destination;
	public String	title;
	public String	description;
	public String	mimeType;
	/**
	 * row status, see DownloadStatus
	 */
	public int		status;
	/**
	 * -1 while the size is unknown
	 */
	public long		totalBytes	= -1;
	public long		currentBytes;
	/**
	 * bytes per second
	 */
	public long		speed;
	/**
	 * 0: shown in the notification bar; 2: hidden
	 */
	public int		visibility	= 2;
	public boolean	openView;
	/**
	 * MD5 (hex) the finished file must have; null or empty for no check
	 */
	public String	checksum;
	/**
	 * Whether an existing file of the same name may be replaced; stored as 1 or 0.
	 */
	public boolean	overwrite;

	/**
	 * Uses getColumnIndexOrThrow, so a cursor projected to fewer columns throws
	 * IllegalArgumentException instead of giving defaults. speed stays 0 here.
	 */
	static DownloadInfo fromCursor(Cursor c)
	{
		DownloadInfo info = new DownloadInfo();
		info._id = c.getLong(c.getColumnIndexOrThrow(DownloadsContract._ID));
		info.uri = c.getString(c.getColumnIndexOrThrow(DownloadsContract.COLUMN_URI));
		info._data = c.getString(c.getColumnIndexOrThrow(DownloadsContract.COLUMN_DATA));
		info.destination = c.getString(c.getColumnIndexOrThrow(DownloadsContract.COLUMN_DESTINATION));
		info.title = c.getString(c.getColumnIndexOrThrow(DownloadsContract.COLUMN_TITLE));
		info.description = c.getString(c.getColumnIndexOrThrow(DownloadsContract.COLUMN_DESCRIPTION));
		info.mimeType = c.getString(c.getColumnIndexOrThrow(DownloadsContract.COLUMN_MIME_TYPE));
		info.status = c.getInt(c.getColumnIndexOrThrow(DownloadsContract.COLUMN_STATUS));
		info.totalBytes = c.getLong(c.getColumnIndexOrThrow(DownloadsContract.COLUMN_TOTAL_BYTES));
		info.currentBytes = c.getLong(c.getColumnIndexOrThrow(DownloadsContract.COLUMN_CURRENT_BYTES));
		info.visibility = c.getInt(c.getColumnIndexOrThrow(DownloadsContract.COLUMN_VISIBILITY));
		info.checksum = c.getString(c.getColumnIndexOrThrow(DownloadsContract.COLUMN_CHECKSUM));
		// Any non-zero integer reads back as true.
		info.overwrite = c.getInt(c.getColumnIndexOrThrow(DownloadsContract.COLUMN_OVERWRITE)) != 0;
		return info;
	}

	/**
	 * _id is left out, so the same values serve for an insert, where the provider assigns the id.
	 */
	ContentValues toContentValues()
	{
		ContentValues values = new ContentValues();
		values.put(DownloadsContract.COLUMN_URI, uri);
		values.put(DownloadsContract.COLUMN_DATA, _data);
		values.put(DownloadsContract.COLUMN_DESTINATION, destination);
		values.put(DownloadsContract.COLUMN_TITLE, title);
		values.put(DownloadsContract.COLUMN_DESCRIPTION, description);
		values.put(DownloadsContract.COLUMN_MIME_TYPE, mimeType);
		values.put(DownloadsContract.COLUMN_STATUS, status);
		values.put(DownloadsContract.COLUMN_TOTAL_BYTES, totalBytes);
		values.put(DownloadsContract.COLUMN_CURRENT_BYTES, currentBytes);
		values.put(DownloadsContract.COLUMN_VISIBILITY, visibility);
		values.put(DownloadsContract.COLUMN_CHECKSUM, checksum);
		values.put(DownloadsContract.COLUMN_OVERWRITE, overwrite ? 1 : 0);
		return values;
	}

	@Override
	public String toString()
	{
		// While the size is unknown the total prints as -1, as in 2048/-1 bytes.
		return "DownloadInfo{_id=" + _id + ", uri=" + uri + ", _data=" + _data + ", status=" + status
				+ ", " + currentBytes + "/" + totalBytes + " bytes, speed=" + speed + ", description="
				+ description + "}";
	}
}
