/*
 * Builds the Vaadin administration windows for the access module: a status panel, a key
 * configuration window, an alias window, a multi-alias window and, if it can be built, a migration
 * window. The constructor only stores the module and the two cursors. createVaadinWindows hands
 * these on to the windows and builds new window instances on each call, in a fixed order.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNullByDefault;

import prirotor.server.accessmodule.AccessModule;

@NonNullByDefault
public final class AccessWindowsFactory implements WindowFactory2 {
    private static final Logger LOG = LogManager.getLogger("prirotor.server.accessmodule.admin.AccessWindowsFactory");

    private final Cursor<KeyManager> serverConfigStore;
    private final Cursor<ServiceMap> configStore;
    private final AccessModule accessModule;
    
    /**
     * creates an instance
     * 
     * @param accessModule        the access module
     * @param serverConfigStore   the server configuration store
     * @param configStore         the alias configuration store
     */
    public AccessWindowsFactory(final AccessModule accessModule, 
    		final Cursor<KeyManager> serverConfigStore, final Cursor<ServiceMap> configStore) {
        this.accessModule = accessModule;
        this.serverConfigStore = serverConfigStore;
        this.configStore = configStore;
    }

    /**
     * creates windows for the administration controls
     * 
     * @return the windows
     */
    @Override
    public final Collection<Window> createVaadinWindows() {
        List<Window> windows = new ArrayList<>();
        windows.add(new AccessModuleStatusPanel(accessModule));
        // The key window gets the value of configStore.next() taken at the moment of this call,
        // while the two alias windows get the cursor itself.
        windows.add(new ConfigureKeysWindow(accessModule, serverConfigStore, configStore.next()));
        windows.add(new AliasWindow(accessModule, configStore));
        windows.add(new MultiAliasWindow(accessModule, configStore));
		// Only the migration window is guarded. If building it throws, the failure is logged and
		// the list is still returned with the other four windows.
		try {
            windows.add(new MigrateWindow(accessModule, serverConfigStore)); 
        } catch(Exception e) {
            LOG.error("Failed to create migrate window", e);
        }

        return windows;
    }
}
