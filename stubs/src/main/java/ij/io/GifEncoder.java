/*
 * Stand-in for ImageJ's ij.io.GifEncoder (no ImageJ on a registry holds it): writes an image as
 * GIF through ImageIO's GIF writer. An image with a palette is written with it; an image of at most
 * 256 colours gets those colours as its palette (fully transparent pixels become the transparent
 * colour); ImageIO reduces the colours of any other image, which is written without transparency.
 */
package ij.io;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class GifEncoder {

    private final Image image;

    public GifEncoder(Image image) {
        this.image = image;
    }

    /** Writes the image as GIF to out, which stays open. */
    public void write(OutputStream out) throws IOException {
        BufferedImage gif;
        if (image instanceof BufferedImage && ((BufferedImage) image).getColorModel() instanceof IndexColorModel) {
            gif = (BufferedImage) image;
        } else {
            gif = withPalette();
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("gif");
        if (!writers.hasNext()) {
            throw new IOException("No GIF writer");
        }
        ImageWriter writer = writers.next();
        try (ImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(gif);
        } finally {
            writer.dispose();
        }
    }

    /** The image's pixels, with a palette of their own colours where there are at most 256. */
    private BufferedImage withPalette() throws IOException {
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
        try {
            if (!grabber.grabPixels()) {
                throw new IOException("Can not read the image's pixels");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while reading the image's pixels");
        }
        int w = grabber.getWidth();
        int h = grabber.getHeight();
        int[] argb = (int[]) grabber.getPixels();

        Map<Integer, Integer> indexOf = new HashMap<Integer, Integer>();
        int transparent = -1;
        int[] indices = new int[argb.length];
        for (int i = 0; i < argb.length && indexOf.size() <= 256; i++) {
            int c = argb[i] >>> 24 == 0 ? 0 : argb[i] | 0xff000000;
            Integer index = indexOf.get(c);
            if (index == null) {
                index = indexOf.size();
                indexOf.put(c, index);
                if (c == 0) {
                    transparent = index;
                }
            }
            indices[i] = index;
        }
        if (indexOf.size() > 256) {
            BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            rgb.setRGB(0, 0, w, h, argb, 0, w);
            return rgb;
        }
        int n = Math.max(indexOf.size(), 2);
        byte[] r = new byte[n];
        byte[] g = new byte[n];
        byte[] b = new byte[n];
        for (Map.Entry<Integer, Integer> e : indexOf.entrySet()) {
            int c = e.getKey();
            r[e.getValue()] = (byte) (c >> 16);
            g[e.getValue()] = (byte) (c >> 8);
            b[e.getValue()] = (byte) c;
        }
        IndexColorModel cm = new IndexColorModel(8, n, r, g, b, transparent);
        BufferedImage gif = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
        gif.getRaster().setSamples(0, 0, w, h, 0, indices);
        return gif;
    }
}
