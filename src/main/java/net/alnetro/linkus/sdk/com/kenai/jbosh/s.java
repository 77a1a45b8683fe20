package net.alnetro.linkus.sdk.com.kenai.jbosh;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.alnetro.ble.util.HexUtils;

/**
 * 摘要: UTF-8 字节的 MD5, 小写十六进制
 */
public final class s {

	private s() {
	}

	public static String a(String text) {
		try {
			return HexUtils.toHexString(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
