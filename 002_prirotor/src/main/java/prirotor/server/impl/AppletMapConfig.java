package prirotor.server.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.GeoDatabase;
import prirotor.RaveException;
import prirotor.misc.ConfigNode;
import prirotor.misc.XmlConfig;

/** 
 * Initial scanning of GeoMap5 configurations. This only deals with the configuration file for the applet. 
 * <ul>
 *   <li>Finds all relative paths to resources (images for symbols, area patterns, custom symbols
 *      and route markers). Unique ids are assigned to these paths, and the local references
 *      are replaced by the unique resource ids.</li>
 *   <li>It records all GeoDatabases that are referenced and assigns unique ids to the database names.
 *       It then replaces the database names by the unique ids.</li>
 * </ul>
 */
public final class AppletMapConfig {

    /** Counter for unique resource ids */
    private final static AtomicInteger idCounter = new AtomicInteger(0);

    /** The prefix for the database ids. */
    private final String prefix;
    /** The in-memory copy of the GeoMap configuration. */
    final MemoryConfigNode config;
    /** The GeoMap node of the original configuration. */
    private final ConfigNode geoMapNode;
    /** The state holding the loaded databases. */
    public final ServiceState datasetManager;

    /** Map of database paths to their unique ids. */
    public final Map<String, String> databaseIds = new HashMap<String, String>();
    
    /** The number of unique database ids. */
    private int nextIndex = 0;
    /** Map of unique resource ids to the path names that 
     * these represent. */
    final Map<String, String> resourceUrls = new HashMap<String, String>();
    
    private final static Logger logger = LogManager.getLogger("prirotor.server.webmapmodule.AppletMapConfig");

    /** Create a new instance. This loads the GeoMap into memory, records paths to resources and 
     * assigns ids to names of databases.
     * @param uid The prefix for database ids.
     * @param geoMapNode The root node of the configuration file for an applet.
     * @param copyright The copyright of the map, or null if not present.
     * @param datasetManager The state to which the databases are added.
     * @throws ConfigException2 
     */
    public AppletMapConfig(final String uid, final ConfigNode geoMapNode, 
            final String copyright, final ServiceState datasetManager) 
        throws ConfigException2
    {
        this.datasetManager = datasetManager;
        this.prefix = uid;
        
        // Shared by all collectors and keyed by absolute path (and by "@name" for definitions), so
        // a file referenced from several layers or definitions gets a single resource id.
        final Map<String, String> paths = new HashMap<String, String>();
        
        // Preserve variables, if the configuration is XML
        ConfigNode configNode;
        // Resolution must be set before the node is copied into memory below, because the copy is
        // what the collectors read and rewrite.
        if (((configNode = geoMapNode.getSubNode("GeoMap")) instanceof XmlConfig) == false)
            logger.warn("Internal: Applet configuration is not an XmlConfig, can not preserve variables.");
        else
            ((XmlConfig) configNode).setResolve(3);
        
        // Load configuration into memory
        config = new MemoryConfigNode(configNode);
        // The original node is kept for reading database paths. Only the in-memory copy is
        // rewritten with ids.
        this.geoMapNode = geoMapNode.getSubNode("GeoMap");
        
        // Find resources
        collectResourceSymbols(paths);
        // All collectors add to the same paths map. Their order only decides which resource ids
        // are issued first.
        collectSymbolLayers   (paths);
        collectPolygonLayers  (paths);
        collectCustomLayers   (paths);
        collectRouteLayers    (paths);

        // Runs after the resources are collected. It reads database paths from the original tree
        // and writes ids into the copy.
        loadDatasets(datasetManager);
        
        // Add copyright.
        if (copyright != null)
            config.putValue("copyright", copyright);
    }

    /** Extract all the datasets referenced from the configuration tree. */
    private void loadDatasets(final ServiceState datasetManager) throws ConfigException2 {
        // The database name are stored, in the order they occur in the config file
        // they will appear again in the same order
        final ArrayList<String> databaseList = new ArrayList<String>();
        
        // Walks the original tree. The renaming loop below walks the copy and takes paths from
        // databaseList by position, so both trees must list the nodes that have a "database" value
        // in the same order.
        for (ConfigNode node : geoMapNode.getSubNodes()) {
            String path, id;
            if (node.hasValue("database")) {
                path = node.absolutePath(node.getValue("database"));
                // Every occurrence is listed, repeats included, to keep positions aligned. The id
                // is created only once per path.
                databaseList.add(path);
                
                if (!databaseIds.containsKey(path)) {
                    // Only the file scheme is accepted. Any other scheme, or a path that is not an
                    // existing directory, fails the whole configuration.
                    final Url databaseUrl = Url.parsePath(path);
                    // Make sure it is a local folder
                    if (!databaseUrl.scheme.equals("file"))
                        throw notLocalDatabaseError(databaseUrl.toString());

                    final File database = new File(databaseUrl.getPath());
                    if ((!database.exists()) || (!database.isDirectory()))
                        throw notLocalDatabaseError(database.getAbsolutePath());
                    
                    // Create ID for this database
                    id = this.prefix+"_"+nextIndex++;
                    // Ids are numbered per instance from 0 in order of first occurrence. For
                    // example, prefix "m1" gives "m1_0", then "m1_1".
                    databaseIds.put(path, id);

                    datasetManager.addDatabase(new DatabaseInfo(id, database, datasetManager.defaultKey));
                }

                // Try to load this dataset
                if (node.hasValue("dataset")) {
                    final String datasetName = node.getValue("dataset");
                    // Dataset names are keyed in upper case with the English locale, so lookups
                    // ignore case and do not depend on the default locale.
                    final DatabaseInfo database = datasetManager.findDatabase(databaseIds.get(path));
                    
                    // Check if the dataset is already loaded
                    if (database.datasets.get(datasetName.toUpperCase(Locale.ENGLISH)) == null) {
                        // The database is opened only to read the dataset and is closed in the
                        // finally block, whether or not opening the dataset succeeds.
                        GeoDatabase db = null;
                        try {
                            final DatasetInfo dataset_ = DatasetInfo.open(
                                    db = GeoDatabase.create(database.file.getAbsolutePath(), 
                                            null, null, datasetManager.sharedResources), 
                                    datasetName, null);
                            database.datasets.put(dataset_.name.toUpperCase(Locale.ENGLISH), dataset_);
                            if (DatabaseInfo.logger.isDebugEnabled())
                                DatabaseInfo.logger.debug("Added dataset "+dataset_.name);
                        } catch (RaveException e) {
                            // A failure to open the database aborts the configuration, keeping
                            // only the cause's message. An IllegalArgumentException is taken as a
                            // missing dataset and is rethrown unless the node sets ignoreIfMissing
                            // to true.
                            throw new ConfigException2("Could not open database "+database.file.getAbsolutePath()+" : "+e.getMessage());
                        } catch (IllegalArgumentException e) {
                            // Ignore missing datasets, if this is explicitly allowed
                            if ((node != null)  && (node.getValue("ignoreIfMissing", false))) {
                                if (DatabaseInfo.logger.isDebugEnabled())
                                    DatabaseInfo.logger.debug("Ignored missing dataset "+datasetName);
                            } else
                                throw e;
                        } finally {
                            if (db != null)
                                db.close();
                        }
                    }
                }
            }
        }
        // Now rename the databases according to the parsed list
        int listIndex = 0;
        for (ConfigNode node : config.getSubNodes()) {
            if (node.hasValue("database")) {
                // Positions match the first loop. A copy with more database nodes than the
                // original would run past the end of the list. With prefix "m1", the first path
                // becomes "geodata/m1_0".
                final String path = databaseList.get(listIndex++);
                // Write new paths into config tree
                ((MemoryConfigNode)node).putValue("database", "geodata/"+databaseIds.get(path));
                logger.trace("Replaced database "+path);
            }
        }
    }
    
    /** 
     * Returns an exception for a database that is not local.
     * @return The exception, that is specific for this case.
     */
    private static ConfigException2 notLocalDatabaseError(String path) {
        return new ConfigException2("Path "+path+" does not represent a local PriroTor database.");
    }

    /** 
     * Collect resources in route layers (start, via and end images). 
     * @param paths The existing paths and their generated resource ids. 
     * The collected resources are added to the existing ones. 
     */
    private void collectRouteLayers(final Map<String, String> paths) {
        // Each of the three images is optional. collectImage ignores absent attributes.
        for (ConfigNode layerNode : config.getSubNodes("RouteLayer")) {
            collectImage(layerNode, "startImage", paths);
            collectImage(layerNode, "viaImage", paths);
            collectImage(layerNode, "endImage", paths);
        }
    }

    /** 
     * Collect resources in custom layers (custom symbols). 
     * @param paths The existing paths and their generated resource ids. 
     * The collected resources are added to the existing ones. 
     */
    private void collectCustomLayers(final Map<String, String> paths) throws ConfigException2 {
        for (ConfigNode layerNode : config.getSubNodes("CustomLayer"))
            for (ConfigNode node_ : layerNode.getSubNodes("CustomSymbol"))
                collectImage(node_, "image", paths);
    }

    /** 
     * Collect resources in polygon layers (area patterns). 
     * @param paths The existing paths and their generated resource ids. 
     * The collected resources are added to the existing ones. 
     */
    private void collectPolygonLayers(final Map<String, String> paths) {
        for (ConfigNode layerNode : config.getSubNodes("PolygonLayer")) {
            collectImage(layerNode, "pattern", paths);
        }
    }

    /** 
     * Collect resources in symbol layers. 
     * @param paths The existing paths and their generated resource ids. 
     * The collected resources are added to the existing ones. 
     */
    private void collectSymbolLayers(final Map<String, String> paths) throws ConfigException2 {
        for (ConfigNode layerNode : config.getSubNodes("SymbolLayer")) {
            // The layer's own image attribute and the value of each image sub-node are collected
            // separately.
            collectImage(layerNode, "image", paths);
            // Also collect the values of the image sub-nodes.
            ConfigNode[] imageNodes = layerNode.getSubNodes("image");
            for (ConfigNode imageNode : imageNodes)
                collectImage(imageNode, "value", paths);
        }
    }
    
    /**
     * Collect resources in resource symbols.
     * @param paths The existing paths and their generated resource ids. 
     * The collected resources are added to the existing ones. 
     */
    private void collectResourceSymbols(final Map<String, String> paths) {
        for (ConfigNode layerNode : config.getSubNodes("ResourceSymbol"))
            collectImage(layerNode, "value", paths);
    }

    /** 
     * Collects the image resource referenced by an attribute of a node.
     * Empty values (no image for the applet) and values starting with '$' are skipped, values starting with '@' refer
     * to a definition in the "define" section.
     * 
     * @param parentNode The node whose value must be checked. 
     * @param name The attribute addressed. If this is not present, nothing is read.
     * @param paths The known resource paths to resource ids mapping, onto which new resources are added.
     */
    private void collectImage(ConfigNode parentNode, String name, Map<String, String> paths) {
        String image;
        if (((image = parentNode.getValue(name, (String)null)) == null) || (image.length()==0 || image.charAt(0) == '$'))
            return;
        else if (image.length()>0 && image.charAt(0) == '@') {
            // The "@name" key is stored with an empty id before resolving, so each definition is
            // resolved at most once, however often it is referenced. The reference itself stays in
            // the node; only the definition's value is replaced.
            if (!paths.containsKey(image)) {
                // Save as pending image
                paths.put(image, "");
                collectDefinition(image.substring(1), paths);
            }
        } else
            registerResource(parentNode, image, name, paths);
    }

    private void registerResource(ConfigNode parentNode, String image, String name, Map<String, String> paths) {
        final String absolutePath = parentNode.absolutePath(image);
        // Values whose absolute path starts with "http" (https included) keep their URL and get no
        // id, so they never appear in resourceUrls.
        if (absolutePath.indexOf("http") == 0)
            // Keep the external paths unchanged.
            return;
        final String id;
        // A path seen before reuses its id. resourceUrls holds the reverse mapping from id to
        // path.
        if (!paths.containsKey(absolutePath)) {
            // Create new unique id and save it in both maps
            paths.put(absolutePath, (id = newResourceId()));
            resourceUrls.put(id, absolutePath);
        } else
            id = paths.get(absolutePath);
        
        // Replace image path by unique resource id
        ((MemoryConfigNode)parentNode).putValue(name, id);
        logger.trace("added resource "+absolutePath+" id "+id);
    }
    
    /** Creates a new resource id, in the form of a pseudo URL. */
    private static String newResourceId() {
        return "http://i.iii/"+Integer.toHexString(idCounter.getAndIncrement());
    }
    
    /** Collect the resource of a symbol definition in the "define" section.
     * @param name The name of the definition, without the prefixed at symbol.
     */
    private void collectDefinition(String name, Map<String, String> paths) {
        // Every define node with a matching name is registered. If none matches, only the pending
        // "@name" entry is recorded.
        for (ConfigNode node : config.getSubNodes("define")) {
            if (node.getValue("name", "").equals(name)) {
                String image = node.getValue("value", "");
                registerResource(node, image, "value", paths);
            }
        }
    }

}
