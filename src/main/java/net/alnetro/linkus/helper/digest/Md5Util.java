package net.alnetro.linkus.helper.digest;

import net.alnetro.linkus.sdk.com.kenai.jbosh.s;

public class Md5Util {
	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String md5(String text) {
		return s.a(text);
	}
}
