/*
 * Single check for numeric input; isDigitsOnly accepts any Unicode digit, not just 0-9.
 */
package net.alnetro.lexy.store;

import android.text.TextUtils;

public class TextUtil {

	/**
	 * True for a non-empty string of digits only.
	 */
	public static boolean isNumeric(String str) {
		return !TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str);
	}
}
