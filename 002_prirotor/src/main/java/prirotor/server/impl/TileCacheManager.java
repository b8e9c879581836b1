/*
 * Keeps a concurrent map of tile cachers by name, plus an alias cursor that redirects one name to
 * another. The full constructor walks config nodes: it registers those with aliasFor as aliases
 * and builds cachers for the rest. It then adds cachers from meta services, logging and skipping
 * each failure, and finally closes the alias cursor. findCacher resolves an alias before the
 * lookup, and getTileCacher exposes the found cacher's grid geometry.
 */
package prirotor.server.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.SharedResources;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/**
 * Stores all available {@link TileCacherInfo}s.
 */
public final class TileCacheManager implements TileInfoServlet.TileCacherSource {
    private static final Logger logger = LogManager.getLogger(
            "prirotor.server.mapmodule.tiling.cacher.TileCachers");

    /**
     * Maps cacher names to their info objects.
     */
    public final ConcurrentHashMap<@NonNull String,
                                   @NonNull TileCacherInfo> cachers =
            new ConcurrentHashMap<>();

    @NonNull
    public final Cursor<@NonNull AliasConfig> aliases;

    /**
     * Returns the map's live key view, so later changes to the map show through it.
     */
    public static Set<String> keysOf(final Map<String, ?> map) {
        return map.keySet();
    }

    public TileCacheManager() {
        // In this form the cursor's next returns the same in-memory alias config on every call,
        // and its close does nothing.
        this.aliases = new Cursor<@NonNull AliasConfig>() {
            private final @NonNull AliasConfig aliasConfig = new AliasConfig();

            @Override public final void         close() throws WrappedServerException {}
            @Override public final @NonNull AliasConfig next() {
                return aliasConfig;
            }
        };
    }

    /**
     * Reads all cacher configurations and fills {@link #cachers}.
     */
    public TileCacheManager(final @NonNull ConfigNode @NonNull [] cacherConfigs,
                            final @Nullable List<@NonNull MetaService> cacherServices,
                            final @NonNull TileService tiler,
                            final @NonNull Cursor<@NonNull AliasConfig> aliases,
                            final @Nullable SharedResources sharedRes) {
        this.aliases = aliases;
        // Each config is handled in its own try, so a broken entry is logged and the loop moves
        // on.
        for(final @NonNull ConfigNode config : cacherConfigs)
            try {
                if(config.hasValue("aliasFor")) {
                    final @NonNull String aliasFor = config.getValue("aliasFor");
                    final @NonNull String aliasName = config.getValue("name");
                    // The alias target is resolved only at lookup time in findCacher.
                    this.aliases.next().addAlias(aliasName, new AliasEntry(aliasFor, aliasName));
                }
                else
                    addCacher(config, tiler, config.getValue("name"), sharedRes);
            } catch(final Exception e) {
                logger.error(e.getMessage(), e);
                logger.error("Initialization of tile cacher " +
                                     config.getValue("name", "<unknown>") +
                                     " failed, tiles not available.");
            }
        if(cacherServices != null)
            for(final @NonNull MetaService cacherService : cacherServices)
                try {
                    final @Nullable XmlConfig config = cacherService.config;
                    if(config == null) {
                        logger.error("Tile cacher producer service '" +
                                             cacherService.getName() +
                                             "' has null config, skipping.");
                        // A service without config is logged and skipped rather than failing the
                        // constructor.
                        continue;
                    }
                    addCacher(config, tiler, cacherService.getName(), sharedRes);
                } catch(final Exception e) {
                    logger.error("Initialization of tile cacher " +
                                         cacherService.getName() +
                                         " failed, tiles not available.", e);
                }
        try {
            // close runs once every entry has been handled, including failed ones, and a failure
            // here is only logged.
            this.aliases.close(); // Saves the aliases
        } catch(final @NonNull WrappedServerException cause) {
            logger.error(cause.getMessage(), cause);
            logger.error("Failed to save map producers aliases.");
        }
    }

    /**
     * Called at initialization.
     * {@link #cachers} are filled here, from the module's configuration subnodes.
     */
    public final @NonNull String addCacher(
            final @NonNull ConfigNode config,
            final @NonNull TileService tileService,
            final @NonNull String fullCacherName,
            final @Nullable SharedResources sharedRes) throws Exception {
        // The cacher is built before the duplicate check, so construction errors surface even for
        // a name already taken.
        final @NonNull TileCacherInfo recorder = new TileCacherInfo(config, tileService, fullCacherName, sharedRes);
        // The first cacher registered under a name stays; later ones are logged and the name is
        // still returned.
        if(cachers.containsKey(fullCacherName)) {
            logger.error("Multiple tile cachers with name " + recorder.name + ", only first one used.");
            return fullCacherName;
        }
        cachers.put(fullCacherName, recorder);
        return fullCacherName;
    }

    public final void removeCacher(final @NonNull String cacherName) {
        final @Nullable TileCacherInfo cacher = cachers.remove(cacherName);
        if(cacher != null)
            cacher.close();
    }

    public final @Nullable TileCacherInfo findCacher(final @NonNull String cacherName) {
        // Only one alias level is followed: the target name is looked up in cachers directly, even
        // if it is itself an alias.
        final @Nullable String aliasFor = this.aliases.next().getAliasFor(cacherName);
        final @NonNull String effectiveCacherName = aliasFor != null ? aliasFor : cacherName;
        return cachers.get(effectiveCacherName);
    }

    public final void disposeAll() {
        for(final @NonNull TileCacherInfo cacherService : cachers.values())
            cacherService.close();
    }

    @Override
    public final @Nullable GridSettings getTileCacher(final @NonNull String cacherName) {
        final @Nullable TileCacherInfo cacher = findCacher(cacherName);
        // Null means neither the name nor its alias target has a cacher.
        return cacher == null ? null : cacher.tileSource.geometry;
    }
}
