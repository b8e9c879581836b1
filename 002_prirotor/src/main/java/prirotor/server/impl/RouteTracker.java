package prirotor.server.impl;

import prirotor.Route;

/**
 * Tracks a particular point in a route. This is used by route advancing mechanism.
 * <p>
 * The "position" tracks the current point currently being pointed at.
 * <p>
 * The "anchor" is the point the position was advanced from.
 * <p>
 * The "look ahead" tracks the current point currently being pointed at + 1.
 */
public final class RouteTracker {
   /**
    * Whether this tracker is active. Cleared by RouteAdvance when its span is exceeded.
    */
   boolean enabled = true;

   /**
    * The current position of this instance.
    */
   public final RoutePosition position;

   /**
    * The point turns are measured from; one step behind the 'position'.
    */
   public final RoutePosition anchor;

   /**
    * One segment ahead of the 'position'.
    */
   final RoutePosition lookahead;

   public RouteTracker(Route route) {
      position = new RoutePosition(route, 0, 0, 0);
      anchor = new RoutePosition(position);
      lookahead = new RoutePosition(position);
   }

   /**
    * The anchor takes the old position and the lookahead is refreshed from the new one, keeping it
    * one segment ahead.
    */
   final void advance() {
      anchor.copyFrom(position);
      position.advanceSegment();
      lookahead.copyFrom(position);
      lookahead.advanceSegment();
   }

   public final synchronized void reset() {
      position.reset();
      anchor.reset();
      lookahead.reset();
   }

   public int currentTurn() {
      return turnFromAnchor(position.startDirection());
   }

   public final int lookaheadTurn() {
      // On road type 11 the turn is measured at the next segment.
      if(position.currentType()==11) {
         // For type 11 the turn is measured to the start of the segment after the current one.
         return turnFromAnchor(lookahead.startDirection());
      } else return currentTurn();
   }

   private int turnFromAnchor(int direction1) {
      int direction0 = anchor.endDirection();
      return angleDiff(direction0, direction1);
   }

   /**
    * Normalizes b-a into (-180, 180]; e.g. a=350, b=10 gives 20, and -180 becomes 180.
    */
   public static int angleDiff(int a, int b) {
      int c = b-a;
      if(c>180) c-= 360;
      if(c<=-180) c+= 360;
      return c;
   }

   @Override
   public final String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("anchor: "+anchor.toString());
      // Calls lookaheadTurn, which throws if a position is not valid.
      sb.append(", position: "+position.toString()+", "+lookaheadTurn());
      return sb.toString();
   }

   public final boolean isActive() {
      if(!enabled) return false;
      return isValid();
   }

   public final boolean isValid() {
      return anchor.isValid() && position.isValid() && lookahead.isValid();
   }
}
