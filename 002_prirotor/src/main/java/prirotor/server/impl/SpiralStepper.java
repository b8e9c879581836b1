/*
 * Produces, one call at a time, the unit x or y shifts that trace a square spiral outward from a
 * starting cell; the caller adds each returned Point to its current position. State carries over
 * between calls, so each instance yields a single spiral from its beginning.
 */
package prirotor.server.impl;

import java.awt.Point;

/**
 * Generates a sequence of unit coordinate shifts that walk
 * outwards in a square spiral; the leg length grows by one
 * after every second turn.
 */
public final class SpiralStepper {

    private boolean alternate = false;
    private int legLength = 1;
    /**
     * Starts at 2 so that the first call moves in the start direction before the first turn.
     */
    private int stepsLeft = 2;

    private int direction = 0;

    private boolean clockwise = true;

    public SpiralStepper() {
    }

    public SpiralStepper(int direction, boolean clockwise) {
        this.direction = direction;
        this.clockwise = clockwise;
    }

    public final Point nextStep() {
        Point c = new Point(0, 0);

        // From the default start the shifts are (0,-1), (1,0), (0,1), (0,1), (-1,0), (-1,0), then
        // (0,-1) three times, giving legs of 1, 1, 2, 2, 3, 3.
        stepsLeft--;
        if (stepsLeft == 0 ) {
            direction = direction + (clockwise ? 1 : -1);
            // Keeps direction within 0 to 3 whichever way it turns.
            if (direction == 4) {
                direction = 0;
            }
            if (direction == -1) {
                direction = 3;
            }

            if (alternate) {
                alternate = false;
                legLength += 1;
            } else {
                alternate = true;
            }
            stepsLeft = legLength;
        }

        switch(direction) {
            case 0: c.y = -1; break;
            case 1: c.x =  1; break;
            case 2: c.y =  1; break;
            case 3: c.x = -1; break;
        }

        return c;
    }

}
