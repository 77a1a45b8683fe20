package net.alnetro.linkus.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folders. They live in the app's own external files folder (no storage permission
 * needed), or in its internal one when no external storage is there; each is created on demand.
 */
public class FileUtils {

	public static File getExternalPath(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		// mkdirs returns false when the folder already exists, so its result is ignored and the
		// same File is returned either way.
		dir.mkdirs();
		return dir;
	}

	public static File getCacheDirectory(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		dir.mkdirs();
		return dir;
	}

	/**
	 * The folder is created before the Uri is made, so callers can write into the result's
	 * getPath() straight away.
	 */
	private static Uri getDirUri(File parent, String name) {
		File dir = new File(parent, name);
		dir.mkdirs();
		return Uri.fromFile(dir);
	}

	public static Uri getTempDir(Context context) {
		return getDirUri(getCacheDirectory(context), "temp");
	}

	public static Uri getPhotoDir(Context context) {
		return getDirUri(getExternalPath(context), "photo");
	}

	/**
	 * Gives the same Uri as getPhotoDir.
	 */
	public static Uri getPhotoDirUri(Context context) {
		return getPhotoDir(context);
	}

	public static Uri getDownloadDirUri(Context context) {
		return getDirUri(getExternalPath(context), "download");
	}

	/**
	 * Path of the file behind a file:// or content:// Uri. Content that has no file of its own is
	 * copied into the temp folder first. Null when it cannot be read.
	 */
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			// Asks only for the data column. A provider without it may throw, and the catch below
			// treats that like a missing path.
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				// A path that is null or cannot be read by this process falls through to the copy
				// below.
				if (path != null && new File(path).canRead()) {
					return path;
				}
			}
		} catch (RuntimeException e) {
			// the provider has no _data column
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The millisecond prefix keeps two copies of one source from colliding: a last segment
		// photo.jpg becomes 12345_photo.jpg.
		File copy = new File(getTempDir(context).getPath(), System.currentTimeMillis() + "_" + uri.getLastPathSegment());
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(copy);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
			return copy.getAbsolutePath();
		} catch (IOException | RuntimeException e) {
			// Any read or write failure gives null, and a partly written copy stays in the temp
			// folder.
			return null;
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean deleteFile(File file) {
		// listFiles is null for a plain file, so files skip the loop. Children go first because
		// File.delete fails on a non-empty folder.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		// Only the top-level result is returned. A child that could not be deleted leaves the
		// folder non-empty, so this returns false.
		return file.delete();
	}
}
