/*
 * Forwards to InputValidator.isValidEmail and returns its answer unchanged.
 */
package net.alnetro.linkus.helper;

public class EmailValidator {
	public static boolean isEmail(String text) {
		return InputValidator.isValidEmail(text);
	}
}
