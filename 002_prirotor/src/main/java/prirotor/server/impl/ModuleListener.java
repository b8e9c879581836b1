package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Listener for module lifecycle events.
 *
 */
public interface ModuleListener
{
    /**
     * Event for when a module is loaded.
     */
    public void onModuleLoaded(@NonNull ModuleHolder module);

    /**
     * Event for when a module is unloaded.
     */
    public void onModuleUnloaded(@NonNull ModuleHolder module);

    /**
     * Event for when a module is started.
     */
    public void onModuleStarted(@NonNull ModuleHolder module);

    /**
     * Event for when a module is stopped.
     */
    public void onModuleStopped(@NonNull ModuleHolder module);
}
