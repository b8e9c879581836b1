package prirotor.server.impl;

import com.objectplanet.image.PngEncoder;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;

final class PngImageWriter extends ImageWriterBase
{

	/** {@inheritDoc} */
	@Override
	public void writeImage(@NonNull final BufferedImage image, final boolean mightHaveAlphaData, 
			@NonNull final OutputStream stream) throws Exception
	{
		// the colour type depends on whether the image type may carry alpha
		final PngEncoder w = new PngEncoder(mightHaveAlphaData ? 6 : 2);
		w.encode(image, stream);
	}

	/** {@inheritDoc} */
	@Override
	@NonNull
	public String getMimeType()
	{
		return "image/png";
	}

}
