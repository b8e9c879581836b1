package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * All non-vector image writers.
 */
public abstract class ImageFormats
{
	/**
	 * This list must stay in step with what writerFor accepts, because isSupported checks only
	 * this list.
	 */
	private final static String[] formatNames = new String[] {"png", "png8", "gif", "jpg", "jpg_lq", "jpg_hq"};
	
	/**
	 * Creates a {@link ImageWriterBase} corresponding to the given format's name.
	 * @param format "png", "jpg"
	 * @return writer
	 */
	public static ImageWriterBase writerFor(@NonNull final String format)
	{
		if(format.equalsIgnoreCase("png"))
			return new PngImageWriter();
		if(format.equalsIgnoreCase("png8"))
			return new Png8ImageWriter();
		if(format.equalsIgnoreCase("gif"))
			return new GifImageWriter();
		// Any name starting with "jpg" reaches JpegImageWriter, and unknown variants such as
		// "jpg_x" are rejected there.
		if(format.toLowerCase().startsWith("jpg"))
			return new JpegImageWriter(format);
		throw new IllegalArgumentException("Unsupported format: "+format);
	}
	
	/**
	 * Returns whether format is one of the supported ones, {@link #writerFor(String)}
	 * @param format (may be {@code null})
	 * @return whether the format is supported
	 */
	public static boolean isSupported(@Nullable final String format)
	{
		for(final String formatName: formatNames)
			if(formatName.equalsIgnoreCase(format))
				return true;
		return false;
	}
}
