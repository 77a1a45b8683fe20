/*
 * Decodes by handing the whole text to Base64Util.decodeBase64 and returning its bytes.
 */
package net.alnetro.linkus.helper.codec;

import net.alnetro.ble.util.Base64Util;

/**
 * Bytes carried in text as standard Base64 (a 5-byte track point is 8 characters).
 */
public class ByteCodec {
	public static byte[] decode(String text) {
		return Base64Util.decodeBase64(text);
	}
}
