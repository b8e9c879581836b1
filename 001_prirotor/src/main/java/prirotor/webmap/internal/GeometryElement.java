/*
 * A bounded element whose geometry is its own PointArray2D. It supplies BoundedElement with the
 * data-space extent of those points, and it can replace them by copying or translate all of them.
 */
package prirotor.webmap.internal;

import prirotor.geometry.PointArray2D;

public abstract class GeometryElement extends BoundedElement {
    /**
     * The field is final and only copied into, so it always refers to the same array object.
     */
    public final PointArray2D points=new PointArray2D();

    protected GeometryElement() 
    {}

    protected GeometryElement(PointArray2D points) {
		this.points.copyFrom(points);
    }

    public final void setGeometry(double[] databounds_min, double[] databounds_max) {
        int n=points.size;
        // With no points the caller's arrays are left as they were, so BoundedElement.toDisplay
        // then projects its freshly zeroed arrays.
        if(n==0) return;
        databounds_min[0]=points.getX(0);
        databounds_max[0]=points.getX(0);
        databounds_min[1]=points.getY(0);
        databounds_max[1]=points.getY(0);
        for(int i=1;i<n;i++) {
            databounds_min[0]=Math.min(databounds_min[0], points.getX(i));
            databounds_max[0]=Math.max(databounds_max[0], points.getX(i));
            databounds_min[1]=Math.min(databounds_min[1], points.getY(i));
            databounds_max[1]=Math.max(databounds_max[1], points.getY(i));
        }
    }

    public final void setPoints(PointArray2D points) {
        // Copying from itself is skipped, since the array is already the source.
        if(points!=this.points) {
            this.points.copyFrom(points);
        }
    }

    /**
     * Translates every point by (x, y) in data units rather than moving to an absolute position.
     */
    public final void setPosition(double x, double y) {
        int n=points.size;
        
        for(int i=0; i<n; i++) {
			this.points.setPoint(i,this.points.getX(i)+x,this.points.getY(i)+y);
		}
    }
}
