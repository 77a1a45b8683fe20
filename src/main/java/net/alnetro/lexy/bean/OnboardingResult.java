/*
 * Serializable report of one device onboarding attempt: app and phone details, user identity,
 * router and device network identifiers, the onboarding method label and an error code with its
 * message. initSystemInfo fills the app, phone and user fields from the Context, Build and the
 * current user held by LinkusApplication; the network fields and the result are set by callers.
 * Error codes count down from 0 for success.
 */
package net.alnetro.lexy.bean;

import android.content.Context;
import android.os.Build;

import java.io.Serializable;

import net.alnetro.lexy.LinkusApplication;
import net.alnetro.linkus.helper.FileOpener;

public class OnboardingResult implements Serializable
{
	public String app_name;
	public String app_version;
	public String phone_model;
	public String phone_os_version;
	public String uid;
	public String mobile;
	public String router_ssid;
	public String router_mac;
	public String dev_ssid;
	public String dev_jid;
	public int err_code;
	public String err_msg;
	public String onboarding;
	
	public static String ONBOARDING_MULTICAST = "组播";
	public static String ONBOARDING_BROADCAST = "广播";
	public static String ONBOARDING_DIRECT = "直连";

	
	/**
	 * Each code is one less than the one before it, so TIMEOUT is -1, DEVICE_INFO_IS_NULL is -2,
	 * and so on down to HANDSHAKE_UNEXECUTED at -9. These statics are not final, so reassigning
	 * one at runtime leaves the codes already derived from it unchanged.
	 */
	public static int ERROR_CODE_SUCCESS = 0;
	public static int ERROR_CODE_TIMEOUT = ERROR_CODE_SUCCESS - 1;
	public static int ERROR_CODE_DEVICE_INFO_IS_NULL = ERROR_CODE_TIMEOUT - 1;
	public static int ERROR_CODE_ADDRESS_BIND_FAIL = ERROR_CODE_DEVICE_INFO_IS_NULL - 1;
	public static int ERROR_CODE_ADDRESS_GET_FAIL = ERROR_CODE_ADDRESS_BIND_FAIL - 1;
	public static int ERROR_CODE_QUERY_DEVICE_TIMEOUT = ERROR_CODE_ADDRESS_GET_FAIL - 1;
	public static int ERROR_CODE_GET_PHONE_IP_FAIL = ERROR_CODE_QUERY_DEVICE_TIMEOUT - 1;
	public static int ERROR_CODE_QUERY_DEVICE_PARAMS_PARSE_FAIL = ERROR_CODE_GET_PHONE_IP_FAIL - 1;
	public static int ERROR_CODE_DIRECT_ONBOARDING_UNEXECUTED = ERROR_CODE_QUERY_DEVICE_PARAMS_PARSE_FAIL - 1;
	public static int ERROR_CODE_HANDSHAKE_UNEXECUTED = ERROR_CODE_DIRECT_ONBOARDING_UNEXECUTED - 1;
	
	public void initSystemInfo(Context context)
	{
		// Both the name and the version are looked up for this app's own package.
		app_name = FileOpener.getAppName(context, context.getPackageName());
		app_version = FileOpener.getAppVersion(context, context.getPackageName());
		phone_model = Build.MODEL;
		phone_os_version = Build.VERSION.RELEASE;
		mobile = LinkusApplication.getCurrentUser().mobile;
		uid = LinkusApplication.getCurrentUser().uid;
	}
}
