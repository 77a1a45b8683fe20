/*
 * Delegates to codec.PasswordEncoder, so both classes return the same string.
 */
package net.alnetro.linkus.helper.crypto;

/**
 * Another name for codec.PasswordEncoder; it must give the same output.
 */
public class PasswordEncoder {
	public static String encode(String plain) {
		return net.alnetro.linkus.helper.codec.PasswordEncoder.encode(plain);
	}
}
