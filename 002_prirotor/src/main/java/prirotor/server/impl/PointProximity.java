/*
 * Snaps a route position to the closest route point near a fixed coordinate. The constructor
 * rewinds the position. Each update scans the route's parts from the position's part onward and
 * keeps the nearest segment hit in the position. It records whether that hit lies within the
 * radius in the position's active flag, then lets the optional receiver decide whether updating
 * continues.
 */
package prirotor.server.impl;

import prirotor.PointArray;
import prirotor.Route;
import prirotor.RoutePart;
import prirotor.misc.EventReceiver;
import prirotor.misc.PointFunctions;

public final class PointProximity implements Updatable {
   private final RoutePosition position;
   private final int x;
   private final int y;
   private final int radius;
   private final EventReceiver receiver;

   private boolean inRange = false;

   /**
    * Updates the route position with the closest point within the given radius from the given one.
    */
   public PointProximity(RoutePosition position, int x, int y, int radius, EventReceiver receiver) {
      this.position = position;
      this.x = x;
      this.y = y;
      this.radius = radius;
      this.receiver = receiver;
      this.position.reset();
   }

   @Override
   public final boolean update() {
      // Search within range
      if(!searchNear(x, y)) return false;
      // Inactive when no hit lay within the radius; the position then keeps whatever it held
      // before this update.
      this.position.active = inRange;
      if(receiver==null) return true;

      // Send callback if specified
      Boolean[] returnContinue = new Boolean[1];
      receiver.event("position update callback message", null, returnContinue, null);
      return returnContinue[0].booleanValue();
   }

   private boolean searchNear(int px, int py) {
      // Get parameters from given RoutePosition
      RoutePosition position = this.position;
      Route route = position.route;
      // This box is widened by 50 beyond the radius on each side and is used only to skip parts
      // whose bounds miss it.
      int leftA = px-radius-50;
      int rightA = px+radius+50;
      int topA = py-radius-50;
      int bottomA = py+radius+50;
      // The x coordinates of the query point and of every route point are multiplied by this
      // latitude scale, so both are scaled alike before distances are measured.
      double projection = LinePointInterpolator.latitudeScale(py, this.position.route);
      int[] p = new int[]{(int)(projection*px), py};
      int[] out = new int[2];
      boolean[] side = new boolean[1];

      int bestDistance = Integer.MAX_VALUE;
      position = this.position;
      for(int j=position.partIndex; j<route.getPartCount(0); j++) {
         if(!ServerUtils.routeWithinBounds(route, 0, j, leftA, topA, rightA, bottomA)) continue;
         // Get convenient access to current part
         RoutePosition current = new RoutePosition(route, j, 0, 0);
         if(!current.isValid()) return false;
         RoutePart part = current.currentPart();
         int[] px2 = part.getXPoints();
         int[] py2 = part.getYPoints();
         // Search all parts and multilines
         int[] index = new int[1];
         int n = part.getSegmentCount();
         PointArray points = new PointArray(2, 200);
         for(int k=0; k<n; k++) {
            int begin = part.getPointsBegin(k);
            int end = part.getPointsEnd(k);
            points.resize(end-begin);
            for(int i=0; i<end-begin; i++) {
               points.setX(i, (int)(projection*px2[begin+i]));
               points.setY(i, py2[begin+i]);
            }
            // Search a segment
            int distance = PointFunctions.closestPointOnLine(points, p, radius, out, index, side);
            // Negative results are skipped, and only a strictly smaller distance replaces the
            // best, so a tie keeps the earlier segment.
            if(distance<0 || distance>=bestDistance) continue;
            bestDistance = distance;
            // This is the currently best point. Store it.
            current = new RoutePosition(route, j, k, index[0]);
            this.position.copyFrom(current);
            // An offset of 10000 is the very end of the segment, so the stored position moves on
            // through advanceSegment, to the next segment or part when one exists.
            if(index[0]==10000) {
               this.position.advanceSegment();
            }
         }
      }
      // The square root is taken before comparing with the radius, so the best distance is treated
      // as squared.
      this.inRange = (int)Math.sqrt(bestDistance)<=radius;
      return true;
   }
}
