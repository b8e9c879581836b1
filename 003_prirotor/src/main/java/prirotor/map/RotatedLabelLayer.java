/*
 * Paints the labels supplied by the base label layer, each turned about its own anchor by a
 * per-label angle, with an optional one-pixel outline. Font metrics are computed before the loop.
 * When antialiasing is forced, the setting is applied for the drawing and then set back
 * afterwards.
 */
package prirotor.map;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.webmap.internal.AbstractLabelLayer2;
import prirotor.webmap.internal.LabelInfo;
import prirotor.webmap.internal.MapException;
import prirotor.webmap.internal.MapException2;
import prirotor.webmap.internal.PlatformSpecifics;
import prirotor.webmap.internal.RaveIterator;

/**
 * Label layer that draws each label rotated by its own angle.
 */
public final class RotatedLabelLayer extends AbstractLabelLayer2 {

    public RotatedLabelLayer(ConfigNode node, MapResources resources)
    throws ClassNotFoundException, IllegalAccessException, InstantiationException, RaveException, MapException, MapException2{
            super(node,resources);
    }

    protected final boolean isRotated()  {
        return true;
    }
    
    public final void drawLabels(Graphics gg, RaveIterator ri) {
        gg.setColor(getTextColor());
        gg.setPaintMode();

        textAccessor.calculateMetrics(gg);

        // Captured before antialiasing is forced, so this value can be passed back to setAntialias
        // after the loop.
        boolean supportsAcceleration = PlatformSpecifics.supportsAcceleration(gg);
        if (forceAntialias)
            PlatformSpecifics.setAntialias(gg, antialias);

        // draw text, rotated about each label's anchor point
        Graphics2D g = (Graphics2D) gg;
        while(labels.hasNext()) {
            LabelInfo r = labels.next();
            // Labels whose visible flag is set are skipped entirely.
            if(r.visible) continue;

            g.setFont(textAccessor.getFont(r.icon));
            
            // The text starts half of rank to the left of the anchor and half of row below it,
            // less one pixel.
            int x = r.x - r.rank/2;
            int y = r.y + r.row/2 - 1;
            String str = r.text;
            if(r.visible)
                gg.setColor(Color.lightGray);

            // angle is in tenths of a degree
            double angle = -r.angle * Math.PI / 1800;
            g.rotate(angle, r.x, r.y);
            // The outline is four copies shifted one pixel left, right, up and down. They are
            // painted before the main string so the text sits on top.
            if(getOutlineColor() != null) {
                gg.setColor(getOutlineColor());
                g.drawString(str, x - 1, y);
                g.drawString(str, x + 1, y);
                g.drawString(str, x, y - 1);
                g.drawString(str, x, y + 1);
                gg.setColor(getTextColor());
            }
            g.drawString(str, x, y);
            // Undoing the rotation about the same point restores the transform for the next label.
            g.rotate(-angle, r.x, r.y);
            if(r.visible)
                gg.setColor(getTextColor());
        }

        if (forceAntialias)
            PlatformSpecifics.setAntialias(gg, supportsAcceleration);
    }
}
