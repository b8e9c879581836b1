/*
 * Supplies the admin windows for a geocode module: an alias editor over the given layer names and
 * alias cursor, and a module status tab. Each call builds new window instances.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.geocodemodule.GeocodeModule2;

public final class GeocodeWindowProvider implements WindowFactory2 {
   private final Cursor<AliasConfig> producers;
   private final Collection<String> layerNames;
   private final GeocodeModule2 module;

   public GeocodeWindowProvider(@NonNull GeocodeModule2 module, @NonNull Collection<String> layers, @NonNull Cursor<AliasConfig> layerAliases) {
      this.module = module;
      this.layerNames = layers;
      this.producers = layerAliases;
   }

   @Override
   @NonNull
   public final Collection<Window> createVaadinWindows() {
      List<Window> windows = new ArrayList<>();
      final ConfigureAliasesWindow aliasesWindow = new ConfigureAliasesWindow(this.module, this.layerNames, this.producers);
      // When the alias model changes, the editor's alias names are reloaded from the module's
      // current scheme names. If the module has no schemes loaded, the names are left as they are.
      aliasesWindow.setChangeListener(new ModelListener() {
         @Override
         public final void modelChanged() {
            GeocodingSchemes schemes = GeocodeWindowProvider.this.module.geocodeSchemes;
            if (schemes != null) {
               aliasesWindow.setAliasNames(schemes.getSchemeNames());
            }

         }
      });
      windows.add(aliasesWindow);
      windows.add(new ModuleStatusTab(this.module));
      return windows;
   }
}
