/*
 * Loads one image from a URL string and draws it stretched and rotated onto the display rectangle
 * of a geographic area. The constructor loads at once through loadImage, may copy the pixels into
 * a fresh RGB image, and records an approximate memory size that TiledRasterImageCache adds up. A
 * failed load leaves the image null; such an instance reports zero bytes and draw does nothing.
 * draw maps three corners of the area to display pixels through the transformer and hands them to
 * drawTransformed, which builds the affine transform.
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

public final class RasterImage {
	private static final Logger log = Logger.get( "prirotor.map.internal.raster.RasterImage" );
	private final BufferedImage image;
	final long byteSize;
	/**
	 * When shared is false the loaded pixels are drawn into a new image of the same size from
	 * ImageFactory.createRgbImage, so the instance holds its own copy; with shared true the image
	 * from ImageIO is kept as is.
	 */
	public RasterImage( final String key, final boolean shared ) {
		BufferedImage loadedImage = loadImage( key );
		if( loadedImage != null ) {
			if( !shared ) {
				// copy the loaded image into a freshly created image
				final BufferedImage normalImage = loadedImage;
				loadedImage = ImageFactory.createRgbImage( normalImage.getWidth(), normalImage.getHeight() );
				loadedImage.getGraphics().drawImage( normalImage, 0, 0, null );
			}

			this.image = loadedImage;
		}
		else {
			this.image = null;
		}

		final BufferedImage img = image;
		// Estimate at two bytes per pixel; multiplication binds before the shift, so a 256 by 256
		// tile gives 65536 << 1 = 131072.
		byteSize = img == null ? 0 : img.getHeight() * img.getWidth() << 1;
	}
	private static BufferedImage loadImage( final String file ) {
		try {
			BufferedImage result = null;
			// HTTP and HTTPS get up to three tries with timeouts of 15000 and 30000 handed to
			// PlatformSpecifics. A try ends the loop once ImageIO yields an image; a null decode
			// or a socket timeout moves on to the next try, while any other IOException leaves the
			// loop for the outer catch.
			if( file.startsWith( "http://" ) || file.startsWith( "https://" ) ) {
				for( int tries = 0; tries < 3 ; tries++ ) {
					InputStream in = null;
					try {
						final URL url = new URL( file );
						final URLConnection conn = url.openConnection();
						PlatformSpecifics.setConnectTimeout( conn, 15000 );
						PlatformSpecifics.setReadTimeout( conn, 30000 );

						String contentType = conn.getContentType(); 
						if( contentType != null ) 
							contentType = contentType.toLowerCase();
						
				        in = conn.getInputStream();
						// A text or XML reply that is not an image type stops all tries at once
						// instead of retrying, and at most 2500 characters of it are logged.
						if( contentType != null && !contentType.startsWith("image") && ( contentType.contains( "xml" ) || contentType.contains( "text" ) ) ){
							// We asked for an image but got something different. Most likely some kind of error message
							// Report the beginning of that message to the logger
							final StringBuffer buffer = new StringBuffer();
							final BufferedReader bufReader = new BufferedReader( new InputStreamReader( in ) );
							String line;
							while( ( line = bufReader.readLine() ) != null ) {
								// Example: with 2400 characters held, a 300 character line adds
								// only its first 100 characters and the marker, then reading
								// stops.
								int left = Math.max( 0, 2500 - buffer.length() );
								if( line.length() > left ) {
									buffer.append( line.substring( 0, left ) )
										.append( "......" );
									break;
								}
								buffer.append( line );
							}
							log.error( "Error when loading image, result in text:\n" + buffer.toString() );
							break;
						}
						result = ImageIO.read( in );
						if( result != null )
							break;
					}
					catch( SocketTimeoutException e ) {
						log.warning( "timeout on: " + file );
					}
					finally {
						if( in != null ) {
							try {
								in.close();
							} catch( IOException e ) {
								log.warning( "failed to close stream for: " + file );
							}
						}
					}
				}
				// Reached with null after three failed tries or after the text reply branch, which
				// then logs a second time here.
				if( result == null ) {
					log.error( "failed to load image: " + file );
				}
			}
			else {
				// Any other scheme is read once through ImageIO, with no retry and no timeout set.
				final URL url = new URL( file );
				result = ImageIO.read( url );
			}
			return result;
		} catch( IOException e ) {
			// Any IOException, malformed URLs included, yields null, so the constructor keeps a
			// null image instead of throwing.
			log.error( "error loading: " + file, e );
			return null;
		}
	}
	public final void draw(
		final Graphics g, final CoordinateTransformer tr, final DoubleRect area,
		final Object hint, final ImageObserver observer
	) {
		final BufferedImage image = this.image;
		if( image == null )
			return;

		// The three display points are the area's minimum corner, its maximum x at minimum y, and
		// its minimum x at maximum y; drawTransformed measures the image's display width and
		// height from the first to each of the others.
		final double[] DRI = new double[2];
		final int[] displayMinDRI = new int[2];
		final int[] displayMaxDRI = new int[2];
		final int[] displayLLDRI = new int[2];
		final DoublePoint cmin = area.minPoint;
		final DoublePoint cmax = area.maxPoint;
		DRI[0] = cmin.x; DRI[1] = cmin.y;
		tr.geo2display( DRI, displayMinDRI );
		DRI[0] = cmax.x; DRI[1] = cmin.y;
		tr.geo2display( DRI, displayMaxDRI );
		DRI[0] = cmin.x; DRI[1] = cmax.y;
		tr.geo2display( DRI, displayLLDRI );
		// getUp is cut to whole units and later used as degrees of rotation.
		final int up = (int)tr.getUp();

		final Graphics2D g2 = (Graphics2D)g;
		final AffineTransform prevTransform = g2.getTransform();
		final RenderingHints prevHints = g2.getRenderingHints();
		// drawTransformed gets a clone so the saved transform is not changed by its translate,
		// rotate and scale; afterwards the transform and the hints, including the interpolation
		// hint it sets, are put back so the caller's graphics state is as before.
		drawTransformed( g2, image, hint, observer, (AffineTransform)prevTransform.clone(), displayMinDRI, displayMaxDRI, displayLLDRI, up );
		g2.setTransform( prevTransform );
		g2.setRenderingHints( prevHints );
	}
	private static void drawTransformed(
		final Graphics2D g, final BufferedImage image,
		final Object hint, final ImageObserver observer, final AffineTransform transform,
		final int[] topLeft, final int[] tr, final int[] bl,
		final int up
	) {
		g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, hint );

		// The anchor is the display position of the area's minimum corner, the image's lower left;
		// the final translate by minus the image height lifts the image so its bottom edge sits on
		// that anchor.
		transform.translate( topLeft[0], topLeft[1] );
		synchronized( image ) {
			// Scale is display distance over pixel count, measured along the possibly rotated
			// edges: corners 512 pixels apart over a 256 pixel wide image give scalex 2.0.
			final double scalex = WebMapUtils.hypot( tr[0] - topLeft[0], tr[1] - topLeft[1] ) / image.getWidth();
			final double scaley = WebMapUtils.hypot( bl[0] - topLeft[0], bl[1] - topLeft[1] ) / image.getHeight();
			// up is taken as degrees, turned into radians and negated, so up of 90 rotates by
			// minus pi over two.
			transform.rotate( -up * 2.0 * Math.PI / 360.0 );
			transform.scale( scalex, scaley );
			transform.translate( 0, -image.getHeight() );
			g.drawImage( image, transform, observer );
		}
	}
}
