/*
 * Builds the extension-to-MIME-type and extension-to-charset tables of a MimeResolver. Each method
 * splits its extensions string on whitespace and maps every extension to the same value, so "html
 * htm" maps both.
 */
package prirotor.server.impl;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is a wrapper around extension-based MIME type and encoding mappings.
 */
public final class ServletMappings
{
	public final MimeResolver mappings = new MimeResolver();

	public final void addTypeMapping(String mimeType, String extensions)
	{
		String[] split = StringUtils.split(extensions);
		for (String ext : split)
			mappings.extensionTypes.put(ext, mimeType);
	}

	public final void addEncodingMapping(String encoding, String extensions)
	{
		String[] split = StringUtils.split(extensions);
		for (String ext : split)
			mappings.extensionCharsets.put(ext, encoding);
	}
}
