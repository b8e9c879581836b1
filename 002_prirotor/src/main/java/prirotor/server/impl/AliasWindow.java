/*
 * Shows the alias panels in a tab sheet, one AliasPanel for each loaded module named "access" or
 * listed in AccessManager.DEFAULT_SERVICES, all sharing one configuration cursor. The window is
 * attached as a view of the module manager. Each module load or unload rebuilds the whole set of
 * tabs.
 */
package prirotor.server.impl;

import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.accessmodule.AccessModule;

/**
 * A window that edits aliases
 */
public final class AliasWindow extends BaseWindow {
    // the main tab sheet that displays alias panels 
    private final TabSheet tabSheet;
    private final AccessModule accessModule;
    // the underlying data store
    private final Cursor<ServiceMap> configStore;
    // the alias panels
    private final ArrayList<AbstractKeyTree<?>> panels = new ArrayList<>();

    /**
     * create an instance
     * 
     * @param configStore   the alias data store
     */
    public AliasWindow(final AccessModule accessModule, final Cursor<ServiceMap> configStore) {
        // The caption depends on whether the module has a remote service, and the same caption is
        // shown as the heading above the tabs.
        super(accessModule.hasRemoteService() ? "Show Aliases" : "Aliases", "configure_aliases");
        this.accessModule = accessModule;
        this.configStore = configStore;
        tabSheet = new TabSheet();

        // add the tab sheet
        VerticalLayout layout = (VerticalLayout) this.getContent();
        layout.addComponent(UiFactory.heading1Label(getCaption()));
        layout.addComponent(tabSheet);
        // An expand ratio of 1 gives the tab sheet all the space the heading does not use.
        layout.setExpandRatio(tabSheet, 1);
        layout.setSpacing(true);
        layout.setSizeFull();

        tabSheet.setSizeFull();
        rebuildTabs();
        
        // Attached after the first build; from then on, module load and unload events call
        // rebuildTabs.
        attachView(accessModule.server.moduleManager);       
    }

    // rebuild the tab sheet
    private synchronized void rebuildTabs() {
        // unregister and detach previous tabs
        for (AbstractKeyTree<?> tab : panels) {
            // Each earlier panel is unregistered before its tab is removed from the sheet.
            tab.unregister();
        }
        tabSheet.removeAllComponents();

        // add a tab for each access module service
        Set<String> accessModuleServices = new HashSet<>(AccessManager.DEFAULT_SERVICES);
        // The names are copied into a new set, so adding "access" leaves the default set itself
        // unchanged.
        accessModuleServices.add("access");
        List<ModuleHolder> modules = new ArrayList<>(accessModule.server.moduleManager.getModules());
        // Sorting by name keeps the tab order stable across rebuilds. Each tab is titled with the
        // module id, while its panel filters entries by the module name.
        modules.sort(Comparator.comparing(ModuleHolder::getName));
        for(ModuleHolder module : modules) {
        	String service = module.getName();
        	if(!accessModuleServices.contains(service)) {
        		continue;
        	}
        	String title = module.getId();
	        AliasPanel panel = new AliasPanel(accessModule, configStore,
	                this, service);
	        panels.add(panel);
	        tabSheet.addTab(panel, title, null);	        
	    }
    }
    
    @Override
	public final void onModuleLoaded(@NonNull ModuleHolder module) {
		rebuildTabs();
	}

	@Override
	public final void onModuleUnloaded(@NonNull ModuleHolder module) {
		rebuildTabs();
	}

}
