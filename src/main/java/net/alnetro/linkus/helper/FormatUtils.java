/*
 * Format checks under other names, both handed straight to InputValidator.
 */
package net.alnetro.linkus.helper;

public class FormatUtils {
	public static boolean isMobile(String text) {
		return InputValidator.isValidMobile(text);
	}

	public static boolean isEmail(String text) {
		return InputValidator.isValidEmail(text);
	}
}
