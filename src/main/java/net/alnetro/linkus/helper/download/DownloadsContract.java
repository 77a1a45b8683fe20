/*
 * Declares the content URIs and row column names of a download provider, plus status classifiers
 * that group codes by HTTP-style hundreds.
 */
package net.alnetro.linkus.helper.download;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URIs and status helpers for the download provider.
 */
public final class DownloadsContract implements BaseColumns
{
	/**
	 * URI of the caller's own downloads
	 */
	public static final Uri	myDownloadsUri				= Uri.parse("content://net.alnetro.lexy.downloads/my_downloads");
	/**
	 * URI of all downloads
	 */
	public static final Uri	allDownloadsUri				= Uri.parse("content://net.alnetro.lexy.downloads/all_downloads");

	/**
	 * Columns of a download row (besides _id)
	 */
	public static final String	COLUMN_URI					= "uri";
	public static final String	COLUMN_DATA					= "_data";
	public static final String	COLUMN_DESTINATION			= "destination";
	public static final String	COLUMN_TITLE				= "title";
	public static final String	COLUMN_DESCRIPTION			= "description";
	public static final String	COLUMN_MIME_TYPE			= "mimetype";
	public static final String	COLUMN_STATUS				= "status";
	public static final String	COLUMN_TOTAL_BYTES			= "total_bytes";
	public static final String	COLUMN_CURRENT_BYTES		= "current_bytes";
	public static final String	COLUMN_VISIBILITY			= "visibility";
	public static final String	COLUMN_CHECKSUM				= "checksum";
	public static final String	COLUMN_OVERWRITE			= "overwrite";

	/**
	 * Codes 100 through 199.
	 */
	public static boolean isInformational(int status)
	{
		return status >= 100 && status < 200;
	}

	/**
	 * For example, 200 gives true, while 199 and 300 give false.
	 */
	public static boolean isSuccess(int status)
	{
		return status >= 200 && status < 300;
	}

	/**
	 * Both 4xx and 5xx codes count as failure; 3xx codes such as 301 match none of the three
	 * helpers.
	 */
	public static boolean isFailure(int status)
	{
		return status >= 400 && status < 600;
	}
}
