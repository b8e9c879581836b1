/*
 * Static registry of load providers whose summed load is compared with a settable threshold. The
 * default threshold is the largest float, so a finite total never counts as overloaded.
 */
package prirotor.server.impl;

import java.util.HashSet;

public final class PoolRegistry {
   private static final HashSet<LoadProvider> pools = new HashSet<>();
   private static float threshold = Float.MAX_VALUE;

   static void register(LoadProvider lp) {
      pools.add(lp);
   }

   static void unregister(LoadProvider lp) {
      pools.remove(lp);
   }

   public static void setThreshold(float t) {
      threshold = t;
   }

   public static boolean isOverloaded() {
      float load = 0.0F;

      for(LoadProvider pool : pools) {
         load += pool.getLoad();
      }

      return load > threshold;
   }
}
