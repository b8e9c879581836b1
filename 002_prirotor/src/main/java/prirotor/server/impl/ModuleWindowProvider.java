/*
 * Supplies the Vaadin windows for the GeoAnalytics module: each call to createVaadinWindows builds
 * one new status window for the stored module.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.geoanalyticsmodule.GeoAnalyticsModule;

public final class ModuleWindowProvider implements WindowFactory2 {

    private final GeoAnalyticsModule module;

	public ModuleWindowProvider(@NonNull GeoAnalyticsModule module) {
        this.module = module;
    }

    @Override
    public final @NonNull Collection<Window> createVaadinWindows() {
        // A fresh list is returned on every call, so callers receive their own windows.
        ArrayList<Window> windows = new ArrayList<>();

        // Erzeugt eine Übersicht über den Modulstatus
        windows.add(new ModuleStatusWindow3(this.module));

        return windows;
    }
}
