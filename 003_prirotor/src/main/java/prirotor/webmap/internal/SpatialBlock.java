/*
 * Groups a short index range with parallel x and y coordinate arrays.
 */
package prirotor.webmap.internal;

public class SpatialBlock 
{
    short startIndex;
    short endIndex;
    int[] xCoords;
    int[] yCoords;
    
    public void reset()
    {
    }
    
}
