package net.alnetro.lexy.store;

import java.util.regex.Pattern;

/**
 * Checks a typed or scanned device serial (barcode): 8 to 32 letters and digits.
 */
public class SerialValidator {
	private static final Pattern SERIAL = Pattern.compile("[A-Za-z0-9]{8,32}");

	public static boolean isValidSerial(String serial) {
		// matches() needs the whole string to fit, so "AB12-CD34" fails on the hyphen and a
		// 7-character serial fails on length.
		return serial != null && SERIAL.matcher(serial).matches();
	}
}
