/*
 * Encodes an image as JPEG through the platform ImageIO writer, at one of three quality levels
 * that the constructor chooses from the format name.
 */
package prirotor.server.impl;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.eclipse.jdt.annotation.NonNull;

final class JpegImageWriter extends ImageWriterBase
{
	/**
	 * Plain int codes for the quality level. DEFAULT keeps the writer's own compression settings
	 * untouched.
	 */
	static final class Quality {
		public final static int DEFAULT = 1, LOW = 2, HIGH = 3;
	}
	
	@NonNull
	private final int quality;
	
	/**
	 * ImageFormats sends any name that starts with "jpg" here, so a name such as "jpg_x" reaches
	 * this constructor and is rejected with IllegalArgumentException.
	 */
	public JpegImageWriter(@NonNull final String format)
	{
		if(format.equalsIgnoreCase("jpg"))
			this.quality = Quality.DEFAULT;
		else if(format.equalsIgnoreCase("jpg_lq"))
			this.quality = Quality.LOW;
		else if(format.equalsIgnoreCase("jpg_hq"))
			this.quality = Quality.HIGH;
		else throw new IllegalArgumentException("Unsupported format: "+format);
	}

	/** {@inheritDoc} */
	@Override
	public void writeImage(@NonNull final BufferedImage image, final boolean mightHaveAlphaData, 
			@NonNull final OutputStream stream) throws Exception
	{
		// Get a ImageWriter for JPEG.
		final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		if(!writers.hasNext())
			throw new IllegalStateException("JPEG writer not available on platform!");
		// Uses the first JPEG writer that the platform offers.
		final ImageWriter writer = writers.next();

		final ImageWriteParam jpegParams = writer.getDefaultWriteParam();
		if(quality != Quality.DEFAULT)
		{
			// Explicit mode must be set before setCompressionQuality, which otherwise throws. HIGH
			// gives 0.9 and LOW gives 0.5 on the 0 to 1 scale.
			jpegParams.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			if(quality == Quality.HIGH)
				jpegParams.setCompressionQuality(0.9f);
			else if(quality == Quality.LOW)
				jpegParams.setCompressionQuality(0.5f);
		}
		final ImageOutputStream imageStream = ImageIO.createImageOutputStream(stream);
		writer.setOutput(imageStream);
		final IIOImage outputImage = new IIOImage(image, null, null);
		writer.write(null, outputImage, jpegParams);
		// Closing the image stream flushes its buffered bytes into the target stream before the
		// writer is released.
		imageStream.close();
		writer.dispose();
	}

	/** {@inheritDoc} */
	@Override
	@NonNull
	public String getMimeType()
	{
		return "image/jpeg";
	}

}
