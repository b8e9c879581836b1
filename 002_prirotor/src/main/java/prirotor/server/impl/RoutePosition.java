package prirotor.server.impl;

import prirotor.Route;
import prirotor.RoutePart;

/**
 * A position along a route: part, segment and offset within the segment (0 to 10000).
 */
public final class RoutePosition {
   public final Route route;
   private LinePointInterpolator cachedGeometry = null;

   public int partIndex;
   public int segmentIndex;
   int offset;

   public boolean active;

   public RoutePosition(Route route, int partIndex, int segmentIndex, int offset) {
      this.route = route;
      set(partIndex, segmentIndex, offset);
      active = true;
   }

   RoutePosition(RoutePosition copy) {
      this.route = copy.route;
      reset();
      copyFrom(copy);
   }

   public final boolean isValid() {
      return getPart(partIndex)!=null;
   }

   public final void reset() {
      set(0, 0, 0);
      active = true;
   }

   public final void copyFrom(RoutePosition from) {
      set(from.partIndex, from.segmentIndex, from.offset);
   }

   public final void set(int partIndex2, int segment2, int offset2) {
      cachedGeometry = null;
      partIndex = partIndex2;
      segmentIndex = segment2;
      offset = offset2;
   }

   /** Advances the position pointer to the next segment, or to the end of the current segment. */
   final boolean advanceSegment() {
      if(!isValid()) return false;
      cachedGeometry = null;
      // Offset is set to 0 before the end check, so on the last segment the position always moves
      // to offset 10000.
      offset = 0;
      if(segmentIndex+1<currentPart().getSegmentCount()) segmentIndex++;
      else if(partIndex<route.getPartCount(0)-1) {
         segmentIndex = 0;
         partIndex++;
      } else if(offset<10000L) offset = 10000;
      return isValid();
   }

   /** Returns the current part being tracked. */
   final RoutePart currentPart() {
      RoutePart part = getPart(partIndex);
      if(part==null) throw new IllegalStateException("Position is not ready."); 
      return part;
   }

   /** Returns the part of this route with the given index. */
   final RoutePart getPart(int partIndex2) {
      return route.getPart(0, partIndex2, true);
   }

   /** Returns the road type ID at the current position. */
   public final short currentType() {
      if(!isValid()) return -1;
      return currentPart().getType(segmentIndex);
   }

   public final String currentName() {
      return currentPart().getName(segmentIndex);
   }

   public final boolean isAtEnd() {
      if(partIndex<route.getPartCount(0)-1) return false;
      if(segmentIndex<currentPart().getSegmentCount()-1) return false;
      // True only at offset 10000 on the last segment of the last part.
      return offset==10000L;
   }

   public final boolean isStart() {
      return partIndex==0 && segmentIndex==0 && offset==0;
   }

   /** Computes the actual distance to the current point. */
   public final int distance() {
      int distance0 = partIndex==0? 0 : ServerUtils.getRouteIndexA(route, partIndex-1);
      RoutePart part = currentPart();
      for(int i=0; i<segmentIndex; i++) distance0 += part.getLength(i);
      // Rounds to the nearest unit; offset 10000 adds the whole segment length.
      distance0 += (int)(0.5+part.getLength(segmentIndex)*offset/10000.0);
      return distance0;
   }

   /** Computes the actual time to the current point. */
   public final int elapsedTime() {
      int time = partIndex==0? 0 : ServerUtils.getRouteIndexB(route, partIndex-1);
      RoutePart part = currentPart();
      for(int i=0; i<segmentIndex; i++) time += part.getTime(i);
      // Unlike distance, this truncates instead of rounding.
      time = (int)(time+part.getTime(segmentIndex)*offset/10000L);
      return time;
   }

   /** Returns the direction at the start of the current segment. */
   final int startDirection() {
      return currentPart().getStartDirection(segmentIndex);
   }

   /** Returns the direction at the end of the current segment. */
   public final int endDirection() {
      return currentPart().getEndDirection(segmentIndex);
   }

   public final LinePointInterpolator geometry() {
      if(!isValid()) throw new IllegalStateException("Position not ready.");
      if(cachedGeometry==null) {
         // Cached until set, copyFrom or advanceSegment clears it.
         cachedGeometry = LinePointInterpolator.interpolate(route, partIndex, segmentIndex, offset); 
      }
      return cachedGeometry;
   }

   @Override
   public final String toString() {
      return partIndex+", "+segmentIndex+", "+offset+", "+startDirection()+", "+endDirection();
   }

}
