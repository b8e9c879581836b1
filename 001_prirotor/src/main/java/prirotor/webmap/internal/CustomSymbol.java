/*
 * A map element at a single point, drawn as an optional placemark image with an optional text
 * label below it, plus magenta corner markers when selected. The point is stored at index 0 of the
 * inherited points array. draw, toDisplay and computeBounds each project that point and size the
 * box from the active image, which is hoverImage while hovered and set, and image otherwise.
 * drawAt shifts the graphics origin, draws, restores the origin and then calls onDrawn.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import prirotor.geometry.PointArray2D;
import prirotor.map.MapResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;

public class CustomSymbol extends GeometryElement {
    public String text;
    public Placemark image;
    public boolean hovered=false;
    public boolean showText=true;

    public Placemark hoverImage;

    /**
     * Colour of the label text.
     */
    private NamedColor textStyle=new NamedColor("default", Color.black);
    private NamedColor highlightStyle=null;

	private int reserved=0;
	public int rank=-1;
	public int group=-1;

	public CustomSymbol() {
		// Reserves slot 0 so that setPosition2 has a point to write.
		points.ensureCapacity(1);
	}
	
    public CustomSymbol(ConfigNode config, MapResources resources) throws WebMapException {
		text=config.getValue("text", (String) null);
		image=ColorFontUtil.getSymbolResource(config,"image", resources, (Placemark) null);
		points.ensureCapacity(1);
		PointArray2D position;
		
		// The position must parse to exactly one point; a missing attribute or any other count
		// raises WebMapException.
		if((position=ColorFontUtil.getPointArray(config,"position", (PointArray2D) null))==null ||
		   position.size!=1)
			throw new WebMapException("A CustomSymbol must be configured with a position attribute with x and y.");
		else {
			setPosition2(position.getX(0), position.getY(0));
		}
    }

    /**
     * Sets the absolute location, unlike the inherited setPosition, which translates every point
     * by an offset.
     */
    public final void setPosition2(double x, double y) {
        points.setPoint(0, x, y);
    }

    public final double getX() {
        return points.getX(0);
    }

    public final double getY() {
        return points.getY(0);
    }

    public final Image getImage() {
        Placemark placemark=getActiveImage();

        if(placemark==null) return null;
		return placemark.symbol.getImage();
    }

    public Placemark getActiveImage() {
        if(hovered && hoverImage!=null)
            return hoverImage;
        else
            return image;
    }
    
	// gets the upper left and lower right of the element in display coordinates
    private final int[] computeBounds(int x, int y) {
		Placemark placemark=getActiveImage();
		
		if(placemark==null) {
			return new int[] { x, y, x, y };
		}
		else {
			int width=placemark.symbol.getWidth();
			int height=placemark.symbol.getHeight();
			
			// The result is {left, top, right, bottom}: the image box shifted so that its anchor
			// lands on (x, y). For example, a 16x16 image anchored at (8,16) and placed at
			// (100,50) gives {92,34,108,50}.
			int[] rect=new int[] { 
				-placemark.symbol.getAnchorX(), -placemark.symbol.getAnchorY(), 
				width-placemark.symbol.getAnchorX(), height-placemark.symbol.getAnchorY()
			};
			
			rect[0]+=x;
			rect[1]+=y;
			rect[2]+=x;
			rect[3]+=y;
			
			return rect;
		}
    }

    public void draw(Graphics g, CoordinateTransformer t) {
        int[] xy=new int[2];

        t.geo2display(new double[] { getX(), getY() }, xy);

        int x=xy[0];
        int y=xy[1];

        Placemark placemark=getActiveImage();

		if(placemark!=null) placemark.draw(g,x,y);

		// The label is skipped when text is null or empty, or when showText is false.
		if(text!=null && !text.equals("") && showText) {
			g.setFont(new Font("SansSerif", Font.PLAIN, 10));
			
			String text=this.text;
			
			int[] rect=computeBounds(x,y);
			int width=g.getFontMetrics().stringWidth(text);
			int halfHeight=g.getFontMetrics().getHeight()/2;
			// Centres the text horizontally under the image box and puts its baseline half a line
			// height plus 2 pixels below the box's bottom edge.
			int[] position=new int[] { 
				(rect[2]+rect[0]-width)/2, rect[3]+halfHeight+2
			};
			
			g.setColor(textStyle.color);
			g.drawString(text, position[0], position[1]);
		}

        // Four 4x4 squares sit just outside the corners of the box.
        if(selected) {
            g.setColor(Color.magenta);
            int[] bounds=computeBounds(x,y);

            g.fillRect(bounds[0]-4, bounds[1]-4, 4, 4);
            g.fillRect(bounds[2], bounds[1]-4, 4, 4);
            g.fillRect(bounds[0]-4, bounds[3], 4, 4);
            g.fillRect(bounds[2], bounds[3], 4, 4);

        }
    }

    // draws translated by (x, y)
    public final void drawAt(Graphics g, CoordinateTransformer t, int x, int y) {
        // The translation is undone before onDrawn, so onDrawn runs with the original origin and
        // receives the offset as arguments.
        g.translate(x,y);
        draw(g,t);
        g.translate(-x,-y);
        onDrawn(x,y);
    }

    // called after drawAt; does nothing by default
    public void onDrawn(int x, int y) {
    }

    // bounding box in display coordinates
    public void toDisplay(int[] min, int[] max, CoordinateTransformer t) {
		// Replaces the corner projection of BoundedElement: the box is the image rectangle around
		// the projected point, not a projected data box.
		int[] xy=new int[2];
		
		t.geo2display(new double[] { getX(), getY() }, xy);
		
		int[] rect=computeBounds(xy[0], xy[1]);
		
		min[0]=rect[0];
		min[1]=rect[1];
		max[0]=rect[2];
		max[1]=rect[3];
    }

}
