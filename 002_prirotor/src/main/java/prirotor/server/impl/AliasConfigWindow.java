/*
 * Builds a window that edits name aliases for up to three sources: map producers, tile cachers and
 * WMS producers. Each source passed as non-null gets its own tab. The tab holds a
 * ConfigureAliasesPanel that is given the module, that source's names and its alias store, with
 * this window as owner.
 */
package prirotor.server.impl;

import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import prirotor.server.mapmodule.MapModule2;

public final class AliasConfigWindow extends Window {
   public AliasConfigWindow(MapModule2 module, MapProducers producers, TileCacheManager cacheManager, WmsProducers wmsProducers) {
      super("Configure Aliases");
      this.setName("configure_aliases");
      VerticalLayout aliasPanel = new VerticalLayout();
      aliasPanel.setMargin(true);
      aliasPanel.setSpacing(true);
      aliasPanel.setSizeFull();
      this.setContent(aliasPanel);
      aliasPanel.addComponent(UiFactory.heading1Label("Configure Aliases"));
      final TabSheet tabsheet = new TabSheet();
      tabsheet.setSizeFull();
      aliasPanel.addComponent(tabsheet);
      // An expand ratio of 1 lets the tab sheet take all the height left below the heading.
      aliasPanel.setExpandRatio(tabsheet, 1.0F);
      ConfigureAliasesPanel panel;
      // A null source simply gets no tab, so with all three null the tab sheet stays empty.
      if (producers != null) {
         panel = new ConfigureAliasesPanel(module, producers.producersByName.keySet(), producers.aliases, this, false);
         panel.setMargin(true);
         tabsheet.addTab(panel, "Map Producer", null);
      }

      if (cacheManager != null) {
         panel = new ConfigureAliasesPanel(module, TileCacheManager.keysOf(cacheManager.cachers), cacheManager.aliases, this, false);
         panel.setMargin(true);
         tabsheet.addTab(panel, "Tile Cacher", null);
      }

      if (wmsProducers != null) {
         panel = new ConfigureAliasesPanel(module, wmsProducers.getNames(), wmsProducers.resourceRegistry, this, false);
         panel.setMargin(true);
         tabsheet.addTab(panel, "WMS Producer", null);
      }

   }
}
