/*
 * Password check under another name, handed on to InputValidator.
 */
package net.alnetro.linkus.helper;

public class InputChecker {
	public static boolean isValidPassword(String text) {
		return InputValidator.isValidPassword(text);
	}
}
