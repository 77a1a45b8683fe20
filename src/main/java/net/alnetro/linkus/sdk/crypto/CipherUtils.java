/*
 * String encryption helpers; encrypt and decrypt share the same transformation and key derivation,
 * so text encrypted under a key comes back only with that key.
 */
package net.alnetro.linkus.sdk.crypto;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding 加解密, 密钥为 key 的 UTF-8 字节的 MD5 (16字节), 密文为不换行的 Base64
 */
public final class CipherUtils {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private CipherUtils() {
	}

	public static String encrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			// Every failure is rethrown unchecked, so callers handle no checked exception.
			throw new IllegalStateException(e);
		}
	}

	/** 密文无效时返回null */
	public static String decrypt(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
			return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			// Bad Base64, broken ciphertext or a padding failure, as a wrong key usually causes,
			// all give null, so callers must check for it.
			return null;
		}
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		// MD5 always yields 16 bytes, so the key is AES-128 whatever the length of key.
		return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES");
	}
}
