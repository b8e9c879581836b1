/*
 * Builds the JavaScript registration call for one map from its XML configuration. It first finds
 * an optional tile generator through the module chain, then turns each dataset and layer element
 * into a Renderable, all sharing one JsCodeBuilder. Dataset fragments are created before
 * MultiVectorDataset and Layer elements, because those look datasets up by name on the writer.
 * Only after every constructor has registered its names does it call buildVarDeclaration, which
 * fixes the aliases. It then renders each fragment in order, so alias resolution sees the final
 * table. The result is a register call whose c function declares the shared variables, runs every
 * fragment and finally the optional onload function.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;
import prirotor.server.mapmodule.MapModule2;
import prirotor.server.webmap5module.WebMap5Module;

/**
 * Generates the JavaScript configuration code for a map.
 */
public final class MapConfigGenerator {

	/**
	 * Logger named after a parser class in another package.
	 */
	private static final Logger logger = LogManager.getLogger("prirotor.server.webmap5module.mapconfig.MapConfigParser");


    /**
     * Returns the whole script as one string; the gzipEncodedStyles flag is not read here.
     */
    public static String generate(@NonNull String mapName, @NonNull XmlConfig mapConfig, @NonNull WebMap5Module parent, boolean gzipEncodedStyles) throws ConfigException2 {
        PriroTorServer server = parent.server;
        TileCacheManager tileGenerator;
        AccessManager accessServices = server.getAccessServices();

        // Each missing link (module holder, module instance or tiling service) leaves
        // tileGenerator null, which is then passed on to the tiled-image datasets.
        ModuleHolder moduleHolder = server.moduleManager.getModule(MapModule2.class.getCanonicalName());
        if (moduleHolder == null) {
            tileGenerator = null;
        } else {
            MapModule2 mapModule = (MapModule2) moduleHolder.module;
            if (mapModule == null) {
                tileGenerator = null;
            } else {
                TileService tileService = mapModule.tiling;
                if (tileService == null) {
                    tileGenerator = null;
                } else {
                    tileGenerator = tileService.tileGenerator;
                }
            }
        }

        // Read-only view of the parent's vector tile services, shared with every
        // VectorTileDataset.
        final Map tileProviders = Collections.unmodifiableMap(parent.vectorTileServices);

        // Compressed code is always generated
        boolean compress = true;

        if (logger.isTraceEnabled()) {
            logger.trace("Generating JS code for map '" + mapName + "'");
        }

        // Get a new writer instance to create the JS-Code
        final JsCodeBuilder writer = compress ? new JsCodeBuilder() : new RawJsCodeBuilder();

        final String mapDescription = mapConfig.getValue("", "");

        // Configure the writer: Create a namespace variable
        if (compress) {
            // The namespace variable is the first declaration, so later fragments can refer to
            // class names through it.
            writer.addAssignment(writer.namespace, "mivalor.config");
        }

        // The code fragments to render
        ArrayList<Renderable> tileProviderTags = new ArrayList<>();

        // Vector datasets first
        ConfigNode[] vectorDatasets = mapConfig.getSubNodes("VectorDataset");

        // The vector URL variable is assigned only when at least one vector dataset exists.
        if (vectorDatasets.length > 0) {
            // There is at least one vector source for this map. This means, that the client
            // will need to use the global vector tile prefix variable set.
            writer.addAssignment(writer.vecUrl, writer.serverUrl+"+'/webmap5/vtiles/'");

            for (ConfigNode tileProviderTag : vectorDatasets) {
                VectorTileDataset ahs = new VectorTileDataset((XmlConfig) tileProviderTag, accessServices, tileProviders, writer);
                tileProviderTags.add(ahs);
            }
        }

        // TiledImageDataset elements receive the access services and the tile generator;
        // TmsDataset elements below use the shorter constructor without them.
        for (ConfigNode tileProviderTag : mapConfig.getSubNodes("TiledImageDataset")) {
            tileProviderTags.add(new TileCacheDataset((XmlConfig) tileProviderTag, writer, accessServices, tileGenerator));
        }
        for (ConfigNode tileProviderTag : mapConfig.getSubNodes("TmsDataset")) {
            tileProviderTags.add(new TileCacheDataset((XmlConfig) tileProviderTag, writer));
        }

        for (ConfigNode xmlConfig : mapConfig.getSubNodes("MultiVectorDataset")) {
            tileProviderTags.add(new MultiVectorSource((XmlConfig) xmlConfig, writer));
        }

        // Add initializers for layers
        for (ConfigNode layerElement : mapConfig.getSubNodes("Layer")) {
            // Layers come last among the fragments, so every dataset kind above is already
            // registered when a layer looks its dataset up.
            tileProviderTags.add(new BaseLayerBuilder((XmlConfig) layerElement, writer));
        }

        // Ok, all modules prepared their stuff. Combine it to an instance of the map
        StringBuilder mapBuilder = new StringBuilder();

        // The map name is written without its version and without escaping.
        mapBuilder.append("mivalor.config.MapConfiguration.register('").append(ArtifactUtil.stripVersion(mapName)).append("',{");

        // attribution2 takes precedence over attribution, and at most one of them is written.
        if (mapConfig.hasValue("attribution2")) {
            mapBuilder.append("").append(mapConfig.getValue("attribution2")).append("',");
        } else if (mapConfig.hasValue("attribution")) {
            mapBuilder.append("").append(mapConfig.getValue("attribution")).append("',");
        }

        if (mapConfig.hasValue("")) {
            mapBuilder.append("").append(mapConfig.getValue("", false)).append(",");
        }

        // The description is always written, even when it is empty.
        mapBuilder.append("").append(mapDescription).append("',");


        // Level, resolution and background values are copied as written, without parsing.
        if (mapConfig.hasValue("minLevel")) {
            mapBuilder.append("").append(mapConfig.getValue("minLevel")).append(",");
        }

        if (mapConfig.hasValue("maxLevel")) {
            mapBuilder.append("").append(mapConfig.getValue("maxLevel")).append(",");
        }

        if (mapConfig.hasValue("baseResolution")) {
            mapBuilder.append("").append(mapConfig.getValue("baseResolution")).append(",");
        }

        if (mapConfig.hasValue("background")) {
            mapBuilder.append("").append(mapConfig.getValue("background")).append("',");
        }

        // Serialize the config as a function expression
        mapBuilder.append("c:function(").append(writer.mapVar).append(",").append(writer.serverUrl).append(",").append(writer.tileUrl).append("){");


        // Add all variable declarations first
        mapBuilder.append(writer.buildVarDeclaration());

        // Fragments render in the order they were added, which is also the order their statements
        // run inside the generated function.
        for (Renderable tmp : tileProviderTags) {
            mapBuilder.append(tmp.render());
        }

        // Invoke the configured onload function
        ConfigNode mapInit = mapConfig.getSubNode("onload");
        // The onload body is wrapped in parentheses and called with the map and server URL
        // variables, but not with the tile URL.
        if (mapInit != null) {
            mapBuilder.append("(").append(mapInit.getContents()).append(")(").append(writer.mapVar).append(",").append(writer.serverUrl).append(");");
        }

        // Terminate using brackets
        mapBuilder.append("}});");

        // Now build the entire script
        return mapBuilder.toString();
    }
}
