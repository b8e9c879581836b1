/*
 * Builds a DataSet from a registered location geometry service, or from a static local fill when
 * localLoad is set. The constructor reads its parameters with defaults and resolves the service by
 * name from the ServiceRegistry. load then fills a DataSetBuilder keyed by keyField in polygon or
 * non-polygon mode and returns the built dataset, with the source's settings as its attributes.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dataset read from a location geometry service.
 */
public final class LocationDbDataSource extends AbstractDataSource {

    private static final Logger logger = LogManager.getLogger("com.mivalor.geoanalytics.datasource.LocationDbReader");

    private final AbstractLocationOperation service;
    private final String datasetName;

    private String geometryMode;
    private String featureType;
    private String country;
    private String keyField;
    private final boolean localLoad;
    private DatasetDescriptor dbSettings;

    public LocationDbDataSource(Map<String, String> params, ServiceRegistry registry, boolean localLoad
            , DataSourceContext context ,DatasetDescriptor settings) throws ServerException {
        
        super(params,context);
        String serviceName = optionalParam("serviceName", params, "default");
        // Defaults are geometry area, type APCLI, an empty country and keyField LocationDbId;
        // geometry is lower-cased, and type and country are upper-cased before use.
        this.geometryMode = optionalParam("geometry", params, "area").toLowerCase();
        this.featureType  = optionalParam("type", params, "APCLI").toUpperCase();
        this.country  = optionalParam("country", params, "").toUpperCase();
        this.datasetName = params.get("_datasetName");
        this.keyField  = optionalParam("keyField", params, "LocationDbId");

        this.service = registry.findGeometry(serviceName);
        // An unknown serviceName fails at construction rather than at load.
        if (this.service == null) {
            throw new ServerException("Unknown geometry service '" + serviceName + "' in LOCATIONSERVICE "
                    + "dataset. Please review your serviceName parameter.");
        }
        this.localLoad = localLoad;
        this.dbSettings = settings;
    }

    @Override
    public final DataSet load() throws DataSetException {
        long startTime = System.currentTimeMillis();
        DataSetBuilder builder = new DataSetBuilder(keyField, this.context);
        // Polygon mode is used only for the value area; any other geometry value, such as point,
        // selects non-polygon mode.
        boolean polygonMode = "area".equalsIgnoreCase(this.geometryMode);
        if(localLoad){
            // The local path uses neither the service, maxRows nor the cache key, and it logs no
            // duration.
            AbstractLocationOperation.fillTableFromLocations(builder,this.datasetName,polygonMode);
        }else{
            service.fillTableWithIds(this.featureType, this.country, builder, this.datasetName, polygonMode,this.context.maxRows,this.dbSettings.cacheKey);
         logger.debug("Msg:Duration,for:Location db load,t:"+(System.currentTimeMillis() - startTime));
        }
       
        DataSet dataSet = builder.build(this.datasetName);
        dataSet.attributes = this.settings;
        return dataSet;
    }

}
