/*
 * Creates the module's four admin windows on each call, in a fixed order: diagnostics pages, alias
 * configuration, allowed sites and module status. The diagnostics and allowed-sites windows each
 * receive the AliasConfig returned by configHolder.next() at that moment, while the aliases window
 * receives the cursor itself.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import prirotor.server.webmapmodule.WebMapModule2;

public final class VaadinWindowProvider implements WindowFactory2
{
    private final WebMapModule2 module;
    private final Cursor<AliasConfig>        configHolder;
    private final Cursor<AccessInfoMapConfig> sitesHolder;
    private final Cursor<DiagnosticsPagesSettings> diagnosticsHolder;

    public VaadinWindowProvider(WebMapModule2 module,
                                Cursor<AliasConfig>           configHolder,
                                Cursor<AccessInfoMapConfig>       sitesHolder,
                                Cursor<DiagnosticsPagesSettings> diagnosticsHolder)
    {
        this.module = module;
        this.configHolder       = configHolder;
        this.sitesHolder        = sitesHolder;
        this.diagnosticsHolder = diagnosticsHolder;
    }

    @Override
    public Collection<Window> createVaadinWindows()
    {
        List<Window> windows = new ArrayList<Window>();

        DiagnosticsPagesWindow diagnosticsPagesWindow = new DiagnosticsPagesWindow(configHolder.next(),diagnosticsHolder);
        windows.add(diagnosticsPagesWindow);

        final ConfigureAliasesWindow aliasesWindow =
                new ConfigureAliasesWindow(
                    module,
                    module.webMapRegistry.getWebMapNames(),
                    configHolder );
        windows.add( aliasesWindow );

        AllowedSitesWindow sites = new AllowedSitesWindow( configHolder.next(),sitesHolder );
        windows.add( sites );

        ModuleStatusWindow2 window = new ModuleStatusWindow2(module);
        windows.add( window );
        // Of the four, only the status window is attached to the module as its view source.
        window.attachView( module );

        // Whenever the aliases window reports a model change, it is given the registry's current
        // web map names again.
        aliasesWindow.setChangeListener(new ModelListener() {
            @Override
            public void modelChanged()
            {
                aliasesWindow.setAliasNames( module.webMapRegistry.getWebMapNames() );
            }
        });

        return windows;
    }

}
