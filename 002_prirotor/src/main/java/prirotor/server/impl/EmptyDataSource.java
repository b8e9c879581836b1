/*
 * Produces a DataSet built from zero-length name, type and value arrays, named from the
 * _datasetName setting, with the source's own settings map as its attributes.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.util.Map;

/**
 * Returns an empty dataset.
 *
 */
public final class EmptyDataSource extends AbstractDataSource {

    public EmptyDataSource(Map<String, String> params) {
        super(params, DataSourceContext.DEFAULT);
    }

    @Override
    public final DataSet load() throws ServerException {
        String datasetName = this.settings.get("_datasetName");
        // A missing _datasetName passes null through as the dataset name.
        DataSet dataSet = new DataSet(datasetName, new String[0], new DataSet.FieldType[0], null, new Object[0]);
        dataSet.attributes = this.settings;
        return dataSet;
    }
}
