/*
 * Opens one geo database from a config node and builds a DatasetService for each "Dataset" sub
 * node, keyed by that sub node's "name". Every dataset service shares the single database and the
 * service's coordinate reference setting. close releases each dataset first and the database last,
 * so datasets are never left pointing at a closed database while they are still being closed.
 */
package prirotor.server.impl;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.GeoDatabase;
import prirotor.RaveException;
import prirotor.SharedResources;
import prirotor.misc.ConfigNode;

/**
 * Represents a vector tile service.
 *
 */
public final class VectorTileService {
    private static final Logger logger = LogManager.getLogger("prirotor.server.webmap5module.VectorTileService");

    @NonNull
    private final String name;
    @NonNull
    public final String databasePath;
    @Nullable
    public final String crs;

    @NonNull
    private final GeoDatabase database;
    public final HashMap<String,DatasetService> datasets = new HashMap<>();

    public VectorTileService(
            @Nullable final String name,
            @NonNull final ConfigNode node,
            @Nullable final SharedResources shared) throws RaveException, ConfigException2 {

        // A name passed in wins; the node's "name" value is read only when the argument is null.
        this.name = name == null ? node.getValue("name") : name;
        this.databasePath = node.getAbsolutePathValue("database");
        // The database is opened once here and handed to every DatasetService, so its lifetime is
        // owned by this object and ended in close. The "key" value is optional and passed as null
        // when absent.
        this.database = GeoDatabase.create(
                this.databasePath, node.getValue("key", (String)null), null, shared);

        // "crs" is preferred, "projection" is the fallback, and null results when neither is set;
        // the same value is passed unchanged to every dataset.
        this.crs = node.getValue("crs", node.getValue("projection", (String)null));

        this.loadDatasets(node);
    }

    private void loadDatasets(final ConfigNode vectorTileServiceNode) throws ConfigException2
    {
        final ConfigNode[] datasetNodes = vectorTileServiceNode.getSubNodes("Dataset");

        // With duplicate dataset names the later sub node replaces the earlier entry in the map.
        this.datasets.clear();

        for(final ConfigNode ds : datasetNodes) {
            final String dsname = ds.getValue("name");
            try {
                this.datasets.put(dsname,
                        new DatasetService(
                                dsname,
                                this.database,
                                ds.getValue("dataset"),
                                this.crs));
            }
            catch(final Exception e) {
                // The first failing dataset stops the loop, and its node's location is attached to
                // the error; datasets created before it remain in the map.
                throw new LocatedConfigException(ds, "Could not create dataset service.", e);
            }
        }
    }


    public final void close() {
        // Each dataset is closed in its own try, so one failure is logged and the rest, and then
        // the database, are still closed.
        for(final DatasetService ds : this.datasets.values()) {
            try {
                ds.dataset.close();
            }
            catch(final Exception e) {
                DatasetService.logger.error("Failed to close GeoDataset '" + ds.dataset.getLongName() + "'.", e);
            }
        }
        try {
            this.database.close();
        }
        catch(final Exception e) {
            VectorTileService.logger.error("Failed to close GeoDatabase '" + this.database.getName() + "'.", e);
        }
    }

    @NonNull
    public final String getName() {
        return this.name;
    }

    @Nullable
    public final DatasetService getDataset(@NonNull final String datasetName) {
        // Returns null for a name that was not configured.
        return this.datasets.get(datasetName);
    }
}
