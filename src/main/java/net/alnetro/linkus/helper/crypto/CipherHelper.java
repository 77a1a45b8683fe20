/*
 * Hands the plain text and key to CipherUtils.encrypt and returns its result.
 */
package net.alnetro.linkus.helper.crypto;

import net.alnetro.linkus.sdk.crypto.CipherUtils;

public class CipherHelper {
	public static String encrypt(String plain, String key) {
		return CipherUtils.encrypt(plain, key);
	}
}
