/*
 * Names the service class by a string, so this package needs no compile-time reference to it.
 */
package net.alnetro.linkus.helper;

import android.content.Context;
import android.content.Intent;

public class ConnectionHelper {
	/**
	 * Starts the app's core service again; its start runs the login recovery.
	 */
	public static void reconnect(Context context) {
		Intent intent = new Intent();
		intent.setClassName(context, "net.alnetro.lexy.service.CoreService");
		context.startService(intent);
	}
}
