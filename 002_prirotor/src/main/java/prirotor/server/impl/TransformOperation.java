/*
 * Produces a copy of a dataset in which every geometry is copied and passed through a JTS
 * CoordinateSequenceFilter, keeping names, column types and the key field. execute reads every
 * column through the getter for its type, then overwrites the geometry column's entry with the
 * transformed array.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;
import com.mivalor.geoanalytics.operations.OperationResult;

import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

/**
 * The Transform operation.
 */
public final class TransformOperation extends BaseOperation {

	private DataSet dataSet;
	private CoordinateSequenceFilter filter;

	public TransformOperation(DataSet dataSet, CoordinateSequenceFilter filter) {
		this.dataSet = dataSet;
		this.filter = filter;
	}

	@Override
	public final String getOperationName() {
		return "Transform";
	}

	@Override
	public final OperationResult execute() throws ServerException {
		// Copy the columns
		String[] columnNames = dataSet.columnNames;
		FieldType[] columnTypes = dataSet.columnTypes;
		String dataSetName = dataSet.name;
		Object[] columns = new Object[dataSet.columns.length];
		for (int i = 0; i < dataSet.columns.length; ++i) {
			FieldType colType = dataSet.getColumnType(i);
			if (colType == FieldType.BOOLEAN)
				columns[i] = dataSet.getBooleanColumn(i);
			else if (colType == FieldType.INT) {
				// The raw column is cast to Integer[], so a column whose stored type is not INT is
				// reported as a DataSetException rather than reaching the cast.
				if (dataSet.columnTypes[i] != FieldType.INT)
					throw new DataSetException(
							"Column '" + dataSet.columnNames[i] + "' was expected to be of type INTEGER, not " + dataSet.columnTypes[i] + ".");
				else
					columns[i] = (Integer[]) dataSet.columns[i];
			} else if (colType == FieldType.NUMBER)
				columns[i] = dataSet.getNumberColumn(i);
			else
				columns[i] = dataSet.getObjectColumn(i);
		}
		
		// Transform the geometry column
		String keyField = dataSet.getIndexColumnName();
		int geometryColumnIndex = dataSet.requireGeometryColumn();
		Geometry[] geometryColumn = dataSet.getGeometries();
		FieldType geometryType = columnTypes[geometryColumnIndex];
		Geometry[] newGeometryColumn;
		// The output array's element type follows the declared geometry type, so each geometry
		// must be a Point, MultiLineString or MultiPolygon respectively. Otherwise the store in
		// applyFilter throws ArrayStoreException.
		if (geometryType.equals(FieldType.POINT)) {
			newGeometryColumn = new Point[geometryColumn.length];
		} else if (geometryType.equals(FieldType.LINE)) {
			newGeometryColumn = new MultiLineString[geometryColumn.length];			
		} else if (geometryType.equals(FieldType.POLYGON)) {
			newGeometryColumn = new MultiPolygon[geometryColumn.length];
		} else
			throw new DataSetException(
					"The geometry objects in the dataset " + dataSet.name + " must be of the type Point, Line, or Polygon. It is " + geometryType);
		columns[geometryColumnIndex] = applyFilter(geometryColumn, newGeometryColumn);
		
		DataSet resultDS = new DataSet(dataSetName, columnNames, columnTypes, keyField, columns);
		return new OperationResult(resultDS);
	}

	private Geometry[] applyFilter(Geometry[] geometryColumn, Geometry[] outGeometryColumn) {
		for (int i = 0; i < geometryColumn.length; ++i) {
			// Copying leaves the source dataset's geometries unchanged. geometryChanged is
			// required after the filter edits coordinates in place, so that cached data such as
			// the envelope is recomputed.
			Geometry geometry = geometryColumn[i].copy();
			geometry.apply(filter);
			geometry.geometryChanged();
			outGeometryColumn[i] = geometry;
		}
		return outGeometryColumn;
	}

	@Override
	public final OperationResult buildResult() throws ServerException {
		return null;
	}
}
