/*
 * Holds one case-insensitive, in-order character match for loose searching.
 */
package net.alnetro.lexy.store;

public class StringUtils2 {

	/**
	 * True when the characters of keyword occur in value in the same order (case ignored).
	 */
	public static boolean isSubsequence(String value, String keyword) {
		if (value == null || keyword == null)
			return false;
		String v = value.toLowerCase();
		String k = keyword.toLowerCase();
		int j = 0;
		// Greedy scan: "lvr" in "livingroom" matches l at 0, v at 2, r at 6; an empty keyword is
		// always true.
		for (int i = 0; i < v.length() && j < k.length(); i++) {
			if (v.charAt(i) == k.charAt(j))
				j++;
		}
		return j == k.length();
	}
}
