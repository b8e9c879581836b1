/*
 * Draws polylines onto graphics. When both scales are below 2 it uses one-pixel drawPolyline;
 * otherwise it fills an outline polygon built by offsetting each vertex along segment normals.
 * Normals come from sine/cosine tables indexed by a rounded slope ratio, joins are widened by a
 * miter table, and both ends get bevelled caps. Points pass through transformer.dataset2display
 * when a transformer is set. The coordinate buffers are static, so every instance shares them.
 */
package prirotor.webmap.internal;

import java.awt.Graphics;

import prirotor.PointArray;
import prirotor.misc.CoordinateTransformer;

public final class PolylineRenderer {

    private static final float[] cosTable;
    private static final float[] sinTable;
    static {
	// Entry i holds the cosine, and below the sine, of atan(i/32) for i in 0..32. This gives the
	// unit direction for slope i/32, so a normal can be looked up from a ratio rounded to 1/32.
	float cosTmp[]=new float[33];
	
	for(int i=0;i<=32;i++) {
	    cosTmp[i]=(float)Math.cos(Math.atan(i/32.0));
	}
	
	cosTable=cosTmp;
	
	float sinTmp[]=new float[33];
	
	for(int i=0;i<=32;i++) {
	    sinTmp[i]=(float)Math.sin(Math.atan(i/32.0));
	}
	
	sinTable=sinTmp;
    }
    
    /**
     * Static buffers shared by all renderers; capacity always equals their length.
     */
    private static int capacity=1000;
    private static int[] xBuffer=new int[capacity];
    private static int[] yBuffer=new int[capacity];

    private static final void ensureBuffers(int size) {
	if(capacity<size) {
	    // Grows to 1.5 times the request plus 2, so a request of 1001 gives 1503. Old contents are
	    // dropped, which is harmless because every caller refills the buffers afterwards.
	    xBuffer=new int[capacity=3*size/2+2];
	    yBuffer=new int[capacity];
	}
    }
    
    public Graphics graphics;

    /**
     * Line width per axis; setScale derives halfWidthX and halfWidthY from it.
     */
    private int scaleX=1;
    private int scaleY=1;

    private float halfWidthX=.5f;
    private float halfWidthY=.5f;

    /**
     * Output of computeNormal. Callers copy it out before the next call overwrites it.
     */
    private float normalX;
    private float normalY;

    private boolean dashed=false;

    public CoordinateTransformer transformer;

    // resized as needed
    private PointArray scratch=new PointArray(2, 0);

    // compute a unit normal to (dx,dy)
    private final void computeNormal(float dx, float dy) {
        float ax=Math.abs(dx);
	float ay=Math.abs(dy);
	
        if(ax>ay) {
	    // switch to fixed point lookup in the table
	    int k=(int)(32*ay/ax+.5f);
	    normalX=sign(dy)*sinTable[k];
	    normalY=-sign(dx)*cosTable[k];
	}
        else {
	    // This branch also covers a zero-length segment, where dx=dy=0 gives the normal (0, 0).
	    if(dy==0) { // and ax<=ay
		normalX=0;
		normalY=-sign(dx);
	    }
	    else {
		int k=(int)(32*ax/ay+.5f);
		normalX=sign(dy)*cosTable[k];
		normalY=-sign(dx)*sinTable[k];
	    }
	}
    }
    
    private static final float sign(float v) {
        if(v>0) return 1;
        else if(v<0) return -1;
        else return 0;
    }

    public final void setScale(int scaleX, int scaleY) {
        this.scaleX=scaleX;
        // Half the width plus 0.9 pixel, so a scale of 3 gives 2.4.
        halfWidthX=this.scaleX/2.f + 0.9f;
        this.scaleY=scaleY;
        halfWidthY=this.scaleY/2.f + 0.9f;
    }
    
    private static final float[] miterTable;
    static {
		// Indexed by four times the squared distance between consecutive unit normals: 0 for a
		// straight continuation, 8 for a right angle, up to 16 for a reversal. Entries from index
		// 12 on are all 2.
		miterTable=new float[] {
			0.5f,
			0.535f,
			0.570f,
			0.615f,
			0.664f,
			0.725f,
			0.801f,
			0.891f,
			1.0f,
			1.141f,
			1.336f,
			1.602f,
			2.0f,
			2.0f,
			2.0f,
			2.0f,
			2.0f
		};
    }

    public final void draw(PointArray pointArray, int start, int length) {

		// closed rings without a transformer are drawn in halves
		while(length>=2 && transformer==null && length>2 && 
			  pointArray.getX(start)==pointArray.getX(start+length-1) &&
			  pointArray.getY(start)==pointArray.getY(start+length-1)) {
			// Draws the first half including its middle point, then continues from that same
			// point, so the halves share an endpoint. For example, start 0 with length 9 draws
			// points 0..4 and leaves start 4, length 5. The loop repeats only while the remaining
			// piece still starts and ends on one point.
			draw(pointArray,start,length/2+1);
			start+=length/2;
			length-=length/2;
		}

		// Fewer than two points draw nothing.
		if(length<2) return;

		// Thin lines skip the outline and go straight to drawPolyline.
		if(scaleX < 2 && scaleY < 2) {
			int destinationOffset=0;
			
			if(transformer!=null) {
				// A nonzero start copies the length points from start into a new PointArray, so
				// index 0 of the transformed array is the first point to draw.
				if(start!=0) {
					PointArray split=new PointArray(pointArray.getDimension(), length);
					int[] srcRecs=pointArray.getArray();
					int[] dstRecs=split.getArray();
					int dimension=pointArray.getDimension();
					for(int j=0;j<length*dimension;j++) {
						dstRecs[j]=srcRecs[start*dimension+j];
					}
					destinationOffset=0;
					pointArray=split;
				}
				else {
					destinationOffset=0;
				}
				transformer.dataset2display(pointArray);
				// length is taken from the transformed array's size, not from the caller.
				length=pointArray.size();
			}
			else {
				// Untransformed points are read straight from the caller's array, offset by start.
				destinationOffset=start;
			}

			ensureBuffers(length);

			for(int i=0;i<length;i++) {
				xBuffer[i]=pointArray.getX(i+destinationOffset);
				yBuffer[i]=pointArray.getY(i+destinationOffset);
			}

			graphics.drawPolyline(xBuffer,yBuffer,length);
			return;
		}
		
		// 4*length+8 leaves each half of the buffer, which grows away from the middle, room for
		// two points per vertex plus the caps.
		ensureBuffers(4*length+8);
		
		// the outline grows downwards on one side and upwards on the other
		int counterClockwise=capacity/2;
		// The two sides start next to each other, so afterwards the outline is the contiguous run
		// from counterClockwise+1 to clockwise-1, already in polygon order.
		int clockwise=1+counterClockwise;
		
		int xe=pointArray.getX(start);
		int ye=pointArray.getY(start);
		int xm=pointArray.getX(start+1);
		int ym=pointArray.getY(start+1);
		
		float dx1=xm-xe;
		float dy1=ym-ye;
		
		computeNormal(dx1,dy1);
		// (dx2, dy2) keeps the first segment's normal. Feeding it back into computeNormal yields
		// the reverse of the segment direction; for a rightward segment, (1,0) gives normal (0,-1)
		// and then (-1,0).
		float dx2=normalX;
		float dy2=normalY;
		
		computeNormal(dx2,dy2);
		
		// Start-cap corners lie behind the first point, pushed out along the normal in both
		// directions. For a rightward segment from (0,0) with half width 2.4, they land at (-1,-1)
		// and (-1,1), and the next two points at (0,-2) and (0,2).
		int sx=xe+(int)((normalX+dx2)*halfWidthX*.7f);
		int sy=ye+(int)((normalY+dy2)*halfWidthY*.7f);

		xBuffer[counterClockwise]=sx;
		yBuffer[counterClockwise--]=sy;
		
		xBuffer[clockwise]=xe+(int)((normalX-dx2)*halfWidthX*.7f);
		yBuffer[clockwise++]=ye+(int)((normalY-dy2)*halfWidthY*.7f);

		xBuffer[counterClockwise]=xe+(int)(dx2*halfWidthX);
		yBuffer[counterClockwise--]=ye+(int)(dy2*halfWidthY);

		xBuffer[clockwise]=xe-(int)(dx2*halfWidthX);
		yBuffer[clockwise++]=ye-(int)(dy2*halfWidthY);
		
		for(int i=1;i<length-1;i++) {
			xe=xm;
			ye=ym;
			xm=pointArray.getX(start+i+1);
			ym=pointArray.getY(start+i+1);
			
			dx1=xm-xe;
			dy1=ym-ye;
			
			computeNormal(dx1,dy1);
			
			// The dot product of the previous normal with the new direction chooses the branch:
			// positive puts the miter point on the counterClockwise side.
			float dot=dx2*dx1+dy2*dy1;
			boolean turnRight=dot>0;

			float dx=(dx2-normalX);
			float dy=(dy2-normalY);

			// For example, normals (0,-1) and (1,0) differ by (-1,-1), so the index is (1+1)*4 =
			// 8.
			int idx=(int)((dx*dx+dy*dy)*4);

			float miterFactor=miterTable[idx];
			
			// The miter point goes on one side, and the other side gets two points, one along each
			// segment's normal; the else branch mirrors this.
			if(turnRight) {
				xBuffer[counterClockwise]=xe+(int)((dx2+normalX)*halfWidthX*miterFactor);
				yBuffer[counterClockwise--]=ye+(int)((dy2+normalY)*halfWidthY*miterFactor);

				xBuffer[clockwise]=xe-(int)(dx2*halfWidthX);
				yBuffer[clockwise++]=ye-(int)(dy2*halfWidthY);

				xBuffer[clockwise]=xe-(int)(normalX*halfWidthX);
				yBuffer[clockwise++]=ye-(int)(normalY*halfWidthY);
			}
			else {
				xBuffer[clockwise]=xe-(int)((dx2+normalX)*halfWidthX*miterFactor);
				yBuffer[clockwise++]=ye-(int)((dy2+normalY)*halfWidthY*miterFactor);

				xBuffer[counterClockwise]=xe+(int)(dx2*halfWidthX);
				yBuffer[counterClockwise--]=ye+(int)(dy2*halfWidthY);

				xBuffer[counterClockwise]=xe+(int)(normalX*halfWidthX);
				yBuffer[counterClockwise--]=ye+(int)(normalY*halfWidthY);
			}

			dx2=normalX;
			dy2=normalY;
		}

		// The end cap mirrors the start: points along plus and minus the last normal, then bevel
		// corners pushed forward past the last point, because the reversed normal of a normal
		// points along the direction.
		xBuffer[counterClockwise]=xm+(int)(dx2*halfWidthX);
		yBuffer[counterClockwise--]=ym+(int)(dy2*halfWidthY);
		
		xBuffer[clockwise]=xm-(int)(dx2*halfWidthX);
		yBuffer[clockwise++]=ym-(int)(dy2*halfWidthY);
		
		computeNormal(dx2,dy2);
		xBuffer[counterClockwise]=xm+(int)((-normalX+dx2)*halfWidthX*.7f);
		yBuffer[counterClockwise--]=ym+(int)((-normalY+dy2)*halfWidthY*.7f);
		
		xBuffer[clockwise]=xm+(int)((-normalX-dx2)*halfWidthX*.7f);
		yBuffer[clockwise++]=ym+(int)((-normalY-dy2)*halfWidthY*.7f);
		
		// Number of outline points between the two write positions.
		int stroke=clockwise-counterClockwise-1;
		
		if(transformer==null) {
			// Moves the run to index 0, because fillPolygon reads from the start of the arrays.
			System.arraycopy(xBuffer,counterClockwise+1,xBuffer,0,stroke);
			System.arraycopy(yBuffer,counterClockwise+1,yBuffer,0,stroke);
		}
		else {
			// With a transformer, the outline is built in data coordinates and converted as one
			// polygon; an empty result draws nothing.
			scratch.resize(stroke);
			for(int i=0;i<stroke;i++) {
				scratch.setX(i,xBuffer[counterClockwise+1+i]);
				scratch.setY(i,yBuffer[counterClockwise+1+i]);
			}
			transformer.dataset2display(scratch);
			stroke=scratch.size();
			if(stroke==0) return;
			for(int i=0;i<stroke;i++) {
				xBuffer[i]=scratch.getX(i);
				yBuffer[i]=scratch.getY(i);
			}
		}
		
		graphics.fillPolygon(xBuffer,yBuffer,stroke);
	}

}
