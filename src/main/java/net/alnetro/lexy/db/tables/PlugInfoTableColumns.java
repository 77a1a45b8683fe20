/*
 * Column names for a per-device table of time and text entries, plus the inherited _id.
 */
package net.alnetro.lexy.db.tables;

import java.io.Serializable;

public class PlugInfoTableColumns extends BaseTableColumns implements Serializable {

	public static final String KEY_DEVICE_JID = "device_jid";
	public static final String KEY_TIME = "time";
	public static final String KEY_TEXT = "text";
}
