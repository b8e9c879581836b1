/*
 * Copies the current object's two-dimensional coordinates into caller-supplied containers, as a
 * point array, bounds or one representative point. Type code 7 stores a single point in two int
 * columns, and codes 8 and 9 store a slice of two parallel int arrays. Any other code throws
 * UnsupportedTypeException.
 */
package prirotor.webmap.internal;

import prirotor.PointArray;

/**
 * Reads two-dimensional point geometry of the current object.
 */
final class PointReader extends GeometrySink
{
    public final void fillPointsWith(PointArray firsts, IntList secondsIndex)
    {
        fillPoints(firsts);
        secondsIndex.ensureCapacity(1, false);
        int size = firsts.size();
        // Records the total point count as the single end offset, so callers see the geometry as
        // one part covering points 0 to size.
        secondsIndex.values[0] = size;
    }
    
    public final void fillRange(int[] min, int[] max)
    {
        PointArray points = new PointArray();
        fillPoints(points);
        points.getBounds(min, max);
    }
    
    public final void fillPoints(PointArray points)
    {
        points.setDimension(2);
        Schema schema;
        short pos = (schema = getSchema()).position;
        switch (schema.typeCode)
        {
            case 7:
            {
                points.resize(1);
                points.setX(0, readInt(pos));
                points.setY(0, readInt((short)(pos+1)));
                break;
            }
            case 8: case 9:
            {
                // The slice starts at start in both arrays; for example start 4 and count 3 copy
                // elements 4, 5 and 6.
                int start = this.getStart(pos), count = this.getLength(pos);
                points.resize(count);
                int[] xx = (int[])readArray(pos), yy = (int[])readArray((short)(pos+1));
                for (int i = 0; i < count; ++i)
                {
                    points.setX(i, xx[i + start]);
                    points.setY(i, yy[i + start]);
                }
                break;
            }
            default: throw new UnsupportedTypeException();
        }
    }
    
    public final void fillInts(int[] pnt)
    {
        Schema schema;
        short pos = (schema = getSchema()).position;
        switch (schema.typeCode)
        {
            case 7:
            {
                pnt[0] = readInt(pos);
                pnt[1] = readInt((short)(pos+1));
                break;
            }
            case 8: case 9:
            {
                // Middle point of the sequence
                int n = this.getStart(pos) + this.getLength(pos) / 2;
                // With start 10 and length 5 the index is 10 + 2 = 12; a length of 1 picks the
                // start itself.
                pnt[0] = ((int[])readArray(pos))[n];
                pnt[1] = ((int[])readArray((short)(pos+1)))[n];
                break;
            }
            default: throw new UnsupportedTypeException();
        }
    }
}
