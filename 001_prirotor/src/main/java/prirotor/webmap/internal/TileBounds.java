/*
 * Holds two short sizes plus x and y integer arrays.
 */
package prirotor.webmap.internal;

public class TileBounds {
         short sizeX;

            short sizeY;

            int[]          xs;

            int[]          ys;

            public void reset() {}
}
