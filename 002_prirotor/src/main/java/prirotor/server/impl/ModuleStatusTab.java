/*
 * Builds the status page of a geocode module: a heading and an information list, then sorted lists
 * of schemes and scheme aliases read from the module's current GeocodingSchemes. Each list is
 * rendered as an HTML bullet list inside a Label. A section appears only when its list has
 * entries, and with no schemes object only the information part is shown.
 */
package prirotor.server.impl;

import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.geocodemodule.GeocodeModule2;

public final class ModuleStatusTab extends ContentPanel {
   public ModuleStatusTab(GeocodeModule2 module) {
      super(module, "module_status", "Geocode Module Status");
   }

   private static String buildSchemesHtml(GeocodingSchemes schemes) {
      StringBuilder html = new StringBuilder();
      html.append("<ul>");
      ArrayList<String> lines = new ArrayList<>();
      Iterator iterator = schemes.schemes.values().iterator();

      while(iterator.hasNext()) {
         GeocodingScheme scheme = (GeocodingScheme)iterator.next();
         String line = scheme.name;
         // A scheme with a parent is shown with that parent; for example, scheme B with parent A
         // gives the line B based on A.
         if (scheme.parent != null) {
            line = line + " based on " + scheme.parent.name;
         }

         lines.add(line);
      }

      // Sorting uses String order, so uppercase names come before lowercase ones whatever the
      // map's own order.
      Collections.sort(lines);
      iterator = lines.iterator();

      while(iterator.hasNext()) {
         String line = (String)iterator.next();
         html.append("<li>").append(line).append("</li>");
      }

      html.append("</ul>");
      return html.toString();
   }

   private static String buildAliasesHtml(GeocodingSchemes schemes) {
      StringBuilder html = new StringBuilder();
      html.append("<ul>");
      Collection aliases = schemes.aliases.next().getAliases();
      ArrayList<String> lines = new ArrayList<>();
      Iterator iterator = aliases.iterator();

      while(iterator.hasNext()) {
         AliasEntry entry = (AliasEntry)iterator.next();
         // Each entry becomes a line such as x alias for y, sorted the same way as the scheme
         // lines.
         lines.add(entry.alias + " alias for " + entry.aliasFor);
      }

      Collections.sort(lines);
      iterator = lines.iterator();

      while(iterator.hasNext()) {
         String line = (String)iterator.next();
         html.append("<li>").append(line).append("</li>");
      }

      html.append("</ul>");
      return html.toString();
   }

   @Override
   public final void buildContent(@NonNull AbstractServerModule serverModule, @NonNull VerticalLayout layout) {
      // The cast assumes the panel was created for a GeocodeModule2, as the constructor requires.
      GeocodeModule2 module = (GeocodeModule2)serverModule;
      GeocodingSchemes schemes = module.geocodeSchemes;
      layout.addComponent(UiFactory.heading1Label("Geocode Module Status"));
      layout.addComponent(UiFactory.heading2Label("Information"));
      Label versionLabel = new Label("<ul><li>Module Version: " + GeocodeModule2.getDefaultSettings() + "</li></ul>", 3);
      layout.addComponent(versionLabel);
      if (schemes != null) {
         if (schemes.getSchemeNames().size() > 0) {
            layout.addComponent(UiFactory.heading2Label("Schemes"));
            Label schemesLabel = new Label(buildSchemesHtml(schemes), 3);
            layout.addComponent(schemesLabel);
         }

         // The alias count is read through the same next() call that buildAliasesHtml uses.
         if (schemes.aliases.next().getAliases().size() > 0) {
            layout.addComponent(UiFactory.heading2Label("Scheme Aliases"));
            Label aliasesLabel = new Label(buildAliasesHtml(schemes), 3);
            layout.addComponent(aliasesLabel);
         }
      }

   }
}
