/*
 * Builds the route module's windows each time it is called: an alias configuration window followed
 * by a status panel. A listener is attached to the alias window so that whenever it reports a
 * model change, its alias names are reloaded from the module's route manager. The scheme names
 * passed to the constructor are only the initial input to the alias window.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.routemodule.RouteModule1;

/** Creates the Vaadin windows of the route module. */
public final class RouteModuleWindowFactory implements WindowFactory2
{
    private final @NonNull RouteModule1 module;
    private final @NonNull Collection<String> schemeNames;
    private final @NonNull Cursor<AliasConfig> models;

    public RouteModuleWindowFactory(@NonNull RouteModule1 module,
          @NonNull Collection<String> schemeNames, @NonNull Cursor<AliasConfig> models)
    {
        this.module = module;
        this.schemeNames = schemeNames;
        this.models = models;
    }

    @Override @NonNull public Collection<Window> createVaadinWindows()
    {
        final List<Window> result = new ArrayList<Window>();
        final ConfigureAliasesWindow configureAliasesWindow =
            new ConfigureAliasesWindow(module, schemeNames, models);
        result.add(configureAliasesWindow);
        result.add(new RouteStatusPanel(module));
        configureAliasesWindow.setChangeListener(new ModelListener()
        {
            @Override public void modelChanged()
            {
                //TODO: Can we call setAliasNames only when aliasNames have changed?
                configureAliasesWindow.setAliasNames(module.routeManager.getSchemeNames());
            }
        });
        return result;
    }
}
