/*
 * Holds a polygon in geographic coordinates with a fill colour, built from a configuration node's
 * posList and color (green by default), filled on draw and hit-tested as a closed ring in display
 * coordinates. Drawing converts each vertex on its own through the transformer, and a two-point
 * polygon is drawn as a single line instead of a fill. The hit test closes the ring in display
 * space before the ring-overlap check.
 */
package prirotor.webmap.internal;

import java.awt.Color;
import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.geometry.PointArray2D;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.PointFunctions;

public class CustomPolygon extends GeometryElement {

	private NamedColor style = new NamedColor("default", Color.green);

	public CustomPolygon() { }

	/**
	 * Throws IllegalArgumentException for fewer than two points; the public no-argument
	 * constructor skips this check.
	 */
	private CustomPolygon(PointArray2D points) {
		super(points);
		if (points.size < 2) {
			throw new IllegalArgumentException("A CustomPolygon must have at least two points.");
		}
	}

	private CustomPolygon(PointArray2D points, Color color) {
		this(points);
		setColor(color);
	}

	public CustomPolygon(ConfigNode node) throws WebMapException {
		this(
				ColorFontUtil.getPointArray(node, "posList", new PointArray2D()),
				ColorFontUtil.getColor(node, "color", Color.green)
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
		if (selected) {
			g.setColor(Color.magenta);
		} else {
			g.setColor(getColor());
		}
		GraphicsStateGuard guard = new GraphicsStateGuard(g, true);
		
		// One-point buffers reused in the loop: each vertex is copied into tuple, transformed into
		// displayTuple, then stored in xs and ys.
		double[] tuple = new double[2];
		int[] displayTuple = new int[2];
		int[] xs = new int[points.size];
		int[] ys = new int[points.size];
		
		for (int i = 0; i < points.size; i++) {
			tuple[0] = points.getX(i);
			tuple[1] = points.getY(i);
			
			transformer.geo2display(tuple, displayTuple);
			
			xs[i] = displayTuple[0];
			ys[i] = displayTuple[1];
		}
		
		// Two vertices enclose no area, so filling would show nothing; a line keeps such a shape
		// visible.
		if (xs.length == 2) {
			g.drawLine(xs[0], ys[0], xs[1], ys[1]);
		} else {
			g.fillPolygon(xs, ys, xs.length);
		}
		
		guard.restore();
	}

	@Override
	public final boolean intersects(int[] hitX, int[] hitY, CoordinateTransformer transformer) {
		if (points.size < 2) {
			return false;
		}
		if (!super.intersects(hitX, hitY, transformer)) {
			return false;
		}
		
		// Leaves room for the closing point that may be appended below.
		PointArray displayPoints = new PointArray(2, points.size+1);
		
		transformer.geo2display(points, displayPoints);
		
		// When the first and last display points differ the ring is closed by appending a copy of
		// the first point, e.g. a triangle A,B,C becomes A,B,C,A, while an already closed A,B,C,A
		// stays as it is.
		if (displayPoints.getX(0) != displayPoints.getX(displayPoints.size()-1) ||
				displayPoints.getY(0) != displayPoints.getY(displayPoints.size()-1)
		) {
			displayPoints.resize(displayPoints.size()+1);
			displayPoints.setX(displayPoints.size()-1, displayPoints.getX(0));
			displayPoints.setY(displayPoints.size()-1, displayPoints.getY(0));
		}
		
		return PointFunctions.ringOverlapsRectangle(displayPoints, hitX, hitY);
	}
}
