/*
 * Static helpers converting between bytes and Base64 text.
 */
package net.alnetro.ble.util;

public abstract class Base64Util {
	/**
	 * 解码（Base64要求24b的整数倍，所以编码长度一般为4的整数倍，空余部分补“=”号）
	 */
	public static byte[] decodeBase64(String input) {
		return android.util.Base64.decode(input, android.util.Base64.DEFAULT);
	}

	/**
	 * 编码
	 */
	public static String encodeBase64(byte[] input) {
		// DEFAULT wraps long output into lines and ends it with a newline.
		return android.util.Base64.encodeToString(input, android.util.Base64.DEFAULT);
	}

}
