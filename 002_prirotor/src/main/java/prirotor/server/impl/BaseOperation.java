package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

public abstract class BaseOperation {
	/**
	 * Executes the operation.
	 * @return The result of the operation.
	 * @throws ServerException If the operation fails
	 */
	public abstract OperationResult execute() throws ServerException;
	
	/**
	 * Builds the result from the data already computed, without running the operation again.
	 */
	public abstract OperationResult buildResult() throws ServerException;
	
	/**
	 * Name of the operation, used for the result table name when not running in default mode.
	 */
	public abstract String getOperationName();
	
	/**
	 * In default mode, qualifies a column name with the data set name to create a column name for use in an operation result.  
	 * @param columnName Name of the original column.
	 * @param dataSetName Name of the data source.
	 * @return The qualified column name in default mode, otherwise the column name.
	 */
	public static String qualifyName(String columnName, String dataSetName) {
		if (GlobalSettings.isDefaultMode()) return dataSetName + '_' + columnName;
		return columnName;
	}
	
	/**
	 * In default mode the caller's result name is used as is; otherwise every result table is
	 * named after the operation, e.g. "PointToAddressLookupResultTable".
	 */
	protected final String resultTableName(String resultName) {
		if (GlobalSettings.getMode() == GlobalSettings.MODE_DEFAULT) return resultName;
		else return getOperationName() + "ResultTable";
	}

	/**
	 * Only extended mode takes the custom name; every other mode keeps the original name.
	 */
	public static String chooseName(String origName, String customName) {
		if (GlobalSettings.getMode() == GlobalSettings.MODE_EXTENDED) return customName;
		else return origName;
	}

	/**
	 * Retrieves a data set based on the user specified parameter with the data set name. In extended mode, if no parameter has been set, the pipeline input with the given number is used.
	 * @param datasetTag		Parameter holding the data set name, e.g. "dataset1"
	 * @param request			Operation request to fetch from  
	 * @param inputNumber 		Number of the pipeline input used when the parameter is not set in extended mode.
	 * @param optional 			True if the data set may be missing.
	 * @return The data set named by the parameter, or the pipeline input. Null if it is optional and not provided.
	 * @throws ServerException If a required data set is missing
	 */
	protected static DataSet resolveDataSet(String datasetTag, OperationRequest request, int inputNumber, boolean optional) throws ServerException {
		DataSet dataSet;
		// In extended mode an unset parameter falls back to the numbered pipeline input, but a
		// parameter naming an unknown data set always fails, even when optional.
		if (GlobalSettings.getMode() == GlobalSettings.MODE_EXTENDED) {
			String value;
			if ((value = request.getParameterOrDefault(datasetTag, null)) == null) {
				if ((dataSet = request.getDataSet(inputNumber)) == null) {
					// An optional missing input leaves dataSet null, which is returned.
					if (!optional) throw new InvalidRequestException("No dataset available as input to " + request.operationName + " operation");
				}
			} else {
				if ((dataSet = request.getDataSets().get(value)) == null) {
					throw new InvalidRequestException("Missing dataset called '" + value + "' for " + request.operationName + " operation. Please check your DATASOURCE definition.");
				}
			}
		} else {			
			// Outside extended mode there is no pipeline fallback; an optional unset parameter
			// yields null, while a required one goes through getParameter.
			String value = optional ? request.getParameterOrDefault(datasetTag, null) : request.getParameter(datasetTag);
			if (value == null) return null;
			else {
				if ((dataSet = request.getDataSets().get(value)) == null) throw new InvalidRequestException("Missing dataset called '" + value + "' for " + request.operationName + " operation");
			}
		}
		return dataSet;
	}
	
	/**
	 * Retrieves a required data set based on the user specified parameter with the data set name, using the first pipeline input when the parameter is not set in extended mode.
	 * @param datasetTag		Parameter holding the data set name, e.g. "dataset1"
	 * @param request			Operation request to fetch from  
	 * @return The data set named by the parameter, or the pipeline input.
	 * @throws ServerException If the data set is missing. 
	 */
	protected static DataSet requireDataSet(String datasetTag, OperationRequest request) throws ServerException  {
		return resolveDataSet(datasetTag, request, 0, false);
	}

	/**
	 * Retrieves the column name in the result table of a column from the first input data set. 
	 * @param requestDataSet		Dataset to get column from
	 * @param column			Column in data set
	 * @return Column name in result table. 
	 */
	protected static String firstInputColumn(DataSet requestDataSet, String column) {
		// In default mode the data set name is dropped and "Other_" marks the first input, e.g.
		// "Other_Id"; otherwise "Cities_1.Id" for a data set named Cities.
		if (GlobalSettings.isDefaultMode()) {
			return "Other_" + column;
		} else {
			return requestDataSet.name + "_1." + column;
		}
	}
	
	/**
	 * Gets name of relation column when joining datasets.
	 * @param sourceDataSet1		First dataset of join.
	 * @param sourceDataSet2 	Second dataset of join
	 * @return Column name in result table. 
	 */
	protected static String relationColumnName(DataSet sourceDataSet1, DataSet sourceDataSet2) {
		return joinColumnName(sourceDataSet1, sourceDataSet2, "RelationId");
	}
	
	/**
	 * Gets output column name for column that gets joined with another column in another dataset. 
	 * The names of both datasets are prefixed; when a dataset is joined with itself in default mode, the second name is marked with "Other_".
	 * @param sourceDataSet1		First dataset of join.
	 * @param sourceDataSet2 	Second dataset of join
	 * @param column			Column in data set
	 * @return Column name in result table. 
	 */
	protected static String joinColumnName(DataSet sourceDataSet1, DataSet sourceDataSet2, String column) {
		// For a self join in default mode, e.g. Cities with Cities and column Id, this gives
		// "Cities_Other_Cities_Id", so both sides stay distinct.
		return sourceDataSet1.name + "_" + ((sourceDataSet1 == sourceDataSet2 && GlobalSettings.isDefaultMode()) ? "Other_" : "") + sourceDataSet2.name + "_" + column;   
	}
	
	/**
	 * Gets name of column in any result data set.
	 * Composes the column name depending on mode. In extended mode, the dataset name and column name are joined with a dot, 
	 * otherwise with an underscore.
	 * @param sourceDataSet		Source dataset. Used to fetch output column name      
	 * @param column			Column in data set
	 * @param mappingDataSetIsChoice	True if the column belongs to the second data set
	 * @return Column name in result table. 
	 */
	protected static String columnName(DataSet sourceDataSet, String column, boolean mappingDataSetIsChoice) {
		// Extended mode gives "Cities.Id" or "Cities_1.Id" for the second data set; other modes
		// give "Cities_Id" or "Other_Cities_Id".
		boolean newVersion = GlobalSettings.getMode() == GlobalSettings.MODE_EXTENDED;
		if (newVersion)
			return sourceDataSet.name + (mappingDataSetIsChoice ? "_1." : ".") + column;
		else {
			return (mappingDataSetIsChoice ? "Other_" : "") + sourceDataSet.name + "_" + column;   
		}
	}
}
