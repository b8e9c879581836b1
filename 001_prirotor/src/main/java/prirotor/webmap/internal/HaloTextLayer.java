/*
 * Draws queued labels as possibly multi-line text, each with an optional rounded shield behind it
 * and an optional one-pixel halo under it. drawFeatures takes labels from the inherited label
 * queue while it reports ready and measures every line with the shared text accessor. It then
 * reuses the same per-line offsets for the shield, the halo and the final text, and drawLines does
 * the drawing for each pass.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.RaveException;
import prirotor.labeler.TextAccessor;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/** Label layer which draws each text with an optional halo around it
 * and an optional shield behind it.
 */
public final class HaloTextLayer extends LabelLayer
{
    HaloTextLayer(ConfigNode node, MapResources resources)
        throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, RaveException, MapException, WebMapException
    {
        super(node, resources);
    }


    protected final boolean allowsOverlap()
    {
        return false;
    }

    public final void drawFeatures(Graphics g, Cursor2 iter)
    {
        // Metrics must be calculated on this Graphics before textSize measures any line below.
        g.setColor(getTextColor());
        g.setPaintMode();
        textAccessor.calculateMetrics(g);

        boolean gfx2D;

        // The assignment records whether the Graphics supports the extra settings, so antialiasing
        // is applied only when both that holds and the layer configured it.
        if((gfx2D=PlatformSpecifics.isGraphicsSupported(g))&& antialiasingSet)
            PlatformSpecifics.setAntialiasing(g, antialiasing);

        while(labels.isReady())
        {
            TileInfo label = labels.getInfo();
            // The label's width and height fields serve as the drawing anchor here, while minX and
            // minY serve as the box size.
            int ofsX = label.width;
            int ofsY = label.height;
            String[] text = StringSplitter.split(label.label,'\n');
            int[] dx = new int[text.length];
            int[] dy = new int[text.length];
            int allDy = 0;
            int[] size = new int[2];
            TextAccessor accessor = textAccessor;

            for(int i = text.length-1; i>=0; --i)
            {   accessor.textSize(text[i],label.style,size);
                dy[i] = allDy;
                allDy -= size[1];
                dx[i] = (label.minX-size[0])/2;
            }

            g.setFont(textAccessor.getFont(label.style));

            if(getShieldColor()!=null)
            {
                int shieldX = label.minX;
                int shieldY = label.minY;
                g.setColor(getShieldColor());
                // The shield extends 3 pixels past each side of the text box and reaches from the
                // anchor up by the box height.
                g.fillRoundRect(ofsX-3, ofsY-shieldY, shieldX+6, shieldY+2, 5, 5);
                g.setColor(Color.gray);
                g.drawRoundRect(ofsX-3, ofsY-shieldY, shieldX+6, shieldY+2, 5, 5);
                g.setColor(getTextColor());
            }

            if(getHaloColor()!=null)
            {
                g.setColor(getHaloColor());
                // The four passes shifted one pixel left, right, up and down form the halo, and
                // the text drawn last covers their middle.
                drawLines(g,text,dx,dy,ofsX-1,ofsY);
                drawLines(g,text,dx,dy,ofsX+1,ofsY);
                drawLines(g,text,dx,dy,ofsX,ofsY-1);
                drawLines(g,text,dx,dy,ofsX,ofsY+1);
                g.setColor(getTextColor());
            }

            drawLines(g,text,dx,dy,ofsX,ofsY);
        }

        if(antialiasingSet)
            PlatformSpecifics.setAntialiasing(g, gfx2D);
    }

    /** Draw all text in the text array.
     */
    private static void drawLines(Graphics g, String[] text, int[] x, int[] y, int xh, int yh)
    {
        for(int i = 0; i < text.length; ++i)
            g.drawString(text[i],xh+x[i],yh+y[i]);
    }
}
