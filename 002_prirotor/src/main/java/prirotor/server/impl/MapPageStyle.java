/*
 * Loads one page template from the style directory and reads the map image size from it. The file
 * must contain the $url$ placeholder. The width and height are the first quoted values of the
 * first width and height words after that placeholder, and each is searched for separately. Any
 * problem is thrown as an exception from the constructor, so no partly read style is produced.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class MapPageStyle {
	private static final Logger LOG = LogManager.getLogger("prirotor.server.mapmodule.mapproducer.MapPageStyle");

	final int width;

	final int height;

	final String content;

	MapPageStyle(final String styleName, final File styleDir) throws Exception {
		final File templateFile = new File(styleDir, styleName);
		LOG.debug(templateFile.getCanonicalPath());

		// the style file must lie inside the style directory
		if (!templateFile.getCanonicalFile().toPath().startsWith(styleDir.getCanonicalFile().toPath())) {
			throw new Exception("Invalid style " + styleName);
		}

		try (FileInputStream lis = new FileInputStream(templateFile)) {
			content = IOUtils.toString(lis);
			final int urlIndex = content.indexOf("$url$");

			if (urlIndex < 0) {
				throw new Exception("No map in style " + styleName);
			}

			// the first quoted width and height values after the map URL give the map size
			int wIdx = content.indexOf("width", urlIndex);

			if (wIdx < 0) {
				throw new Exception("No map width in  style " + styleName);
			}

			// Example: for src="$url$" width="400" height="300", the search finds width, then the
			// next '=', then the quote after it, and reads 400 up to the closing quote.
			int qIdx = content.indexOf('=', wIdx);

			if (qIdx < 0) {
				throw new Exception("No map width in  style " + styleName);
			}

			qIdx = content.indexOf('\"', qIdx);

			if (qIdx < 0) {
				throw new Exception("No map width in  style " + styleName);
			}

			// With no closing quote, substring gets -1 and throws, and a non-numeric value throws
			// NumberFormatException; both leave the constructor just as the explicit errors do.
			final int nextQIdx = content.indexOf('\"', qIdx + 1);
			width = Integer.parseInt(content.substring(qIdx + 1, nextQIdx));

			// The height search starts again at the placeholder, not after the width, so the two
			// attributes may come in either order.
			wIdx = content.indexOf("height", urlIndex);

			if (wIdx < 0) {
				throw new Exception("No map height in  style " + styleName);
			}

			qIdx = content.indexOf('=', wIdx);

			if (qIdx < 0) {
				throw new Exception("No map height in  style " + styleName);
			}

			qIdx = content.indexOf('\"', qIdx);

			if (qIdx < 0) {
				throw new Exception("No map height in  style " + styleName);
			}

			final int nextQIdx2 = content.indexOf('\"', qIdx + 1);
			height = Integer.parseInt(content.substring(qIdx + 1, nextQIdx2));
		}
	}
}
