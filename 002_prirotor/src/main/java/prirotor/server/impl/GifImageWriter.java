/*
 * Encodes an image as GIF by reducing its colours with median-cut quantisation and passing the
 * reduced image to an ImageJ GIF encoder.
 */
package prirotor.server.impl;

import ij.io.GifEncoder;
import ij.process.ColorProcessor;
import ij.process.MedianCut;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;

final class GifImageWriter extends ImageWriterBase
{

	/** {@inheritDoc} */
	@Override
	public void writeImage(@NonNull final BufferedImage image, final boolean mightHaveAlphaData, 
			@NonNull final OutputStream stream) throws Exception
	{
		final ColorProcessor color = new ColorProcessor(image);
		final MedianCut colorQuantizer = new MedianCut(color);
		// A GIF palette holds at most 256 colours, so the image is quantised down to that count
		// before encoding.
		final Image img = colorQuantizer.convert(256);
		final GifEncoder w = new GifEncoder(img);
		w.write(stream);
	}

	/** {@inheritDoc} */
	@Override
	@NonNull
	public String getMimeType()
	{
		return "image/gif";
	}

}
