/*
 * Resolves a Uri to a file path by handing it to FileUtils.getPath.
 */
package net.alnetro.linkus.helper;

import android.content.Context;
import android.net.Uri;

public class UriUtils {
	public static String getRealPathFromUri(Context context, Uri uri) {
		return FileUtils.getPath(context, uri);
	}
}
