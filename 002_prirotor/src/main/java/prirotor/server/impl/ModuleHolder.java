package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;
import prirotor.server.accessmodule.AccessModule;

/**
 * Wrapper of a module. Such modules can be started and stopped.
 */
public final class ModuleHolder implements ModuleUi
{
    private static final Logger log = LogManager.getLogger("prirotor.server.ModuleHolder");

    /**
     * Configuration for the module upon start.
     */
    private final ConfigNode config;

    public final String className;

    final PriroTorServer host;

    /**
     * Actual module instance.
     */
    public ServerModule module;

    /**
     * Registrations needed to route client paths to module servlets. Stored here to make stopping module easier.
     */
    private final Set<HandlerRouter.Registration> subscriptions = new HashSet<>();

    public boolean started = false;

    /**
     * Creates the holder and instantiates the module class.
     *
     * @param className name of the module class
     * @param host server that holds this module, and which will provide subscriptions to the module
     * @param config the configuration node used when the module is started.
     */
    public ModuleHolder(@NonNull String className, @NonNull PriroTorServer host, @NonNull ConfigNode config) throws ClassNotFoundException,
        InstantiationException, IllegalAccessException
    {
        this.className = className;
        this.host = host;
        this.config = config;

        // Add the module right away, eager error reporting.
        instantiate();
    }

    /**
     * Instantiate an instance of this module
     *
     * @throws ClassNotFoundException if specified class name have no class
     * @throws InstantiationException if the newInstance() cannot be called, e.g. if its abstract or an interface.
     * @throws IllegalAccessException if a class cannot be accessed by the method.
     */
    private void instantiate() throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        log.info("Loading module for class " + className + ".");

        module = (ServerModule)Class.forName(className).newInstance();
    }

    /**
     * Update start-state of module and do actual linking
     */
    void setStarted(boolean started) throws Exception
    {
        // Only real state transitions act, so repeated calls with the same value do nothing.
        // Unlike start and stop, this sends no listener or manager notification.
        if (this.started && !started) {
            doStop();
        }
        else if (!this.started && started) {
            doStart();
        }
    }

    @NonNull
    public final ConfigNode toStateConfig()
    {
        return ConfigBuilder.create("State").setProperty("started", Boolean.toString(started)).getNode();
    }

    @NonNull
    @Override
    public final String getName()
    {
        return module.getName2();
    }

    /**
     * Start up the module and register its servlet mappings.
     */
    public final void start() throws Exception
    {
        if (!started) {
            doStart();
            host.moduleListenerHub.refreshWindows(this);
            host.moduleManager.saveModuleStates();
        }
    }

    private void doStart() throws Exception
    {
        log.info("Starting module for class " + className + ".");
        try {
            // Init runs before onStart, and registration with the host and the servlet routes
            // happens only after both succeed.
            module.init(host, config);
            module.onStart();

            host.registerModule(module);
            subscriptions.add(host.servletRegistry.addRouter((getName() + "/*"), module.getServletMappings()));
            subscriptions.add(host.servletRegistry.addRouter(("admin/" + getName() + "/*"), module.getFileMappings()));

            // The started flag is set only after every step succeeded, so a failed start leaves
            // the holder stopped.
            started = true;
        }
        catch (Exception ex) {
            log.error("Failed to start module for class " + className + ".", ex);

            // On failure the registrations made so far are removed and the module is shut down
            // before the exception is rethrown.
            unsubscribe();
            throw ex;
        }
    }

    /**
     * Shut down the module.
     * @throws Exception if stopping the module fails
     */
    public final void stop() throws Exception
    {
        if (started) {
            doStop();
            host.moduleManager.saveModuleStates();
        }
    }

    private void doStop() throws Exception
    {
        log.info("Stopping module for class " + className + ".");
        try {
            host.unregisterModule(module);
            AccessModule am = host.getAccessModule();
            am.accessManager.unpublishModule(module.getName2());

            unsubscribe();
            started = false;
            // A fresh instance replaces the stopped one, so a later start calls init and onStart
            // on an unused object.
            instantiate();
        }
        catch (Exception ex) {
            log.error("Failed to stop module for class " + className + ".", ex);
            throw ex;
        }
    }

    /**
     * Removes the servlet registrations and shuts down the module instance.
     */
    private void unsubscribe()
    {
        host.servletRegistry.remove(subscriptions);
        module.onShutdown();
    }

    public final void destroy()
    {
        if (started) {
            log.info("Destroying module for class " + className + ".");
            unsubscribe();
            // The module reference is cleared, so getName, getId and start on this holder fail
            // once it is destroyed while started.
            module = null;
        }
    }

    @NonNull
    public final String getId()
    {
        return module.getModuleKey();
    }

    @NonNull
    @Override
    public final Collection<Window> getWindows()
    {
        // Windows are offered only while the module runs.
        return started ? module.getDefaultList().createVaadinWindows() : Collections.emptyList();
    }

    @NonNull
    @Override
    public final String toString()
    {
        return "ModuleHolder{class:" + className + "}";
    }
}
