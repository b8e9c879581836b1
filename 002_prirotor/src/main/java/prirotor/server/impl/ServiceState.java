package prirotor.server.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.SharedResources;

/**
 * State of the vector data service that the applet reads through: its databases and aliases, the
 * access tracker, the access controller and the limits. VectorModule2 and WebMapModule2 each hold
 * one, and the request handlers registered by {@link #createRequestHandlers} serve from it.
 */
public final class ServiceState {
    public static final Logger logger = LogManager.getLogger("prirotor.server.vectormodule.VectorService");

    /** Databases by name. */
    public final Map<String, DatabaseInfo> databases = new ConcurrentHashMap<>();
    /** Database names by alias name. */
    public final Map<String, String> aliases = new ConcurrentHashMap<>();

    /** Tracks the users and their requests. */
    public AccessTracker worker;
    /** The access controller (AccessController or VectorServiceAccessController), or null. */
    public Object attachment;
    public SharedResources sharedResources;
    public ClassLoader classLoader;
    /** Key of the databases that have none of their own. */
    public byte[] defaultKey;
    /** Bytes served per tile request before the rest is refused. */
    public int maxBytesPerRequest = 10000000;
    /** Simulated line speed in KB/s, 0 for none. */
    public int speedLimit;
    public boolean active;
    public String invalidKeyMessage = "";
    public String expiredKeyMessage = "";

    /**
     * Registers the request handlers of the service in the mappings, under the given prefix.
     */
    public final void createRequestHandlers(final HandlerRouter mappings, final String prefix) throws ServletException {
        mappings.addServlet(prefix + "DatabaseOpen", new DatabaseOpenServlet(this), null, null);
        mappings.addServlet(prefix + "DatabaseClose", new DatabaseCloseServlet(this), null, null);
        mappings.addServlet(prefix + "DatasetOpen", new DatasetOpenServlet(this), null, null);
        mappings.addServlet(prefix + "DatasetRead", new DatasetReadServlet(this), null, null);
        mappings.addServlet(prefix + "DatasetDynamic", new DynamicDataServlet(this), null, null);
    }

    public final void addDatabase(final DatabaseInfo database) {
        // A database with a name already present replaces the earlier one.
        databases.put(database.name, database);
    }

    public final void removeDatabase(final String name) {
        databases.remove(name);
    }

    /**
     * Returns the database of the name or alias, or null.
     */
    public final DatabaseInfo findDatabase(final String name) {
        // ConcurrentHashMap rejects null keys, so a null name must return before either lookup.
        if (name == null) {
            return null;
        }
        // Aliases are looked up first, so an alias equal to a database name leads to its target.
        final String target = aliases.get(name);
        return databases.get(target != null ? target : name);
    }

    /**
     * Holds the caller back as long as sending the bytes takes at the simulated speed.
     */
    public final void throttle(final int bytes) {
        // Read once, so the check and the division use the same value even if the limit changes
        // meanwhile.
        final int speed = speedLimit;
        if (speed <= 0) {
            return;
        }
        try {
            // For example, 51200 bytes at 50 KB/s wait 51200 * 1000 / 51200 = 1000 ms. The long
            // arithmetic keeps bytes * 1000 from overflowing int.
            Thread.sleep(bytes * 1000L / (speed * 1024L));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    public final void close() {
        active = false;
        if (worker != null) {
            worker.flush();
        }
        if (sharedResources != null) {
            sharedResources.close(true);
        }
        // Aliases are kept, so until databases are added again findDatabase returns null for them.
        databases.clear();
    }
}
