/*
 * Turns a LinkusException into text for the user, mostly by mapping its code to a string resource.
 * With a null context the exception's own message comes back unchanged. Otherwise known codes pick
 * a resource, some append the original message after a colon, and any other code is tried as a
 * resource id itself.
 */
package net.alnetro.linkus.helper.app;

import android.content.Context;

import net.alnetro.linkus.helper.AppResources;
import net.alnetro.linkus.sdk.LinkusException;

public class ErrorMessages {
	/**
	 * The error must not be null, because its message is read before any check.
	 */
	public static String getErrorMessage(LinkusException error, Context ctx) {
		String errorMsg = error.getMessage();
		if (ctx != null) {
			int errorCode = error.getCode();
			switch (errorCode) {
			// 客户端自定义错误
			case -1013:
				errorMsg = ctx.getString(AppResources.string.not_authenticated);
				break;
			case 1006:
				errorMsg = ctx.getString(AppResources.string.sdcard_full);
				break;
			case 1007:
				errorMsg = ctx.getString(AppResources.string.sdcard_not_found);
				break;
			case 1009:
				errorMsg = ctx.getString(AppResources.string.file_already_exists);
				break;
			case -1008:
				errorMsg = ctx.getString(AppResources.string.lable_conflict_error);
				break;
			case -1012:
			case -1005:
				errorMsg = ctx.getString(AppResources.string.server_unavailable);
				break;
			case -1000:
				// The original message follows a colon: message "x" yields the resource text, then
				// ":x"; a null message is appended as "null".
				errorMsg = ctx.getString(AppResources.string.unknown_exception) + ":" + errorMsg;
				break;
			case -1006:
				// Unlike the other appending cases, this one adds the message only when it has
				// text.
				if (errorMsg == null || errorMsg.length() == 0) {
					errorMsg = ctx.getString(AppResources.string.device_add_err);
				} else {
					errorMsg = ctx.getString(AppResources.string.device_add_err) + ":" + errorMsg;
				}
				break;
			case -1002:
				errorMsg = ctx.getString(AppResources.string.network_error);
				break;
			case -1003:
				errorMsg = ctx.getString(AppResources.string.parse_err);
				break;
			case -1004:
				errorMsg = ctx.getString(AppResources.string.no_data);
				break;
			case -1010:
				errorMsg = ctx.getString(AppResources.string.get_data_err) + ":" + errorMsg;
				break;
			case -1011:
				errorMsg = ctx.getString(AppResources.string.set_data_err) + ":" + errorMsg;
				break;
			case -1018:
				errorMsg = ctx.getString(AppResources.string.device_control_unautherized);
				break;
			case -1017:
				errorMsg = ctx.getString(AppResources.string.invalid_version);
				break;
			case -1015:
				errorMsg = ctx.getString(AppResources.string.device_connect_err);
				break;
			case -1009:
				errorMsg = ctx.getString(AppResources.string.kickout);
				break;
			case -1007:
				errorMsg = ctx.getString(AppResources.string.wrong_account_or_password);
				break;
			// 服务器返回的错误
			case 500:
				errorMsg = ctx.getString(AppResources.string.server_err);
				break;
			case 503:
				errorMsg = ctx.getString(AppResources.string.server_unavailable);
				break;
			case 415:
				errorMsg = ctx.getString(AppResources.string.unsupport_media_type);
				break;
			case 404:
				errorMsg = ctx.getString(AppResources.string.not_found);
				break;
			case 403:
				errorMsg = ctx.getString(AppResources.string.forbidden);
				break;
			case -1014:
				errorMsg = ctx.getString(AppResources.string.server_response_timeout);
				break;
			default:
				try {
					// The code is tried as a string resource id. If that lookup throws, the
					// exception is swallowed and errorMsg keeps the exception's own message.
					errorMsg = ctx.getString(error.getCode());
				} catch (Exception e) {
				}
				// Used only when nothing usable was found. For example, an unknown code 1234 with
				// a null message gives the unknown_exception text, then ":1234  null".
				if (errorMsg == null || errorMsg.length() == 0) {
					errorMsg = ctx.getString(AppResources.string.unknown_exception) + ":"
							+ error.getCode() + "  " + error.getMessage();
				}
				break;
			}
		}
		return errorMsg;
	}
}
