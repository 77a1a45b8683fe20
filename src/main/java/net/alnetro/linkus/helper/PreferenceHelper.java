/*
 * Stores strings in a private SharedPreferences file of its own name, written with apply.
 */
package net.alnetro.linkus.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value store kept apart from the default preferences (pages save their own keys here).
 */
public class PreferenceHelper {
	private static final String NAME = "linkus_helper";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String key, String value) {
		// apply returns before the write reaches disk, but a getString in the same process sees
		// the new value at once.
		getPreferences(context).edit().putString(key, value).apply();
	}

	/**
	 * Null when the key was never saved.
	 */
	public static String getString(Context context, String key) {
		return getPreferences(context).getString(key, null);
	}
}
