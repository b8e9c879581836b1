package prirotor.server.impl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The writer takes a {@link BufferedImage} instance and converts it.
 */
public abstract class ImageWriterBase
{
	/**
	 * Write the image to output stream.
	 * @throws Exception
	 */
	public final void write2(@NonNull final BufferedImage image, @NonNull final OutputStream targetStream) throws Exception
	{
		// This is decided from the image type alone, not from its pixels.
		final boolean mightHaveAlphaData;
		switch(image.getType())
		{
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_4BYTE_ABGR_PRE:
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_INT_ARGB_PRE:
			mightHaveAlphaData = true;
			break;
		default:
			mightHaveAlphaData = false;
			break;
		}
		writeImage(image, mightHaveAlphaData, targetStream);
	}
	
	/**
	 * Internal implementation.
	 * @param mightHaveAlphaData whether the <em>type</em> of the image supports the alpha bit, but whether the <em>instance</em> actually has or not does not matter
	 */
	public abstract void writeImage(BufferedImage image, boolean mightHaveAlphaData, OutputStream targetStream) throws Exception;
	
	/** MIME type of the written image */
	@NonNull
	public abstract String getMimeType();
	
	/**
	 * Writes the image into a byte array.
	 */
	@NonNull
	public final byte[] toBytes(@NonNull final BufferedImage img) throws Exception
	{
		// The initial capacity of 20000 bytes is only a starting size; the buffer grows as needed.
		try(final ByteArrayOutputStream out = new ByteArrayOutputStream(20000);)
		{
			write2(img, out);
			return out.toByteArray();
		}
	}
}
