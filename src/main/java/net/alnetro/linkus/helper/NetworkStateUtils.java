/*
 * Reads connectivity through the system ConnectivityManager: whether the active network is
 * connected, whether it is Wi-Fi, and the Wi-Fi state as an enum ordinal.
 */
package net.alnetro.linkus.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateUtils {
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// A missing service or no active network counts as unavailable.
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Wi-Fi network state: 0 connecting, 1 connected, 2 suspended, 3 disconnecting, 4 disconnected,
	 * 5 unknown (the order of NetworkInfo.State).
	 */
	public static int getWifiState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A missing service or missing Wi-Fi NetworkInfo falls back to the UNKNOWN ordinal, so
		// callers always get an int.
		return info == null ? NetworkInfo.State.UNKNOWN.ordinal() : info.getState().ordinal();
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
