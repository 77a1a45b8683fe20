/*
 * Static helpers that build intents and pass them through start, plus lookups of package
 * information. openFile works out the MIME type from the file extension. It shares the file
 * through FileProvider on Android 7 and later, and as a file URI before that. The package queries
 * share getPackageInfo, which turns a missing package into null, so each public getter returns
 * null or 0 instead of throwing.
 */
package net.alnetro.linkus.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Opens system screens and files, and reads facts about installed packages. Intents carry
 * FLAG_ACTIVITY_NEW_TASK because callers often pass the application context.
 */
public class FileOpener {

	private static void start(Context context, Intent intent) {
		// Starting an activity from a non-activity context without this flag throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void openNetworkSettings(Context context) {
		start(context, new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	public static void openWifiSettings(Context context) {
		start(context, new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	public static void openAppSettings(Context context) {
		// A package URI for this app selects its own details screen.
		start(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null)));
	}

	public static void callPhone(Context context, String number) {
		// ACTION_CALL places the call at once and needs the CALL_PHONE permission; ACTION_DIAL
		// below only fills in the dialer.
		start(context, new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
	}

	public static void dialPhone(Context context, String number) {
		start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	/**
	 * Opens the file with the app that handles its type (an APK goes to the installer). From
	 * Android 7 on the file is shared through the app's FileProvider.
	 */
	public static void openFile(Context context, String path) {
		File file = new File(path);
		// Takes the extension from the file's URI form, e.g. "pdf" for a path ending in ".pdf".
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		// Unknown extensions give a null type, and the intent then carries none.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if ("apk".equalsIgnoreCase(extension)) {
			type = "application/vnd.android.package-archive";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (Build.VERSION.SDK_INT >= 24) {
			// Android 7 and later reject file URIs in intents; the authority must match a
			// FileProvider declared by the app whose paths cover this file, otherwise
			// getUriForFile throws.
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
			intent.setDataAndType(uri, type);
			// Lets the receiving app read the content URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setDataAndType(Uri.fromFile(file), type);
		}
		start(context, intent);
	}

	/**
	 * Null when the package is not installed.
	 */
	private static PackageInfo getPackageInfo(Context context, String pkg) {
		try {
			// Flag 0 asks only for the basic package details.
			return context.getPackageManager().getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getVersionName(Context context, String pkg) {
		PackageInfo info = getPackageInfo(context, pkg);
		return info == null ? null : info.versionName;
	}

	/**
	 * 0 when the package is not installed.
	 */
	public static int getVersionCode(Context context, String pkg) {
		PackageInfo info = getPackageInfo(context, pkg);
		return info == null ? 0 : info.versionCode;
	}

	public static String getAppVersion(Context context, String pkg) {
		return getVersionName(context, pkg);
	}

	public static String getAppLabel(Context context, String pkg) {
		PackageInfo info = getPackageInfo(context, pkg);
		// loadLabel gives the app's displayed name in the current locale.
		return info == null ? null : info.applicationInfo.loadLabel(context.getPackageManager()).toString();
	}

	public static String getAppName(Context context, String pkg) {
		return getAppLabel(context, pkg);
	}

	/**
	 * Name of the process this code runs in (the package name for the app's main process).
	 */
	public static String getProcessName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningAppProcesses can return null, so it is checked and then called a second time
		// to loop.
		if (am != null && am.getRunningAppProcesses() != null) {
			int pid = android.os.Process.myPid();
			for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
				// Matches this process by its own pid; without a match the method returns null.
				if (process.pid == pid) {
					return process.processName;
				}
			}
		}
		return null;
	}
}
