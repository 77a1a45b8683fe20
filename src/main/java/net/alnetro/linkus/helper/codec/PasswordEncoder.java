package net.alnetro.linkus.helper.codec;

import net.alnetro.linkus.sdk.com.kenai.jbosh.s;

/**
 * The form a password is sent to the server in: the same digest the SDK signs requests with, so
 * register, reset and modify all send the value the server stores.
 */
public class PasswordEncoder {
	public static String encode(String plain) {
		return s.a(plain);
	}
}
