package prirotor.server.impl;

import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.geoanalyticsmodule.GeoAnalyticsModule;

/**
 * Baut eine Übersicht über den aktuellen Zustand des Geo-Analytics-Moduls.
 */
public final class ModuleStatusWindow3 extends ContentPanel {

    /**
     * Konstruiert einen neuen Modulstatus-Dialog.
     *
     * @param     module             Modul, für das der Statusdialog erstellt werden soll
     */
	public ModuleStatusWindow3(@NonNull GeoAnalyticsModule module) {
		// "module_status" identifies the panel; the second argument is its display title.
		super(module, "module_status", "GeoAnalytics Module Status");
    }

    @Override
    public final void buildContent(@NonNull AbstractServerModule genericModule, @NonNull VerticalLayout contentPanelLayout) {
        // The cast only holds when the panel is built for a GeoAnalyticsModule; any other module
        // throws ClassCastException.
        GeoAnalyticsModule module = (GeoAnalyticsModule) genericModule;

        contentPanelLayout.addComponent(UiFactory.heading1Label("GeoAnalytics Module Status"));

        // Informationen über das Modul
        contentPanelLayout.addComponent(UiFactory.heading2Label("Information"));
        // CONTENT_XHTML renders the text as markup, so the property text is inserted into the HTML
        // unescaped.
        contentPanelLayout.addComponent(new Label("<ul>" +
            "<li>Module Version: " + GeoAnalyticsModule.getDefaultProperties() + "</li>" +
            "</ul>", Label.CONTENT_XHTML));
	}
}
