/*
 * Loads an image from a URL and draws it onto a map view. The constructor loads once and records
 * byteSize, which TiledImageCache sums for its capacity check. A failed load leaves the image
 * null, and draw then paints nothing. draw projects the area's corners to the display and fits the
 * image to them with rotation and scaling.
 */
package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

import prirotor.misc.CoordinateTransformer;

public final class RasterImage
{
	private static final Logger LOG = Logger.get( "prirotor.map.internal.raster.RasterImage" );
	private final BufferedImage image;
	/**
	 * Estimated memory use at two bytes per pixel: a 256 by 256 image counts as 131072, and a
	 * failed load counts as zero.
	 */
	final long byteSize;

	/**
	 *
	 * @param url
	 *            location of the image
	 * @param directImage
	 *            if true the loaded image is used as is, otherwise it is
	 *            copied into a compatible image that is efficient to draw
	 */
	public RasterImage( final String url, final boolean directImage )
	{
		final BufferedImage img = loadImage( url );

		if ( img != null )
		{
			// Drawing into a compatible opaque image costs one copy at load time in exchange for
			// faster drawing.
			final BufferedImage actualImg = directImage ? img :

				// copy into something that's efficient to draw
					CompatibleImages.createOpaqueImage( img.getWidth(), img
							.getHeight() );

			if ( !directImage )
				actualImg.getGraphics().drawImage( img, 0, 0, null );

			image = actualImg;
		}
		else
		{
			image = null;
		}
		final BufferedImage loadedImage = image;
		byteSize = loadedImage == null ? 0 : loadedImage.getHeight() * loadedImage.getWidth() * 2;
	}

	private static BufferedImage loadImage( final String url )
	{
		try
		{
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				return ImageIO.read( new URL( url ) );

			URL url2;

			BufferedImage image = null;
			int retryCount = 0;
			// At most three attempts are made: retryCount is tested before it is incremented, so
			// the values 0 and 1 allow two retries. Only socket timeouts retry; other IOExceptions
			// reach the outer catch and return null.
			do
			{
				try
				{
					url2 = new URL( url );
					final URLConnection os = url2.openConnection();
					PlatformSpecifics.setConnectTimeout( os, 15000 );
					PlatformSpecifics.setReadTimeout( os, 30000 );
					String ctype = os.getContentType();
					if ( ctype != null )
						ctype = ctype.toLowerCase();

					final InputStream strm = os.getInputStream();
					try {

					// A text or XML body in place of an image is logged, cut to
					// MAX_ERROR_MESSAGE_LENGTH characters, and ends the loop with no image and no
					// retry.
					if (ctype != null && !ctype.startsWith("image") &&  (ctype.contains("xml") || ctype.contains( "text" ))) {
						final StringBuffer cnt = new StringBuffer( );
						final BufferedReader rd = new BufferedReader(
								new InputStreamReader( strm ) );
						String ln;

						while( (ln = rd.readLine()) != null ) {

							int remainingSpace = MAX_ERROR_MESSAGE_LENGTH - cnt.length();
							if (remainingSpace < 0) remainingSpace = 0;

							if (ln.length() > remainingSpace) {
								cnt.append( ln.substring(0,  remainingSpace ) + "......" );
								break;
							}
							cnt.append( ln ); }
						LOG.error( "Error when loading image, result in text:\n" +  cnt.toString() );
						break;
					}

					image = ImageIO.read(strm);
					} finally {
						try { strm.close(); } catch ( final IOException ignored ) { }
					}
				}
				catch ( final SocketTimeoutException e )
				{
					LOG.warning( "timeout on: " + url );
				}
			}
			while ( image == null && retryCount++ < 2 );
			if ( image == null )
			{
				LOG.error( "failed to load image: " + url );
			}
			return image;
		}
		catch ( final IOException ex )
		{
			LOG.error( "error loading: " + url, ex );
		}
		return null;
	}

	private static final int MAX_ERROR_MESSAGE_LENGTH = 2500;

	public final void draw( final Graphics g, final CoordinateTransformer t,
			final DoubleRect area, final Object interpolationHint, final ImageObserver obs )
	{
		final BufferedImage image2 = image;

		if (image2 == null) return;

		// The corners min-min, max-min and min-max give the display origin and the two edges that
		// the image width and height span.
		final double[] src1 = new double[] { area.minPoint.x, area.minPoint.y };
		final double[] src2 = new double[] { area.maxPoint.x, area.minPoint.y };
		final double[] src3 = new double[] { area.minPoint.x, area.maxPoint.y };
		final int[] dst1 = new int[2];
		final int[] dst2 = new int[2];
		final int[] dst3 = new int[2];

		t.geo2display( src1, dst1 );
		t.geo2display( src2, dst2 );
		t.geo2display( src3, dst3 );

		final int angle = ( int ) t.getUp();

		final Graphics2D g2 = ( Graphics2D ) g;
		// The transform is cloned because drawTransformed changes it; the transform and hints are
		// restored afterwards so the interpolation hint does not stay on the Graphics.
		final AffineTransform origTransform = g2.getTransform();
		final RenderingHints origRenderingHints = g2.getRenderingHints();

		drawTransformed( g2, image2, interpolationHint, obs,
				( AffineTransform ) origTransform.clone(), dst1, dst2, dst3, angle );

		g2.setTransform( origTransform );

		g2.setRenderingHints( origRenderingHints );
	}

	private static void drawTransformed( final Graphics2D g2,
			final BufferedImage image, final Object interpolationHint, final ImageObserver obs,
			final AffineTransform transform, final int[] dst1, final int[] dst2,
			final int[] dst3, final int angle )
	{
		g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, interpolationHint );
		transform.translate( dst1[ 0 ], dst1[ 1 ] );

		synchronized ( image )
		{
			// Scale is the pixel length of each projected edge over the image size, so a 256 pixel
			// wide image whose x edge spans 512 display pixels scales by 2.
			final double scaleX = WebMapUtils.hypot( dst2[ 0 ] - dst1[ 0 ], dst2[ 1 ]
					- dst1[ 1 ] ) / image.getWidth();
			final double scaleY = WebMapUtils.hypot( dst3[ 0 ] - dst1[ 0 ], dst3[ 1 ]
					- dst1[ 1 ] ) / image.getHeight();
			// After rotating by the up angle, converted from degrees to radians, and scaling, the
			// shift up by the image height puts the image's bottom-left corner on dst1.
			transform.rotate( -angle * 2.0 * Math.PI / 360 );
			transform.scale( scaleX, scaleY );
			transform.translate( 0, -image.getHeight() );
			g2.drawImage( image, transform, obs );
		}
	}
}
