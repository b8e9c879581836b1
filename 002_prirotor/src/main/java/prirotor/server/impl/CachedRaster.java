/*
 * Loads one raster image from an http(s) URL or from any other URL string, optionally turns it
 * into an opaque RGB copy, and draws it into a map view. The constructor calls loadImage once and
 * keeps the result. A failed load leaves no image and a size of zero, and draw then does nothing.
 * Drawing maps three corners of the raster's geographic bounds to display pixels through the
 * coordinate transformer. It then builds an affine transform that moves, rotates and scales the
 * image so its bottom-left corner lands on the transformed minimum corner.
 */
package prirotor.server.impl;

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

public final class CachedRaster {
    private static final Logger logger = 
        Logger.get("prirotor.map.internal.raster.RasterImage");
    
    private final BufferedImage image;
    
    /**
     * Estimated memory cost that RasterImageCache sums against its budget, counted as two bytes
     * per pixel, e.g. 256x256 gives 131072.
     */
    final long sizeBytes;
    
    public
    CachedRaster(String file, boolean isTransparent) {
        
        BufferedImage temp = loadImage(file);
        if (temp!=null) {
            if (isTransparent) {
                image = temp;
            }
            else {
                // Copying onto a new RGB image drops any alpha channel; the pixels are drawn once
                // at the origin without scaling.
                BufferedImage opaque = CompatibleImages.createRgbImage(temp.getWidth(), temp.getHeight());
                opaque.getGraphics().drawImage(temp, 0, 0, null);
                image = opaque;
            }
        }
        else {
            image = null;
        }
        sizeBytes = image==null ? 0 : image.getHeight()*image.getWidth()*2;
    }
    
    private static BufferedImage loadImage(String file) {
        try {
            // Web URLs get timeouts, a content-type check and retries; any other string is parsed
            // as a URL and read once, with no timeout and no retry.
            if (file.startsWith("http://") || file.startsWith("https://")) {
                int count = 0;
                BufferedImage image;
                // Makes up to three attempts: count++ < 2 passes for count 0 and 1, so the loop
                // stops after the third failure. A read timeout and ImageIO returning null (no
                // reader for the data) both lead to another attempt; other IOExceptions end the
                // whole load through the outer catch.
                do {
                    try {
                        image = null;
                        URL url = new URL(file);
                        URLConnection urlc = url.openConnection();
                        // Timeouts are in milliseconds: 15 s to connect and 30 s per read.
                        PlatformFacade.applyConnectTimeout(urlc, 15 * 1000);
                        PlatformFacade.applyReadTimeout(urlc, 30 * 1000);
                        
                        String contentType = urlc.getContentType();
                        if(contentType != null) {
                            contentType = contentType.toLowerCase();
                        }
                        InputStream stream = urlc.getInputStream();
                        try {
                        
                        if(contentType != null) {
                            // A missing content type, or one starting with image, goes straight to
                            // ImageIO; a non-image type that contains neither xml nor text is also
                            // handed to ImageIO.
                            if(!contentType.startsWith("image")) {
                                if(contentType.contains("xml") || contentType.contains("text")) {
                                    //the server answered with text instead of an image,
                                    //log the first part of it
                                    StringBuffer logString = new StringBuffer();
                                    BufferedReader bytes = new BufferedReader(new InputStreamReader(stream));
                                    String next;
                                    while ((next = bytes.readLine())!=null) {
                                        // Caps the logged body at about 2500 characters: once a
                                        // line would pass the limit, only the prefix that fits
                                        // plus an ellipsis is added and reading stops.
                                        int temp = 2500 - logString.length();
                                        if (temp < 0) temp = 0;
                                        if (next.length() > temp) {
                                            logString.append(next.substring(0, temp) + "......");
                                            break;
                                        }
                                        logString.append(next);
                                    }
                                    logger.error("Error when loading image, result in text:\n" + logString.toString());
                                    // This break leaves the retry loop, not just the read loop, so
                                    // a text answer is never retried and the load returns null.
                                    break;
                                }
                                
                            }
                        }
                        image = ImageIO.read(stream);
                        } finally {
                            stream.close();
                        }
                    } catch (SocketTimeoutException e) {
                        logger.warning("timeout on: " + file);
                        image = null;
                    }
                } while (image == null && count++ < 2);
                
                if (image == null) {
                    logger.error("failed to load image: " + file);
                }
                return image;
            }
            else {
                URL url = new URL(file);
                return ImageIO.read(url);
            }
        }
        catch (IOException ioe) {
            logger.error("error loading: " + file, ioe);
            return null;
        }
        
    }
    
    public final void draw(Graphics g, CoordinateTransformer lat, DoubleBounds bounds, Object interpolationHint, ImageObserver comp){
        if (image == null) {
            return;
        }
        
        drawTransformed(g, lat, image, bounds, interpolationHint, comp);
    }
    
    private static void drawTransformed(Graphics g,
            CoordinateTransformer transformer, BufferedImage bim, DoubleBounds bounds, Object interpolationHint, ImageObserver comp){
        
        
        // One input array is reused for the three conversions; ll receives the corner at (minX,
        // minY), ur the one at (maxX, minY) and ul the one at (minX, maxY), which fix the image's
        // position, width direction and height direction.
        double[] coords = new double[2];
                
        int[] ll = new int[2];
        int[] ur = new int[2];
        int[] ul = new int[2];
        
        
        coords[0] = bounds.minPoint.x;
        coords[1] = bounds.minPoint.y;
        transformer.geo2display(coords, ll);
        
        
        coords[0] = bounds.maxPoint.x;
        coords[1] = bounds.minPoint.y;
        transformer.geo2display(coords, ur);
        
        
        coords[0] = bounds.minPoint.x;
        coords[1] = bounds.maxPoint.y;
        transformer.geo2display(coords, ul);
        
        // The int cast truncates getUp to whole degrees.
        drawWithTransform(g, bim, interpolationHint, comp, ll, ur, ul, (int) transformer.getUp());
    }
    
    private static void drawWithTransform(Graphics g, BufferedImage bim, 
            Object interpolationHint, ImageObserver comp, int[] ll, int[] ur,
            int[] ul, int upAngle){
        Graphics2D g2 = (Graphics2D) g;
        // The caller's transform and hints are saved because drawImage2 changes the interpolation
        // hint; both are put back after drawing.
        AffineTransform preTrans = g2.getTransform();
        RenderingHints hints = g2.getRenderingHints();
        // drawImage2 modifies at, so it gets a copy and preTrans stays unchanged for the restore.
        AffineTransform at = (AffineTransform) preTrans.clone();

        drawImage2(g2, bim, interpolationHint, comp, at, ll, ur, ul, upAngle);

        g2.setTransform(preTrans);
        g2.setRenderingHints(hints);
    }
    
    /**
     * Draws an image with a transform.
     * used by drawWithTransform
     * 
     * @param g2 The graphics to draw things on
     * @param comp and ImageObserver to notify if some other process loads the image
     * @param at the transformation matrix
     */
    private static void drawImage2(
            Graphics2D g2, BufferedImage bim, Object interpolationHint, ImageObserver comp,
            AffineTransform at, int[] ll, int[] ur, int[] ul, int upAngle) {
        
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationHint);
        // AffineTransform applies the last appended step to points first. The image is shifted up
        // by its height, scaled, rotated and then moved to ll, so its bottom edge ends on ll.
        at.translate(ll[0], ll[1]);
        
         // Locking on the image serializes concurrent draws of the same raster.
         synchronized (bim) {
            // Scales come from on-screen edge lengths, e.g. ll (10,50) and ur (110,50) are 100
            // pixels apart, so a 200 pixel wide image gets xScale 0.5.
            double xScale = GeoUtils.hypot(ur[0] - ll[0], ur[1] - ll[1]) / bim.getWidth();
            double yScale = GeoUtils.hypot(ul[0] - ll[0], ul[1] - ll[1]) / bim.getHeight();
            
            // Converts upAngle from degrees to radians and negates it; 90 gives -π/2.
            at.rotate((-2*upAngle*Math.PI)/360d);
            at.scale(xScale, yScale);
            at.translate (0, -bim.getHeight());
            g2.drawImage(bim, at, comp);
        }
        
    }
}
