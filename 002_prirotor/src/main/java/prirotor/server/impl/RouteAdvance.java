/*
 * Moves a tracker forward segment by segment from a start position while the route keeps going the
 * same way. The constructor copies the start, points the tracker there and advances once. Each
 * update keeps advancing while turns stay small, road types stay compatible from step to step and
 * the road name matches the start. It stops at the route end, or once elapsed time passes the
 * span, which also disables the tracker.
 */
package prirotor.server.impl;

public final class RouteAdvance implements Updatable {
   private final RouteTracker tracker;
   private final RoutePosition start;
   private final int span;

   public RouteAdvance(RouteTracker tracker, RoutePosition start, int distance) {
      this.tracker = tracker;
      this.span = distance;
      this.start = new RoutePosition(start);
      this.tracker.position.copyFrom(start);
      this.tracker.advance();
   }

   /** Advances the tracker, connecting turns along the way. */
   @Override
   public final boolean update() {
      while(tracker.isValid() && start.isValid()) {
         tracker.enabled = true;

         if(tracker.position.isAtEnd())
            // Route already ended.
            return true;

         // Have we moved enough?
         if(tracker.position.elapsedTime()-start.elapsedTime()>span) {
            tracker.enabled = false;
            return true;
         }

         // What are the conditions on the currently tracked point?
         boolean smallTurn = isSmallTurn(tracker.lookaheadTurn());
         // Type is compared between consecutive steps, but the name is always compared against the
         // start.
         boolean sameRoadType = sameTypeAt(tracker.anchor, tracker.position);
         boolean sameRoadName = sameNameAt(start, tracker.position);

         if(smallTurn && sameRoadType && sameRoadName) {
            tracker.advance();
            // continue
         } else return tracker.isValid();
      }
      return false;
   }

   public static boolean isSmallTurn(int turn) {
      return Math.abs(turn)<15;
   }

   private static boolean sameTypeAt(RoutePosition position1, RoutePosition position2) {
      return compatibleTypes(position1.currentType(), position2.currentType());
   }
    
   /**
    * Example: (5, 7) and (12, 5) match, while (5, 12) and (10, 5) do not.
    */
   public static boolean compatibleTypes(short type1, short type2) {
      if(type1==type2) return true;
      // Road types 10 to 13 as second type, and 10, 11 and 13 as first type, only match themselves.
      if(type2==12 || type2==10 || type2==11 || type2==13) return false;
      if(type1!=10 && type1!=11 && type1!=13) return true;
      return false;
   }

   private static boolean sameNameAt(RoutePosition position2, RoutePosition position1) {
      String name2 = position2.currentName();
      String name1 = position1.currentName();
      return sameRoadName(name1, name2);
   }

   /**
    * Only the text before the first slash counts, so "A1/E4" matches "A1".
    */
   public static boolean sameRoadName(String s1, String s2) {
      int a = s1.indexOf('/');
      if(a>=0) s1 = s1.substring(0, a);
      a = s2.indexOf('/');
      if(a>=0) s2 = s2.substring(0, a);
      return s1.equals(s2);
   }
}
