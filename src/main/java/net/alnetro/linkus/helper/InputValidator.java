/*
 * Holds one precompiled regex per kind of input. Each isValid call is a full-string match through
 * matches, which turns null into false.
 */
package net.alnetro.linkus.helper;

import java.util.regex.Pattern;

/**
 * Format checks for the account forms. EmailValidator, FormatUtils, ValidateHelper and
 * InputChecker hand on to these, so each rule is written once.
 */
public class InputValidator {
	// 11-digit mainland mobile number, e.g. 13800138000
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	// SMS code: 4 to 6 digits
	private static final Pattern SMS_CODE = Pattern.compile("^\\d{4,6}$");
	// 6 to 16 visible ASCII characters, no spaces
	private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]{6,16}$");
	// numeric account id
	private static final Pattern UID = Pattern.compile("^\\d{5,12}$");

	public static boolean isValidMobile(String text) {
		return matches(MOBILE, text);
	}

	public static boolean isValidEmail(String text) {
		return matches(EMAIL, text);
	}

	public static boolean isValidSmsCode(String text) {
		return matches(SMS_CODE, text);
	}

	public static boolean isValidPassword(String text) {
		return matches(PASSWORD, text);
	}

	public static boolean isValidUid(String text) {
		return matches(UID, text);
	}

	/**
	 * matches() needs the whole string to fit, so leading or trailing spaces fail. Null is
	 * rejected before a matcher is built.
	 */
	private static boolean matches(Pattern pattern, String text) {
		return text != null && pattern.matcher(text).matches();
	}
}
