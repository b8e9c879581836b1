/*
 * Places a route position at a fixed distance from the route start. The constructor rewinds the
 * position. Each update finds the part, segment and 0 to 10000 offset for that distance and writes
 * them into the position. It then asks the optional receiver whether updating should continue.
 */
package prirotor.server.impl;

import prirotor.Route;
import prirotor.RoutePart;
import prirotor.misc.EventReceiver;

public final class DistanceSeeker implements Updatable {
   private final RoutePosition position;
   private final EventReceiver receiver;
   private final int distance;

   /**
    * Moves the route position to the given distance along the route.
    */
   public DistanceSeeker(RoutePosition position, int distance, EventReceiver receiver) {
      this.position = position;
      this.distance = distance;
      this.receiver = receiver;
      this.position.reset();
   }

   @Override
   public final boolean update() {
      RoutePosition position = this.position;
      Route route = position.route;
      int totalDistance = this.distance;
      int partIndex;
      // Picks the first part whose cumulative end distance exceeds the target; a target past the
      // route end is clamped to the last part.
      for(partIndex=0; partIndex<route.getPartCount(0); partIndex++) {
         if(ServerUtils.getRouteIndexA(route, partIndex)>totalDistance) break;
      }
      if(partIndex>=route.getPartCount(0)) partIndex = route.getPartCount(0)-1;
      RoutePosition current = this.position;
      if(!current.isValid())
         return false;
      // Makes the distance relative to the part start. Example: with parts ending at 500 and 1200
      // and a target of 800, this gives part 1 with 300 left.
      totalDistance -= partIndex>0? ServerUtils.getRouteIndexA(this.position.route, partIndex-1) : 0;
      RoutePart part = this.position.getPart(partIndex);
      boolean status;
      if(part==null) status = false;
      else {
         int segment = 0;
         int c = 0;

         // The last segment takes any remainder. With segment lengths 100 and 400 and 300 left,
         // the loop stops at segment 1 with 200 left, so the offset is 5000.
         for(segment = 0; segment<part.getSegmentCount()-1 && c+part.getLength(segment)<=totalDistance; segment++) {
            c += part.getLength(segment);
         }

         totalDistance -= c;
         int offset = (int)(10000L*totalDistance/part.getLength(segment));
         this.position.set(partIndex, segment, offset);
         status = true;
      }
      if(!status) return false;

      if(receiver==null) return true;

      // Send callback if specified
      Boolean[] returnContinue = new Boolean[1];
      receiver.event("position update callback message", null, returnContinue, null);
      return returnContinue[0].booleanValue();
   }
}
