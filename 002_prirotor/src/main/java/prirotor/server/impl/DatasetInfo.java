package prirotor.server.impl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * Contains configuration information about a dataset. Stores the dataset
 * configuration arguments found in the configuration.
 *
 */
public final class DatasetInfo {

    /**
     * Internal name of the dataset.
     */
    public final String name;
    /**
     * Name of the dynamic data source, if configured.
     */
    public final String dynamicDataSource;
    /**
     * Specifies that the dataset is hidden, which means that it can not be opened.
     */
    final boolean hidden;
    /**
     * True if the dataset is a simple dataset.
     */
    final boolean simple;
    /**
     * Class object id of the subtile info class.
     */
    final int subtileInfoId;
    /**
     * Scale factor of the x axis.
     */
    final double xFactor;
    /**
     * Scale factor of the y axis.
     */
    final double yFactor;
    /**
     * Holds other attributes read from the configuration node.
     */
    public final Properties properties = new Properties();

    private static final Logger log = LogManager.getLogger("prirotor.server.vectormodule.DatasetInfo");

    /**
     * Creates a new instance of DatasetInfo from the given values.
     */
    private DatasetInfo(String name, String dynamicDataSource, boolean hidden, boolean simple,
                        int subtileInfoId, double xFactor, double yFactor, ConfigNode node)
            throws ConfigException2 {
        this.name = name;
        this.dynamicDataSource = dynamicDataSource;
        this.hidden = hidden;
        this.simple = simple;
        this.subtileInfoId = subtileInfoId;
        this.xFactor = xFactor;
        this.yFactor = yFactor;
        if (node != null) {
            ServerUtils.readArguments(node, properties);
        }
    }

    /**
     * Opens the dataset only long enough to read its scale factors and class ids, and always
     * closes it afterwards.
     */
    public static DatasetInfo open(GeoDatabase db, String dsName, ConfigNode config) throws ConfigException2 {
        GeoDataset ds = null;

        try {
            ds = db.getDataset(dsName, true);
            if (ds == null) {
                throw new ConfigException2("Dataset " + dsName + " does not exist in the database");
            }
            double xFactor = ds.getFactor(0);
            double yFactor = ds.getFactor(1);
            // A null config means the dataset was not configured, so it gets no data source, is
            // not hidden, and has no extra properties.
            String dynamicDataSource = config == null ? null : config.getValue("dynamicDataSource", (String) null);
            boolean hidden = config == null ? false : config.getValue("hidden", false);

            // 24 is used when the dataset has no SubtileInfo class.
            short subtileInfoId = 24;
            try {
                subtileInfoId = ds.classObjectByName("SubtileInfo").getId();
            } catch (IllegalArgumentException e) {
                // Keep the default id when the class is missing
            }
            return new DatasetInfo(dsName, dynamicDataSource, hidden, ds.isSimpleDataset(), subtileInfoId,
                    xFactor, yFactor, config);
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * Loads dataset information given descriptions from the configuration, and also finds all datasets in
     * the given database and adds default descriptions for them.
     *
     * @throws ConfigException2 if the database can not be opened
     */
    static void loadDatasets(final String prefixDbPath, final ConfigNode root, final SharedResources sharedResources,
                             final HashMap<String, DatasetInfo> ret, boolean releaseMode) throws ConfigException2 {
        // Both "Dataset" and "dataset" node names are accepted.
        ConfigNode[] dsNodes = ServerUtils.getSubNodesOf(root, new String[]{"Dataset", "dataset"});

        GeoDatabase geoDatabase = null;
        try {
            geoDatabase = GeoDatabase.create(prefixDbPath, null, null, sharedResources);

            // Create dataset instances for all configured datasets first.
            for (ConfigNode dsNode : dsNodes) {
                final DatasetInfo dsi = DatasetInfo.open(geoDatabase, dsNode.getValue("name"), dsNode);
                // Keys are upper-cased with Locale.ENGLISH so lookups ignore case independent of
                // the server locale; a later configured dataset with the same name replaces an
                // earlier one.
                ret.put(dsi.name.toUpperCase(Locale.ENGLISH), dsi);
                if (log.isDebugEnabled()) {
                    log.debug("Added configured dataset " + dsi.name);
                }
            }

            // Then add all other datasets that exist in the database.
            int nDatasets = geoDatabase.nDatasets();
            for (int i = 0; i < nDatasets; i++) {
                final String dsName = geoDatabase.getDatasetName(i);
                // Configured entries are added first, so a dataset found here that was already
                // configured keeps its configured attributes.
                DatasetInfo dsi = ret.get(dsName.toUpperCase(Locale.ENGLISH));
                if (dsi != null) {
                    continue;
                }

                dsi = DatasetInfo.open(geoDatabase, dsName, null);
                ret.put(dsi.name.toUpperCase(Locale.ENGLISH), dsi);
                if (log.isDebugEnabled()) {
                    log.debug("Added dataset " + dsi.name);
                }
            }
        } catch (RaveException e) {
            // A RaveException is reported as a configuration error; the database is still closed
            // by the finally block.
            throw new ConfigException2("Could not open database " + prefixDbPath + " : " + e.getMessage());
        } finally {
            if (geoDatabase != null) {
                geoDatabase.close();
            }
        }
    }
}
