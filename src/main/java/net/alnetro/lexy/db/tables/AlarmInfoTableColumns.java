/*
 * Holds the column names of a table of alarm and invitation events per device, with read and
 * dispose state and invitation details; BaseTableColumns.listColumns reads every public String
 * constant here, plus the inherited _id, as the table's columns.
 */
package net.alnetro.lexy.db.tables;

import java.io.Serializable;

/*
 * 用于存储报警和邀请rosterItem的时间类型显示
 */
public class AlarmInfoTableColumns extends BaseTableColumns implements Serializable {
	// 来自于哪个摄像机
	public static final String KEY_DEVICE_JID = "device_jid";
    // 事件的类型
	public static final String KEY_TYPE = "type";
	public static final String KEY_TIME = "time";
	public static final String KEY_TEXT = "text";
	public static final String KEY_READ = "read";
	//  是是否处理了（只有被邀请人才有这样的次状态）dispose:1 未处理，0，已处理。
	public static final String KEY_DISPOSE = "dispose_type";
	
	public static final String KEY_INVITE_NICKNAME = "invite_nickname";
	public static final String KEY_INVITE_UID = "invite_uid";
	public static final String KEY_DEV_NICKNAME = "dev_nickname";
	public static final String KEY_AUTH = "auth";
}
