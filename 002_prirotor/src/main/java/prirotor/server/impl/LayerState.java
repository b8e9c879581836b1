/*
 * Saves a map's layer visibility, length unit and CRS, then shows only the named layers; restore
 * puts the saved state back. Restore only acts after showOnlyLayers has run, and it expects the
 * same map.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.map.GeoMap;

public final class LayerState {
   @Nullable
   private boolean[] visibility = null;
   private String crs;
   private String lengthUnit;

   public final void showOnlyLayers(@NonNull GeoMap map, @NonNull String[] layers) throws RaveException {
      int numLayers = map.getLayerCount();
      this.visibility = new boolean[numLayers];

      for(int i = 0; i < numLayers; ++i) {
         this.visibility[i] = map.getLayer(i).isVisible();
      }

      this.lengthUnit = map.getLengthUnitCode();
      this.crs = map.getCrs();
      int layerCount = map.getLayerCount();

      for(int i = 0; i < layerCount; ++i) {
         map.getLayer(i).setVisible(false);
      }

      // Names match case-insensitively and every matching layer is shown, so with layers Roads,
      // roads and Rivers the name ROADS shows the first two.
      for(int i = 0; i < layers.length; ++i) {
         String layerName = layers[i];
         boolean found = false;

         for(int j = 0; j < layerCount; ++j) {
            if (map.getLayer(j).getName().equalsIgnoreCase(layerName)) {
               map.getLayer(j).setVisible(true);
               found = true;
            }
         }

         // When this is thrown, all layers are hidden but the saved state is already stored, so
         // restore can still undo it.
         if (!found) {
            throw new RaveException("Unknown layer " + layerName);
         }
      }

   }

   public final void restore(@NonNull GeoMap map) {
      // A null array means nothing was saved, so restore does nothing.
      if (this.visibility != null) {
         int n = map.getLayerCount();

         for(int i = 0; i < n; ++i) {
            map.getLayer(i).setVisible(this.visibility[i]);
         }

         map.setLengthUnitCode(this.lengthUnit);
         map.setCrs(this.crs);
      }
   }
}
