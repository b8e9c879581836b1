/*
 * Stand-in for com.objectplanet.image.PngEncoder (served by no registry): writes an image as PNG
 * through ImageIO's PNG writer. The colour type chosen at construction: 2 truecolour, 6 truecolour
 * with alpha, 3 indexed (an 8-bit palette), 5 indexed with alpha (palette entries with their own
 * alpha, written as PNG's tRNS). An indexed image gets a palette of at most 256 colours: the
 * image's own colours where it has no more, else colours chosen by median cut.
 */
package com.objectplanet.image;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class PngEncoder {

    private static final int MAX_COLORS = 256;

    private final int colorType;

    /** @param colorType 2, 3, 5 or 6 (see the top of this file) */
    public PngEncoder(int colorType) {
        if (colorType != 2 && colorType != 3 && colorType != 5 && colorType != 6) {
            throw new IllegalArgumentException("Unknown colour type " + colorType);
        }
        this.colorType = colorType;
    }

    /**
     * How the palette of an indexed image is chosen. This stand-in knows mode 2, the one its
     * callers use: the image's own colours, or median cut where it has more than 256.
     */
    public void setIndexedColorMode(int mode) {
        if (mode != 2) {
            throw new IllegalArgumentException("Unknown indexed colour mode " + mode);
        }
    }

    /** Writes the image as PNG to out, which stays open. */
    public void encode(BufferedImage image, OutputStream out) throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
        boolean alpha = colorType == 5 || colorType == 6;
        BufferedImage png;
        if (colorType == 2 || colorType == 6) {
            png = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            png.setRGB(0, 0, w, h, argb, 0, w);
        } else {
            png = indexed(argb, w, h, alpha);
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("png");
        if (!writers.hasNext()) {
            throw new IOException("No PNG writer");
        }
        ImageWriter writer = writers.next();
        try (ImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(png);
        } finally {
            writer.dispose();
        }
    }

    /** The image with a palette of at most 256 colours, alpha kept where asked for. */
    private static BufferedImage indexed(int[] argb, int w, int h, boolean alpha) {
        // the colours and how often each occurs; all fully transparent pixels are one colour
        Map<Integer, int[]> counts = new HashMap<Integer, int[]>();
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            c = !alpha ? c | 0xff000000 : (c >>> 24 == 0 ? 0 : c);
            argb[i] = c;
            int[] n = counts.get(c);
            if (n == null) {
                counts.put(c, new int[] {1});
            } else {
                n[0]++;
            }
        }
        int[] colors = new int[counts.size()];
        int[] weights = new int[colors.length];
        int k = 0;
        for (Map.Entry<Integer, int[]> e : counts.entrySet()) {
            colors[k] = e.getKey();
            weights[k++] = e.getValue()[0];
        }

        // palette index of each colour
        Map<Integer, Integer> indexOf = new HashMap<Integer, Integer>();
        int[] palette;
        if (colors.length <= MAX_COLORS) {
            palette = colors;
            for (int i = 0; i < colors.length; i++) {
                indexOf.put(colors[i], i);
            }
        } else {
            palette = medianCut(colors, weights, indexOf);
        }

        int n = palette.length;
        byte[] r = new byte[n];
        byte[] g = new byte[n];
        byte[] b = new byte[n];
        byte[] a = new byte[n];
        for (int i = 0; i < n; i++) {
            a[i] = (byte) (palette[i] >>> 24);
            r[i] = (byte) (palette[i] >> 16);
            g[i] = (byte) (palette[i] >> 8);
            b[i] = (byte) palette[i];
        }
        IndexColorModel cm = alpha ? new IndexColorModel(8, n, r, g, b, a) : new IndexColorModel(8, n, r, g, b);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
        int[] indices = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            indices[i] = indexOf.get(argb[i]);
        }
        out.getRaster().setSamples(0, 0, w, h, 0, indices);
        return out;
    }

    /**
     * Splits the colours into at most 256 boxes, each time the box with the widest channel (of
     * alpha, red, green, blue) at the weighted median of that channel; each box becomes the
     * weighted mean of its colours. Fills indexOf with each colour's box.
     */
    private static int[] medianCut(int[] colors, int[] weights, Map<Integer, Integer> indexOf) {
        // {from, to, widest range, its bit shift}; colors is sorted within a box when it is split
        List<int[]> boxes = new ArrayList<int[]>();
        boxes.add(box(colors, 0, colors.length));
        while (boxes.size() < MAX_COLORS) {
            int best = -1;
            for (int i = 0; i < boxes.size(); i++) {
                if (boxes.get(i)[2] > 0 && (best < 0 || boxes.get(i)[2] > boxes.get(best)[2])) {
                    best = i;
                }
            }
            if (best < 0) {
                break; // every box holds one colour
            }
            int[] box = boxes.get(best);
            sortBy(colors, weights, box[0], box[1], box[3]);
            long total = 0;
            for (int j = box[0]; j < box[1]; j++) {
                total += weights[j];
            }
            int split = box[0] + 1;
            long sum = weights[box[0]];
            while (split < box[1] - 1 && sum * 2 < total) {
                sum += weights[split++];
            }
            boxes.set(best, box(colors, box[0], split));
            boxes.add(box(colors, split, box[1]));
        }

        int[] palette = new int[boxes.size()];
        for (int i = 0; i < palette.length; i++) {
            int[] box = boxes.get(i);
            long[] sums = new long[4];
            long total = 0;
            for (int j = box[0]; j < box[1]; j++) {
                for (int c = 0; c < 4; c++) {
                    sums[c] += (long) ((colors[j] >>> (8 * c)) & 0xff) * weights[j];
                }
                total += weights[j];
                indexOf.put(colors[j], i);
            }
            int mean = 0;
            for (int c = 0; c < 4; c++) {
                mean |= (int) ((sums[c] + total / 2) / total) << (8 * c);
            }
            palette[i] = mean;
        }
        return palette;
    }

    /** The box of colors[from..to) with its widest channel. */
    private static int[] box(int[] colors, int from, int to) {
        int[] box = {from, to, 0, 0};
        for (int shift = 0; shift < 32; shift += 8) {
            int min = 255;
            int max = 0;
            for (int j = from; j < to; j++) {
                int v = (colors[j] >>> shift) & 0xff;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            if (max - min > box[2]) {
                box[2] = max - min;
                box[3] = shift;
            }
        }
        return box;
    }

    /** Sorts colors[from..to) with their weights by the channel at the given bit shift. */
    private static void sortBy(int[] colors, int[] weights, int from, int to, int shift) {
        long[] keys = new long[to - from];
        for (int j = from; j < to; j++) {
            keys[j - from] = ((long) ((colors[j] >>> shift) & 0xff) << 32) | (j - from);
        }
        Arrays.sort(keys);
        int[] c = Arrays.copyOfRange(colors, from, to);
        int[] wt = Arrays.copyOfRange(weights, from, to);
        for (int j = 0; j < keys.length; j++) {
            int src = (int) keys[j];
            colors[from + j] = c[src];
            weights[from + j] = wt[src];
        }
    }
}
