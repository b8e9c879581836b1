package prirotor.server.impl;

/**
 * Rewinds a tracker and advances it again up to its original position.
 */
public final class RouteWatcher implements Updatable {
   private final RoutePosition origin;
   private final RouteTracker scanTracker;
   private final RouteTracker tracker;
   private final RoutePosition target;

   private RouteAdvance scan;

   public RouteWatcher(RouteTracker tracker, RoutePosition target) {
      // Remember where the tracker was, then scan from the route start
      this.origin = new RoutePosition(tracker.position);
      this.tracker = tracker;
      this.tracker.reset();
      this.target = target;
      this.scanTracker = new RouteTracker(tracker.position.route);
      // An unlimited span lets the scan stop only at turns, road type or name changes, or the
      // route end.
      this.scan = new RouteAdvance(scanTracker, scanTracker.position, Integer.MAX_VALUE);
   }

   /** Advances the tracker until the scan reaches the original position, then stores the tracker's anchor in the target. */
   @Override
   public final boolean update() {
      while(scan.update() && scanTracker.isValid()) {
         boolean past;
         RoutePosition left = scanTracker.position;
         RoutePosition right = this.origin;
         // Orders positions by part, then segment, then offset; reaching the origin exactly counts
         // as past.
         if(left.partIndex<right.partIndex) past = false;
         else if(left.partIndex>right.partIndex) past = true;
         else if(left.segmentIndex<right.segmentIndex) past = false;
         else if(left.segmentIndex>right.segmentIndex) past = true;
         else if(left.offset<right.offset) past = false;
         else past = true;
         if(past) {
            // On reaching the origin the target gets the anchor of the last scan state copied
            // before it, not the origin.
            target.copyFrom(tracker.anchor);
            return true;
         } else {
            tracker.position.copyFrom(scanTracker.position);
            tracker.anchor.copyFrom(scanTracker.anchor);
            tracker.lookahead.copyFrom(scanTracker.lookahead);
            tracker.enabled = scanTracker.enabled;
            // Each run of RouteAdvance stops at a break, so a new one is started from the current
            // scan position.
            scan = new RouteAdvance(scanTracker, scanTracker.position, Integer.MAX_VALUE);
            continue;
         }
      }
      return false;
   }
}
