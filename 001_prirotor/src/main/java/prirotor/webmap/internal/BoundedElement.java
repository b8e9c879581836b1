/*
 * Base for map shapes that carry a selection flag and derive an on-screen box from a data-space
 * box. toDisplay gets the data extent from setGeometry, projects its corners through the
 * transformer and keeps their min/max. intersects then tests that screen box against a given
 * rectangle.
 */
package prirotor.webmap.internal;

import prirotor.misc.CoordinateTransformer;

public abstract class BoundedElement implements MapShape {
    public boolean selected=false;

    public final void setHighlighted(boolean b) {
        selected=b;
    }

    // moves the element by (x, y); does nothing by default
    public void setPosition(double x, double y) {
    }

    // bounding box in display coordinates
    public void toDisplay(int[] min, int[] max, CoordinateTransformer t) {
        double[] databounds_min=new double[2];
        double[] databounds_max=new double[2];
        
        // Fills the two arrays with the element's data-space extent, and both start as zeros.
        setGeometry(databounds_min, databounds_max);

        int[] xy=new int[2];
        t.geo2display(databounds_min, xy);
        min[0]=xy[0];
        min[1]=xy[1];
        max[0]=xy[0];
        max[1]=xy[1];

        t.geo2display(databounds_max, xy);
        expandBounds(min, max, xy);

        // All four corners are projected and folded into min/max, so the box stays correct
        // whichever screen corner the transform maps the data minimum to.
        double[] pt2={ databounds_min[0], databounds_max[1] };
        t.geo2display(pt2, xy);
        expandBounds(min, max, xy);
        pt2[0]=databounds_max[0];
        pt2[1]=databounds_min[1];
        t.geo2display(pt2, xy);
        expandBounds(min, max, xy);
    }

    private final static void expandBounds(int[] min, int[] max, int[] pt) {
        min[0]=Math.min(min[0],pt[0]);
        min[1]=Math.min(min[1],pt[1]);
        max[0]=Math.max(max[0],pt[0]);
        max[1]=Math.max(max[1],pt[1]);
    }

    public boolean intersects(int[] min, int[] max, CoordinateTransformer t) {
		int[] rectMin=new int[2];
		int[] rectMax=new int[2];
		
		toDisplay(rectMin, rectMax, t);
		
		// The comparisons are inclusive, so boxes that share only an edge count as intersecting.
		if((min[0]<=rectMax[0]) && // left test
		   (max[0]>=rectMin[0]) && // right test
		   (min[1]<=rectMax[1]) && // bottom test
		   (max[1]>=rectMin[1])) { // top test
			return true;
		}
		
		return false;
    }
}
