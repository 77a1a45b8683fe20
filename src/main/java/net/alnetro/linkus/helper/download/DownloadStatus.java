/*
 * Integer statuses kept in a download row's status column, plus toErrorCode, which turns a failed
 * status into a numeric error code for reporting.
 */
package net.alnetro.linkus.helper.download;

/**
 * Row statuses of a download. Like HTTP: 1xx not finished, 200 done, 4xx/5xx failed (an HTTP
 * error status from the server is kept as it is).
 */
public class DownloadStatus
{
	public static final int	STATUS_PENDING						= 190;
	public static final int	STATUS_RUNNING						= 192;
	public static final int	STATUS_PAUSED_BY_APP				= 193;
	/**
	 * the connection broke off; the download can be resumed from where it stopped
	 */
	public static final int	STATUS_WAITING_FOR_NETWORK			= 195;
	public static final int	STATUS_SUCCESS						= 200;
	public static final int	STATUS_FILE_ALREADY_EXISTS_ERROR	= 488;
	public static final int	STATUS_CANCELED						= 490;
	/**
	 * the file could not be written, or its MD5 did not match
	 */
	public static final int	STATUS_FILE_ERROR					= 492;
	public static final int	STATUS_UNHANDLED_HTTP_CODE			= 494;

	/**
	 * Error code of a failed status: HTTP errors as they are, the download's own ones as 1001 file
	 * error, 1002 unhandled HTTP code, 1009 file exists, 1000 anything else.
	 */
	public static long toErrorCode(int status)
	{
		// HTTP statuses 400-487 and 500-599 pass through unchanged, e.g. 404 stays 404; the 4xx
		// range stops at 488 because 488 and up are the download's own codes.
		if ((400 <= status && status < STATUS_FILE_ALREADY_EXISTS_ERROR) || (500 <= status && status < 600))
		{
			return status;
		}
		switch (status)
		{
		case STATUS_FILE_ERROR:
			return 1001;
		case STATUS_UNHANDLED_HTTP_CODE:
			return 1002;
		case STATUS_FILE_ALREADY_EXISTS_ERROR:
			return 1009;
		default:
			// Everything else lands here, including STATUS_CANCELED, so 490 gives 1000.
			return 1000;
		}
	}
}
