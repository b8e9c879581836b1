/*
 * Splits a comma-separated tableFields setting into key, geometry, latitude and longitude column
 * names according to geometryType; without tableFields every column stays null.
 */
package prirotor.server.impl;

import java.util.Map;

/**
 * DataSet to field mappings.
 */
public final class FieldMapping {

	public String keyColumn;
	public String geometryColumn;
	public String latitudeColumn;
	public String longitudeColumn;
	
	public FieldMapping(Map<String, String> params) {
		String tableFields = params.get("tableFields");
		String geometryType = params.get("geometryType");
		String datasetName = params.get("_datasetName");
		if(tableFields==null) return;
		String[] fields = tableFields.split(",");
		keyColumn = fields[0];
		String possibleGeometryColumn = "";
		// One field, or a repeated first field such as "id,id", means the key column doubles as
		// the geometry column.
		if(fields.length==1 ||(fields.length>1&&fields[0].equals(fields[1]))) {
			possibleGeometryColumn = fields[0].trim();
		}else if(!"PointLatLon".equalsIgnoreCase(geometryType)) {
			possibleGeometryColumn = fields[1].trim();
		}else {
			geometryColumn = datasetName+"_Geometry";
		}

		// PointLatLon needs at least three fields: "id,lat,lon" gives latitude "lat" and longitude
		// "lon", while the geometry column is named after the dataset.
		if("PointLatLon".equalsIgnoreCase(geometryType)) {
			latitudeColumn = fields[1].trim();
			longitudeColumn = fields[2].trim();
		}else if(!"none".equalsIgnoreCase(geometryType)) {
			// Text after '&' is dropped: "id,geom&x" with type Polygon gives geometryColumn
			// "geom".
			geometryColumn = possibleGeometryColumn.split("&")[0];
		}
	
	}

}
