/*
 * Draws the formatted value of one configured attribute of each feature as a text label. The
 * constructor resolves the colour, the font, and the attribute's field index and type. If no
 * textAttribute is given, the index keeps its Short.MAX_VALUE sentinel and construction fails.
 * drawFeatures takes point-like geometry at its own position and estimates a centre for other
 * geometry, converts the result with toDisplay, and draws the text there.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

/** Layer which draws a text attribute of each feature as a label on the map.
 * Use this layer for simple text labels.
 *
 */
public final class TextLayer extends LayerBase
{
    private NamedColor color = ColorFontUtil.defaultColor;
    private short textAttribute = Short.MAX_VALUE;
    private short textIndex;
    private NamedFont font = ColorFontUtil.defaultFont;


    TextLayer(ConfigNode node, MapResources resources)
        throws RaveException,MapException,WebMapException
    {
        super(node,resources);
        color = ColorFontUtil.getColorResource(node, "color", resources, color);
        font = ColorFontUtil.getFontResource(node,"font",resources,font);

        if(node.hasValue("textAttribute"))
        {
            textAttribute = dataset.classNamed(className).
                indexOfField(node.getValue("textAttribute"));
            // The field type is stored so that formatValue can render the attribute correctly when
            // drawing.
            textIndex = WebMapUtils.getFieldType(
                dataset.classNamed(className),textAttribute);
        }

        if(textAttribute==Short.MAX_VALUE)
            throw new WebMapException("textAttribute must be specified "+
                "in a TextLayer");
    }


    public final void drawFeatures(Graphics gfx, Cursor2 draw) throws RaveException
    {
        gfx.setColor(color.color);
        gfx.setPaintMode();
        gfx.setFont(font.font);

        TypeDescriptor info = draw.getClassInfo();
        // geometry types 1 and 4 are drawn at their own position, all others at a computed center
        boolean center = info.position!=1 && info.position!=4;
        GeometryBuilder sh = draw.createBuilder();
        int[] pt = new int[2];
        // One PointArray and one position array are reused for every feature to avoid allocating
        // per feature.
        PointArray pa = center ? new PointArray() : null;

        while(draw.fillBuilder(sh))
        {
            int x=0, y=0;
            if(center)
            {
                sh.setPoints(pa);
                if(pa.size()==0)
                    continue;
                // The centre is the average of four vertices sampled at delta*i+delta/2; 20 points
                // give delta 4 and indices 2, 6, 10 and 14.
                int delta = (pa.size()/5);
                for(int i = 0; i < 4; ++i)
                {
                    x += pa.get(0,delta*i+delta/2);
                    y += pa.get(1,delta*i+delta/2);
                }
                x /= 4;
                y /= 4;
                pt[0] = x;
                pt[1] = y;
            }
            else
            {
                sh.setIndices(pt);
                x = pt[0];
                y = pt[1];
            }
            // Features whose position comes out as (0,0) are treated as having no position and get
            // no label.
            if(x !=0 || y !=0)
            {
                pt[0] = x;
                pt[1] = y;
                toDisplay(pt,pt);
                x = pt[0];
                y = pt[1];
                if(textAttribute != Short.MAX_VALUE)
                {
                    gfx.drawString(WebMapUtils.formatValue(sh,textAttribute,textIndex),x,y);
                }
            }
        }
    }
}
