/*
 * Prebuilt content URIs for the net.alnetro.lexy provider, with paths matching the tables
 * registered in its UriMatcher.
 */
package net.alnetro.lexy.provider;

import android.net.Uri;

public class AlnetroUris {

	public static final Uri ALARM_INFO_URI = Uri.parse("content://net.alnetro.lexy/alarm_info");
	public static final Uri ALARM_INFO_ID_URI = Uri.parse("content://net.alnetro.lexy/alarm_info/#");
	
	public static final Uri ROSTER_ITEMS_URI = Uri.parse("content://net.alnetro.lexy/roster_items");
	public static final Uri ROSTER_ITEMS_ID_URI = Uri.parse("content://net.alnetro.lexy/roster_items/#");

	public static final Uri DEVICE_INFO_URI = Uri.parse("content://net.alnetro.lexy/device_info");
}
