/*
 * Extracts a zip archive into a directory in one pass over its entries, checking each entry's
 * resolved path before writing.
 */
package net.alnetro.lexy.store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

	/**
	 * Unpacks zipFile into targetDir, creating folders as needed. An entry that would land outside
	 * targetDir fails the whole extraction.
	 */
	public static void extractZip(String zipFile, String targetDir) throws IOException {
		File target = new File(targetDir);
		// The trailing separator keeps a sibling such as "target2" from passing the prefix test
		// meant for "target".
		String targetPath = target.getCanonicalPath() + File.separator;
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			byte[] buffer = new byte[8192];
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(target, entry.getName());
				// Canonical paths resolve ".." and links, so an entry named "../x" ends outside
				// and throws; entries written before it stay on disk.
				if (!file.getCanonicalPath().startsWith(targetPath))
					throw new IOException("Bad zip entry: " + entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Creates folders for entries whose parent directory had no entry of its own; an
				// existing file at the path is overwritten.
				file.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(file);
				try {
					int n;
					while ((n = in.read(buffer)) > 0)
						out.write(buffer, 0, n);
				} finally {
					out.close();
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
