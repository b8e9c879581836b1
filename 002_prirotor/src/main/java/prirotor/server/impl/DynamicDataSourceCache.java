/*
 * Keeps one DatasetHandle per database-and-dataset key, creating it on first use. The dataset's
 * configured class name is loaded and instantiated as a DynamicDataSource. The dataset is then
 * opened once to copy its factors and class objects, and the source is configured before the
 * handle is cached. A handle is stored only after every step succeeds, so a failed setup is
 * attempted again on the next request.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import prirotor.ClassObject;
import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.SharedResources;
import prirotor.server.vectormodule.dynamic.DynamicDataSource;

/*
 * Create a dynamic data source cache for the servlet
 */

public final class DynamicDataSourceCache {
    private static final Logger logger = LogManager.getLogger("prirotor.server.vectormodule.dynamic.DynamicDataSources");

    private final ServiceState server;
    /**
     * Keyed by database name, a dot and the dataset name; the servlet reads it directly before
     * calling getDataSource.
     */
    final HashMap<String, DatasetHandle> cache = new HashMap<>();
        
    public DynamicDataSourceCache(ServiceState server) {
        this.server = server;
    }

    /**
     * Synchronized, so when two requests miss the same key the source is created once; the second
     * caller finds the entry the first one stored.
     */
    synchronized DatasetHandle getDataSource(DatabaseInfo databaseInfo, String datasetName, String datasetLocation, String key,
            SharedResources resources) throws Exception {
        DatasetHandle source = cache.get(key);
        if (source == null) {
            return createDataSource(databaseInfo, datasetName, datasetLocation, key, resources);
        }
        return source;
    }

    /**
     * datasetLocation is the path the database is opened from; the servlet passes the database
     * directory. Every failure is logged and rethrown as a plain Exception with a short message.
     */
    private DatasetHandle createDataSource(DatabaseInfo databaseInfo, String datasetName, String datasetLocation,
            String key,
            SharedResources resources) throws Exception {

        DatasetInfo datasetInfo = databaseInfo.getDataset(datasetName);
        final DynamicDataSource source;
        
        if (datasetInfo == null || datasetInfo.dynamicDataSource == null) {
            logger.warn("Dataset configuration invalid, dynamicDataSource missing for dynamic dataset "
                    + databaseInfo.name + "." + datasetName);
            throw new Exception("Dataset configuration invalid.");
        }
        
        try {
            // The class comes from the server's class loader and needs an accessible no-argument
            // constructor and the DynamicDataSource type; otherwise newInstance or the cast fails
            // and is reported as invalid configuration.
            source = (DynamicDataSource) server.classLoader.loadClass(datasetInfo.dynamicDataSource).newInstance();
        } catch (Exception e) {
        	logger.warn("Dataset configuration invalid, failed to create dynamic data source for " + databaseInfo.name
                    + "." + datasetName+".", e);
 
            throw new Exception("Dynamic dataset configuration invalid");
        }
            
        GeoDatabase database = null;
        
        try {
        	Properties config = datasetInfo.properties;                 
        	database = GeoDatabase.create(datasetLocation, null, null, resources);
            GeoDataset dataset = database.getDataset(datasetName, true);

            final DatasetHandle handle = new DatasetHandle();
            
            handle.name = key;
            handle.dataSource = source;
            handle.factor0 = dataset.getFactor(0);
            handle.factor1 = dataset.getFactor(1);
            
            handle.classObjects = new ClassObject[dataset.nClasses()];
            handle.infoClassObject = dataset.classObjectByName("DatasetInfoItem");
            
            for (int i = 0; i < handle.classObjects.length; i++) {  
            	handle.classObjects[i] = dataset.classObjectByIndex(i);
            }
             
            // Each entry uses the factor of its own dimension.
            double[] initialTile = {handle.factor0, handle.factor1};
            source.config(databaseInfo.name, datasetName, config, initialTile);

            cache.put(key, handle);

            return handle;
        } catch (Exception e) {
            logger.warn("Failed to configure dynamic data source for " + databaseInfo.name + "." + datasetName+" ("+e.getMessage()+")");
            throw new Exception("Dynamic dataset configuration invalid: "+e.getMessage());   
        } finally {
        	// The database is closed on success and failure alike; the handle keeps only the
        	// factors and class objects taken from it beforehand.
        	if (database != null) { 
            	database.close();        		
        	}
        }
    }
}
