package net.alnetro.linkus.sdk.com.kenai.jbosh;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要: UTF-8 字节的 MD5, 小写十六进制
 */
public final class s {

	private s() {
	}

	public static String a(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
