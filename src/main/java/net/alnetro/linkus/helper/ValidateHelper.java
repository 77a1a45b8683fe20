/*
 * Email and phone checks under other names, handed on to InputValidator.
 */
package net.alnetro.linkus.helper;

public class ValidateHelper {
	public static boolean isEmail(String text) {
		return InputValidator.isValidEmail(text);
	}

	public static boolean isPhoneNumber(String text) {
		return InputValidator.isValidMobile(text);
	}
}
