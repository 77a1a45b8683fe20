/*
 * Formats with the default locale and time zone, using a new SimpleDateFormat on every call.
 */
package net.alnetro.linkus.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatHelper {
	public static String format(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	public static String formatDate(long millis) {
		return format(millis, "yyyy-MM-dd");
	}

	public static String formatTime(long millis) {
		return format(millis, "HH:mm");
	}

	/**
	 * Local day as yyyyMMdd, so two times on the same day give the same number.
	 */
	public static int getDay(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		// Computes year × 10000 + month × 100 + day, shifting Calendar's zero-based month by one,
		// so the numbers sort in the same order as the days.
		return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
				+ calendar.get(Calendar.DAY_OF_MONTH);
	}
}
