/*
 * Filters a permission list down to the ones not yet granted. It then either asks the system for
 * them or tells a PermissionCallback which path to take. getDeniedPermissions is the shared step
 * behind hasPermissions, requestDeniedPermissions and checkAndRequestPermissions.
 * checkAndRequestPermissions never requests by itself: the callback decides whether to call
 * requestDeniedPermissions or to show a rationale first.
 */
package net.alnetro.linkus.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks and requests.
 */
public class PermissionUtils {

	/**
	 * Told the outcome of checkAndRequestPermissions.
	 */
	public interface PermissionCallback {
		void onAllPermissionsGranted();

		/**
		 * Denied ones the system may still ask for.
		 */
		void onRequestPermissions(String... permissions);

		/**
		 * Denied ones the user should be told about (or sent to the app settings for).
		 */
		void onShowRationale(String... permissions);
	}

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasPermissions(Context context, String[] permissions) {
		// An empty array has no denied entries, so it counts as all granted.
		return getDeniedPermissions(context, permissions).length == 0;
	}

	private static String[] getDeniedPermissions(Context context, String[] permissions) {
		List<String> denied = new ArrayList<String>();
		for (String permission : permissions) {
			if (!hasPermission(context, permission)) {
				denied.add(permission);
			}
		}
		return denied.toArray(new String[denied.size()]);
	}

	/**
	 * Asks the system only for those not granted yet; the result comes to the activity's
	 * onRequestPermissionsResult with requestCode.
	 */
	public static void requestDeniedPermissions(Activity activity, String[] permissions, int requestCode) {
		String[] denied = getDeniedPermissions(activity, permissions);
		// Nothing is requested when all are granted, so onRequestPermissionsResult is not called
		// in that case.
		if (denied.length > 0) {
			ActivityCompat.requestPermissions(activity, denied, requestCode);
		}
	}

	public static void checkAndRequestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
		String[] denied = getDeniedPermissions(activity, permissions);
		if (denied.length == 0) {
			callback.onAllPermissionsGranted();
			return;
		}
		List<String> rationale = new ArrayList<String>();
		for (String permission : denied) {
			// shouldShowRequestPermissionRationale is false both before the first request and
			// after a denial with "don't ask again", so both cases end in onRequestPermissions.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				rationale.add(permission);
			}
		}
		// If any denied permission wants a rationale, only those are passed on and the others go
		// unreported. Denied CAMERA and STORAGE with a rationale only for CAMERA gives
		// onShowRationale(CAMERA).
		if (rationale.isEmpty()) {
			callback.onRequestPermissions(denied);
		} else {
			callback.onShowRationale(rationale.toArray(new String[rationale.size()]));
		}
	}

	public static void openAppSettings(Activity activity) {
		// Hands on to FileOpener.openAppSettings.
		FileOpener.openAppSettings(activity);
	}
}
