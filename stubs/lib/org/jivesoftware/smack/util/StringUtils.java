// Stand-in for the vendor's aSmack (old Smack 3 API): JID parts, XML escaping and Base64 helpers.
package org.jivesoftware.smack.util;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import android.util.Base64;

public class StringUtils {

	/** The local part of user@server/resource, "" when there is none. */
	public static String parseName(String XMPPAddress) {
		if (XMPPAddress == null) {
			return null;
		}
		int atIndex = XMPPAddress.lastIndexOf("@");
		if (atIndex <= 0) {
			return "";
		}
		return XMPPAddress.substring(0, atIndex);
	}

	public static String parseServer(String XMPPAddress) {
		if (XMPPAddress == null) {
			return null;
		}
		int atIndex = XMPPAddress.lastIndexOf("@");
		if (atIndex + 1 > XMPPAddress.length()) {
			return "";
		}
		int slashIndex = XMPPAddress.indexOf("/");
		if (slashIndex > 0 && slashIndex > atIndex) {
			return XMPPAddress.substring(atIndex + 1, slashIndex);
		}
		return XMPPAddress.substring(atIndex + 1);
	}

	public static String parseResource(String XMPPAddress) {
		if (XMPPAddress == null) {
			return null;
		}
		int slashIndex = XMPPAddress.indexOf("/");
		if (slashIndex + 1 > XMPPAddress.length() || slashIndex < 0) {
			return "";
		}
		return XMPPAddress.substring(slashIndex + 1);
	}

	public static String parseBareAddress(String XMPPAddress) {
		if (XMPPAddress == null) {
			return null;
		}
		int slashIndex = XMPPAddress.indexOf("/");
		if (slashIndex < 0) {
			return XMPPAddress;
		} else if (slashIndex == 0) {
			return "";
		}
		return XMPPAddress.substring(0, slashIndex);
	}

	public static String escapeForXML(String string) {
		if (string == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(string.length() + 16);
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			switch (ch) {
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&apos;");
				break;
			default:
				out.append(ch);
			}
		}
		return out.toString();
	}

	public static String encodeBase64(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** Throws IllegalArgumentException on text that is not Base64. */
	public static byte[] decodeBase64(String data) {
		return Base64.decode(data, Base64.NO_WRAP);
	}

	public static String encodeBase64UTF8(String data) {
		return encodeBase64(data.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeBase64UTF8(String data) {
		return new String(decodeBase64(data), StandardCharsets.UTF_8);
	}

	private static final Random randGen = new Random();
	private static final char[] numbersAndLetters = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	public static String randomString(int length) {
		// Smack 3 returns null for a length below 1; here a length of 0 gives an empty string and
		// a negative length throws NegativeArraySizeException.
		char[] randBuffer = new char[length];
		for (int i = 0; i < randBuffer.length; i++) {
			randBuffer[i] = numbersAndLetters[randGen.nextInt(numbersAndLetters.length)];
		}
		return new String(randBuffer);
	}
}
