/*
 * Builds routing schemes from the RoutingScheme sub-nodes of a module configuration and keeps them
 * in a concurrent map keyed by scheme name. Entries with aliasFor are written as aliases through
 * the given cursor, which the constructor closes once all entries are processed; the other entries
 * become RoutingScheme objects. addScheme adds further schemes later, rejecting taken names.
 * routeLifetime falls back to the first loaded scheme's value when the module does not set it.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * Utility class for route module controller.
 */
public final class SchemeRegistry
{
    public static final Logger LOGGER = LogManager.getLogger("prirotor.server.routemodule.RoutingSchemes");

    /**
     * Supported scheme name as key, routing scheme as value.
     */
    public final ConcurrentHashMap<String, RoutingScheme> schemes =
            new ConcurrentHashMap<String, RoutingScheme>();

    /**
     * Default scheme name or null.
     */
    final String defaultScheme;

    /**
     * Route lifetime.
     */
    public int routeLifetime;

    /**
     * Alias map.
     */
    public final Cursor<AliasConfig> mapProducers;

    public SchemeRegistry(final ConfigNode config, final Cursor<AliasConfig> aliasMap,
            final SharedResources sharedResources) throws ConfigException2
    {
        this.defaultScheme = config.getValue("defaultScheme", (String) null);
        this.mapProducers = aliasMap;

        // -99999999 marks an unset module-level routeLifetime; the first scheme that loads
        // replaces it, here or later in addScheme.
        int routeLifetime = config.getValue("routeLifetime", -99999999);

        if (routeLifetime == -99999999) {
            LOGGER.warn("Please specify routeLifetime in RouteModule element, not in RoutingScheme (deprecated).");
        }

        for (final ConfigNode schemeConfig : config.getSubNodes("RoutingScheme")) {
            if (schemeConfig.hasValue("aliasFor")) {
                final String entryName = schemeConfig.getValue("name");
                final String aliasFor = schemeConfig.getValue("aliasFor");
                final AliasEntry alias = new AliasEntry(aliasFor, entryName);

                this.mapProducers.next().addAlias(entryName, alias);
                LOGGER.info("Created alias " + entryName + " for " + aliasFor);
            }
            else {
                // Any Throwable is logged and the entry skipped, so one bad scheme does not stop
                // the rest from loading. A later scheme with the same name replaces the earlier
                // one in the map.
                try {
                    final RoutingScheme scheme = new RoutingScheme(schemeConfig, sharedResources);

                    if (routeLifetime == -99999999) {
                        routeLifetime = scheme.routeLifetime;
                    }

                    this.schemes.put(scheme.name, scheme);
                    LOGGER.info("Loaded scheme " + scheme.name);
                }
                catch (final Throwable e) {
                    LOGGER.error("Could not initialize routing scheme "
                            + schemeConfig.getValue("name", "unknown"), e);
                }
            }
        }

        try {
            // A WrappedServerException from closing the alias cursor is only logged, and
            // construction still completes.
            this.mapProducers.close();
        }
        catch (final WrappedServerException e) {
            LOGGER.error(e.getMessage(), e);
            LOGGER.error("Failed ot save map producers aliases.");
        }

        this.routeLifetime = routeLifetime;
    }

    public final void addScheme(final MetaService metaService, final SharedResources shared)
            throws Exception
    {
        final RoutingScheme scheme = new RoutingScheme(metaService.config, shared,
                metaService.getName());

        // The lifetime is taken before the name check, so a scheme rejected below can still set
        // it.
        if (this.routeLifetime == -99999999) {
            this.routeLifetime = scheme.routeLifetime;
        }

        // putIfAbsent makes the check and the insert one atomic step; on a clash the existing
        // scheme stays, and the new one's levels are closed before the exception.
        if (this.schemes.putIfAbsent(scheme.name, scheme) != null) {
            scheme.closeLevels();
            throw new RaveException("Resource with the name \'" + scheme.name + "\' already exists");
        }

        LOGGER.info("Loaded scheme " + scheme.name);
    }

    public final Collection<String> getSchemeNames()
    {
        // Returns a copy of the names present now, so later changes to the map do not show in the
        // list.
        final ArrayList<String> schemeNames = new ArrayList<String>();

        schemeNames.addAll(this.schemes.keySet());

        return schemeNames;
    }
}
