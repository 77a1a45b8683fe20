/*
 * Small static helpers for download display: a percentage for progress bars and a byte count
 * formatted for the user's locale.
 */
package net.alnetro.linkus.helper.download;

import android.content.Context;
import android.text.format.Formatter;

public class Helpers
{
	/**
	 * Percent done, 0 while the total is unknown.
	 */
	public static int computeProgress(long total, long current)
	{
		if (total <= 0)
		{
			return 0;
		}
		// Integer division rounds down and the result is capped: total 200 with current 199 gives
		// 99, and current 250 gives 100.
		return (int) Math.min(100, current * 100 / total);
	}

	public static String formatSize(Context context, long bytes)
	{
		return Formatter.formatFileSize(context, bytes);
	}
}
