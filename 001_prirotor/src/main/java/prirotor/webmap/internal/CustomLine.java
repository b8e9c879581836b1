/*
 * Holds a polyline in geographic coordinates with a colour and stroke width, built from a
 * configuration node, drawn onto a Graphics and hit-tested in display coordinates. The node
 * constructor reads posList, color and width and passes them through the private constructors,
 * which reject fewer than two points. draw converts the points through the transformer into
 * integer display arrays for one drawPolyline call. intersects asks the superclass test before
 * checking the line against the hit rectangle.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.geometry.PointArray2D;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.PointFunctions;

public class CustomLine extends GeometryElement {

	private NamedColor style = new NamedColor("default", Color.blue);
	/**
	 * Stroke width in pixels; only values above 1 change the stroke, and only when native platform
	 * support is reported.
	 */
	public int width = 4;

	public CustomLine() { }
	
	/**
	 * Throws IllegalArgumentException for fewer than two points; the public no-argument
	 * constructor skips this check.
	 */
	private CustomLine(PointArray2D points) {
		super(points);
		if (points.size < 2) {
			throw new IllegalArgumentException("A CustomLine must have at least two points.");
		}
	}

	private CustomLine(PointArray2D points, Color color, int width) {
		this(points);
		style.setColor(color);
		this.width = width;
	}
	
	/**
	 * Missing color and width entries fall back to blue and 4, matching the field defaults.
	 */
	public CustomLine(ConfigNode node) throws WebMapException {
		this(
				ColorFontUtil.getPointArray(node, "posList", new PointArray2D()),
				ColorFontUtil.getColor(node, "color", Color.blue),
				node.getValue("width", 4)
		);
	}
	
	public final Color getColor() {
		return style.color;
	}
	
	public final void setColor(Color color) {
		style.setColor(color);
	}

	@Override
	public final void draw(Graphics g, CoordinateTransformer transformer) {
		// Fewer than two points make no segment, so nothing is drawn and the Graphics is left
		// untouched.
		if (points.size < 2) {
			return;
		}
		if (selected) {
			g.setColor(Color.magenta);
		} else {
			g.setColor(getColor());
		}
		// Paired with guard.restore() at the end of the method, after drawing is done.
		GraphicsStateGuard guard = new GraphicsStateGuard(g, true);
		PointArray displayPoints = new PointArray(2, points.size);
		
		transformer.geo2display(points, displayPoints);
		
		int[] displayX;
		int[] displayY;
		{
			int size = displayPoints.size();
			displayPoints.resize(size);
			
			displayX = new int[size];
			displayY = new int[size];
			
			for (int i = 0; i < size; i++) {
				displayX[i] = displayPoints.getX(i);
				displayY[i] = displayPoints.getY(i);
			}
		}
		
		g.setColor(selected ? Color.magenta : style.color);
		
		Object hints = null;
		// The previous stroke is saved here and set back after drawing, so the wider stroke
		// applies to this polyline only.
		if (width > 1 && PlatformSpecifics.isNativeAvailable()) {
			hints = PlatformSpecifics.getStroke(g);
			PlatformSpecifics.setStroke(g, PlatformSpecifics.createStroke(width));
		}
		
		g.drawPolyline(displayX, displayY, displayX.length);
		
		if (hints != null) {
			PlatformSpecifics.setStroke(g, hints);
		}
		
		guard.restore();
	}

	@Override
	public final boolean intersects(int[] hitX, int[] hitY, CoordinateTransformer transformer) {
		PointArray displayPoints = new PointArray();
		
		transformer.geo2display(points, displayPoints);
		
		// A failed superclass test rejects the hit before the more detailed line-against-rectangle
		// check runs.
		if (!super.intersects(hitX, hitY, transformer)) {
			return false;
		}
		
		return PointFunctions.lineOverlapsRectangle(displayPoints, hitX, hitY);
	}
}
