/*
 * Unpacks a zip stream into a directory, one entry at a time. An entry whose target already exists
 * is skipped. An entry whose canonical path lies outside the directory makes the whole extraction
 * throw, and the files already written stay in place.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipExtractor {
	public static final Logger logger = Logger.get("com.mivalor.servlet.util.Skeleton");

	public final URL url;

	public ZipExtractor(URL url) {
		this.url = url;
	}

	public static void extract(ZipInputStream in, File archiveDir) throws IOException {
		ZipEntry entry;

		// The finally block closes each entry so the stream moves on to the next one, even when
		// copying or the path check throws.
		for (;;) {
			if ((entry = in.getNextEntry()) == null) {
				in.closeEntry();
				break;
			}
			try {
				String name = entry.getName();
				File file = new File(archiveDir, name);
				if (!isInside(archiveDir, file))
					throw new IOException("Archive entry outside target directory: " + name);
				if (!file.exists()) {
					if (entry.isDirectory()) {
						file.mkdirs();
					}
					else
						ServerUtils.copyStreamToFile(in, file);
				}
			}
			finally {
				in.closeEntry();
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. The separator is
	 * appended to the base so that a sibling such as "out2" is not taken for a child of "out".
	 */
	private static boolean isInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		if (path.equals(base))
			return true;
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
}
