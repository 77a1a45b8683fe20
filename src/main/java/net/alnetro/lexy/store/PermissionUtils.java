/*
 * Keeps app code independent of the helper package's class name; no method adds checks or state.
 */
package net.alnetro.lexy.store;

import android.app.Activity;
import android.content.Context;

/**
 * The app's name for the helper's runtime permission checks; each call hands on to
 * net.alnetro.linkus.helper.PermissionUtils.
 */
public class PermissionUtils {

	/**
	 * Extends the helper's callback type so an app callback can be handed straight to the helper's
	 * checkAndRequestPermissions without conversion.
	 */
	public interface PermissionCallback extends net.alnetro.linkus.helper.PermissionUtils.PermissionCallback {
	}

	public static boolean hasPermission(Context context, String permission) {
		return net.alnetro.linkus.helper.PermissionUtils.hasPermission(context, permission);
	}

	/**
	 * requestCode comes back in the activity's permission result callback, so it must match what
	 * that callback checks.
	 */
	public static void requestDeniedPermissions(Activity activity, String[] permissions, int requestCode) {
		net.alnetro.linkus.helper.PermissionUtils.requestDeniedPermissions(activity, permissions, requestCode);
	}

	public static void checkAndRequestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
		net.alnetro.linkus.helper.PermissionUtils.checkAndRequestPermissions(activity, permissions, callback);
	}

	public static void openAppSettings(Activity activity) {
		net.alnetro.linkus.helper.PermissionUtils.openAppSettings(activity);
	}
}
