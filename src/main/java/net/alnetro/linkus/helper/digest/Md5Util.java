/*
 * Hashes text with MessageDigest MD5 over its UTF-8 bytes and hex-encodes the 16-byte digest with
 * HexUtils.
 */
package net.alnetro.linkus.helper.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.alnetro.ble.util.HexUtils;

public class Md5Util {
	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	public static String md5(String text) {
		try {
			// Null text throws NullPointerException at getBytes. MD5 and UTF-8 are required on
			// every Java platform, so both checked exceptions are rethrown unchecked.
			return HexUtils.toHexString(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
