package net.alnetro.linkus.helper.codec;

import android.util.Base64;

/**
 * Bytes carried in text as standard Base64 (a 5-byte track point is 8 characters).
 */
public class ByteCodec {
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
