/*
 * Implements the platform hooks with Java2D, casting each Graphics argument to Graphics2D, so a
 * Graphics of another type throws ClassCastException. Strokes are passed out and taken back as
 * plain Object values, which setStroke2 casts back to java.awt.Stroke. The two connection option
 * hooks do nothing.
 */
package prirotor.misc.internal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.net.URLConnection;

import prirotor.webmap.internal.ImageFactory;
import prirotor.webmap.internal.PlatformSpecifics;
import prirotor.webmap.internal.MouseWheelAdapter;

public class PlatformSpecifics12 implements PlatformSpecificsImpl {
    /**
     * Only an explicit VALUE_ANTIALIAS_ON counts as enabled; an unset or default hint reads as
     * off.
     */
    public final boolean isAntialiasingEnabled(Graphics g) {
        Object a = ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        return a == RenderingHints.VALUE_ANTIALIAS_ON;
    }

    public final void setAntialiasing(Graphics g, boolean state) {
        Graphics2D g2d = (Graphics2D)g;
        if (state) {
            g2d.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        } else {
            g2d.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
        }
    }
    
    public final Object getStroke2(Graphics g) {
        return ((Graphics2D)g).getStroke();
    }

    public final void setStroke2(Graphics g, Object stroke) {
        ((Graphics2D)g).setStroke((Stroke)stroke);
    }

    public final Object createStroke(int size) {
        return new BasicStroke(size, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    }

    /**
     * Pattern entries alternate dash and gap and are scaled by the stroke size: dashes become 1 +
     * (n−1)×size and gaps (n+1)×size. For example, size 2 with {3,1} gives a dash of 5 and a gap
     * of 4. An odd-length pattern gets a final gap equal to size appended. A null pattern leaves
     * dash null, which BasicStroke draws as a solid line.
     */
    public final Object createDashedStroke(int size, int[] pattern) {
        float[] dash = null;
        if (pattern != null) {
            if ((pattern.length % 2) == 0) {
                dash = new float[pattern.length];
            } else {
                dash = new float[pattern.length + 1];
                dash[pattern.length] = (float)size;
            }
            for (int i = 0; i < pattern.length; i+=2) {
                dash[i] = (float)((1 + (pattern[i] - 1) * size));
            }
            for (int i = 1; i < pattern.length; i+=2) {
                dash[i] = (float)((pattern[i] + 1) * size);
            }
        }
        // The miter limit of 10 has no effect with round joins.
        return new BasicStroke(size, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, dash, 0);
    }

    public final Color createColor(int r, int g, int b, int a) {
        return new Color(r, g, b, a);
    }

    public void setConnectionOptions(URLConnection c, int mt) {}
    
    public void resetConnectionOptions(URLConnection c, int mt) {}

    /**
     * Any throwable, checked or not, becomes the cause of a new unchecked exception.
     */
    public final RuntimeException wrapException(Throwable t) {
        return new RuntimeException(t);
    }
    
    public final void addMouseWheelHandler(Component component, PlatformSpecifics.MouseEventListener handler) {
        component.addMouseWheelListener(new MouseWheelAdapter(handler));
    }

    public final void removeMouseWheelHandler(Component component, PlatformSpecifics.MouseEventListener handler) {
        component.removeMouseWheelListener(new MouseWheelAdapter(handler));
    }
    
    public final void rotateGraphics(Graphics g, double radians, int centerX, int centerY) {
        Graphics2D g2d = (Graphics2D)g;
        // The rotation stays on g and applies to everything drawn on it afterwards.
        g2d.rotate(radians, (double)centerX, (double)centerY);
    }

    public final void setImageTexturePaint(Graphics g, Image img) {
        Graphics2D g2d = (Graphics2D)g;
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        // With a null observer, getWidth and getHeight return -1 while the size is not yet known;
        // in that case the current paint is left unchanged.
        if (w != -1 && h != -1) {
            Rectangle r = new Rectangle(0, 0, w, h);
            BufferedImage image = ImageFactory.createArgbImage(w, h);
            Graphics ig = image.createGraphics();
            ig.drawImage(img, 0, 0, null);
            // The copy is anchored at (0,0), so the texture repeats every w × h pixels from the
            // user-space origin.
            g2d.setPaint(new TexturePaint(image, r));
        }
    }
}
