package net.alnetro.lexy.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the default SharedPreferences; the type is that of the default value.
 */
public class PreferenceUtils {

	/**
	 * Picks the getter by the default's runtime type, so getPreference(ctx, "k", 0) reads an int
	 * and the caller casts the result. A null default reads a string; a default of any other type,
	 * such as a Double, fails the String cast with ClassCastException.
	 */
	public static Object getPreference(Context context, String key, Object defaultValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (defaultValue instanceof Boolean)
			return sp.getBoolean(key, (Boolean) defaultValue);
		if (defaultValue instanceof Integer)
			return sp.getInt(key, (Integer) defaultValue);
		if (defaultValue instanceof Long)
			return sp.getLong(key, (Long) defaultValue);
		if (defaultValue instanceof Float)
			return sp.getFloat(key, (Float) defaultValue);
		return sp.getString(key, (String) defaultValue);
	}
}
