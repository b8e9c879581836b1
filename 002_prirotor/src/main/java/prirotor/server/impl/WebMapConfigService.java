/*
 * Keeps a map configuration together with the JavaScript generated from it. The script is built
 * once in the constructor from the config, the owning module and the map name, so it reflects the
 * config as it stood at construction.
 */
package prirotor.server.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.XmlConfig;
import prirotor.server.webmap5module.WebMap5Module;

/**
 * Holds a map xml configuration and the JS code generated from it.
 *
 */
public final class WebMapConfigService {
    private static final Logger logger = LogManager.getLogger("prirotor.server.webmap5module.WebMapConfigService");

    @NonNull
    public final String name;
    @NonNull
    public final XmlConfig config;
    @NonNull
    final String script;

    public WebMapConfigService(
            @NonNull final WebMap5Module module,
            @NonNull final XmlConfig config,
            @Nullable final String name) throws ConfigException2 {

        this.config = config;
        // An explicit name wins; otherwise the config's "name" value is used, and "noname" when
        // that is missing.
        this.name = name == null ? this.config.getValue("name", "noname") : name;

        if(logger.isTraceEnabled()) {
            logger.trace("Loaded map config '" + this.name + "' from " + this.config.getDocumentName());
        }

        final boolean isScreenDriver = true;
        // Generation errors surface from the constructor, so no instance exists without a script.
        this.script = MapConfigGenerator.generate(this.name, this.config, module, isScreenDriver);

        if(logger.isTraceEnabled()) {
            logger.trace("Done generating JS code for map '" + this.name + "':\n" + this.script);
        }
    }
}
