/*
 * Draws one symbol per feature, either a filled square or an image chosen by attribute value. The
 * constructor fills an AttributeTable with bound columns, a default image and per-value images
 * taken from image subnodes. drawFeatures maps the class geometry code to one of three placement
 * modes and finds a point in dataset units for each feature. It converts that point with
 * toDisplay, and drawPoint paints it.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;

public final class SymbolLayer2 extends LayerBase
{
    /** Symbols to draw, selected per feature by attribute value.
     */
    private final AttributeTable symbols = new AttributeTable(null);

    private NamedColor color = ColorFontUtil.defaultColor;
    private int width = 0;

    SymbolLayer2(ConfigNode node, MapResources resources)
        throws RaveException,MapException,WebMapException
    {
        super(node, resources);
        width = node.getValue("width",width);
        color = ColorFontUtil.getColorResource(node,"color",resources,color);
        if(node.hasValue("symbolAttribute"))
            symbols.bindColumn(dataset.classNamed(className),
                node.getValue("symbolAttribute"));
        if(node.hasValue("imageAttribute"))
            symbols.bindColumn(dataset.classNamed(className),
                node.getValue("imageAttribute"));
        if(node.hasValue("image"))
            symbols.defaultValue = ColorFontUtil.getSymbolResource(node,
                "image",resources,(Placemark)symbols.defaultValue);

        ConfigNode[] imageNodes = node.getSubNodes("image");
        if(imageNodes!=null)
            for(int i = 0; i < imageNodes.length; ++i)
            {   String value, valueType;
                // With a file value, the table key comes from "value" and the image from "file";
                // without one, the key comes from "key" and the image from "value".
                valueType = imageNodes[i].hasValue("file") ? "file" : "value";
                value = imageNodes[i].getValue(valueType.equals("file") ? "value" : "key");
                symbols.setField(value,
                    ColorFontUtil.getSymbolResource(imageNodes[i],valueType,resources,(Placemark)null));
            }
    }

    public final void drawFeatures(Graphics gfx, Cursor2 iter) throws RaveException
    {
        int type;

        gfx.setColor(color.color);
        gfx.setPaintMode();

        // Codes 3 and 6 get one symbol at an estimated centre, codes 2 and 5 get one at every
        // vertex, and every other code gets one at the feature's single position.
        switch((type=iter.getClassInfo().position))
        {
            case 3:
            case 6:
                type = 1; // Polygon
                break;
            case 2:
            case 5:
                type = -1;
                break;
            default:
                type = 0;
        }

        int[] pt = null;
        GeometryBuilder sh = iter.createBuilder();
        while(iter.fillBuilder(sh))
        {
            if(type > 0)
            {
                int x=0, y=0, delta;
                PointArray pa;

                pa = new PointArray();
                sh.setPoints(pa);
                if(pa.size()==0)
                    continue;

                // The centre averages four sampled vertices at delta*i+delta/2; 10 points give
                // delta 2 and indices 1, 3, 5 and 7, while fewer than 5 points give delta 0, so
                // the first point is used four times.
                delta = (pa.size()/5);
                for(int i = 0; i < 4; ++i)
                {
                    x += pa.get(0,delta*i+delta/2);
                    y += pa.get(1,delta*i+delta/2);
                }

                // Integer division truncates the average toward zero.
                x /= 4;
                y /= 4;

                pt = new int[] { x, y };
            }
            else if(type < 0)
            {
                PointArray pa = new PointArray();
                sh.setPoints(pa);
                if(pa.size()==0)
                    continue;
                // Every vertex except the last is drawn here, because the last one falls through
                // to the shared drawing step after the branch.
                for(int i = 0; i < pa.size()-1; ++i)
                {   pt = new int[] { pa.getX(i), pa.getY(i) };
                    toDisplay(pt,pt);
                    drawPoint(gfx,sh,pt[0],pt[1]);
                }

                pt = new int[] { pa.getX(pa.size()-1), pa.getY(pa.size()-1) };
            }
            else
            {
                // The array is kept across features as a buffer, and this branch is the only one
                // used for the whole loop, so only its first feature allocates it.
                if(pt==null)
                    pt = new int[2];
                sh.setIndices(pt);
                // A position of (0,0) is taken as having no position, and that feature is skipped.
                if(pt[0]==0 && pt[1]==0)
                    continue;
            }

            toDisplay(pt,pt);
            drawPoint(gfx,sh,pt[0],pt[1]);
        }
    }


    private void drawPoint(Graphics gfx, GeometryBuilder sh, int x, int y)
    {
        // The image is looked up from the feature's attribute values, falling back to the table's
        // default, even when the square wins.
        Placemark actualImage = (Placemark)symbols.resolveValue(sh);

        // A positive width takes precedence over any image; width 5 draws a 5-pixel square
        // starting 2 pixels left of and above the point.
        if(width > 0)
            gfx.fillRect(x-this.width/2, y-this.width/2, this.width, this.width);
        else if(actualImage != null)
            actualImage.draw(gfx, x, y);
    }
}
