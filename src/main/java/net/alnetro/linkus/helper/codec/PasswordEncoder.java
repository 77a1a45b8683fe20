/*
 * Encodes a password as Md5Util.md5 of it: the lower-case hex digest of its UTF-8 bytes.
 */
package net.alnetro.linkus.helper.codec;

import net.alnetro.linkus.helper.digest.Md5Util;

/**
 * The form a password is sent to the server in: the same digest the SDK signs requests with, so
 * register, reset and modify all send the value the server stores.
 */
public class PasswordEncoder {
	public static String encode(String plain) {
		return Md5Util.md5(plain);
	}
}
