/*
 * Builds a lower-case, space-free sort key from a name. On newer systems it first transliterates
 * the name with one lazily created ICU Transliterator shared under a class lock.
 */
package net.alnetro.linkus.helper;

import android.icu.text.Transliterator;
import android.os.Build;

import java.util.Locale;

/**
 * Sort key of a display name: Chinese characters spelled in pinyin (without tones), all in lower
 * case, so names sort alphabetically whatever script they are written in.
 */
public class SpellHelper {
	private static Transliterator transliterator;

	public static String getSpell(String name) {
		if (name == null) {
			return null;
		}
		String spell = name;
		// The platform's Han-Latin transliteration exists from API 24 on; older systems sort by the
		// name itself.
		if (Build.VERSION.SDK_INT >= 24) {
			// The shared transliterator is created and used inside the same lock because one
			// instance serves all threads.
			synchronized (SpellHelper.class) {
				if (transliterator == null) {
					transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
				}
				spell = transliterator.transliterate(name);
			}
		}
		// Removes the spaces that transliteration puts between syllables, so "Li Si" gives "lisi".
		// ENGLISH lower-casing keeps the key the same whatever the device locale.
		return spell.replace(" ", "").toLowerCase(Locale.ENGLISH);
	}
}
