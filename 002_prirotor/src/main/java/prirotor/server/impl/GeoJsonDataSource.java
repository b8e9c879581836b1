/*
 * Loads a GeoJSON resource from a URL into a DataSet, with one row per accepted feature and one
 * row per position of a MultiPoint. load opens the connection through UrlConnections, skips a BOM
 * and hands the stream to parseStream, which reads an optional named CRS and then walks the
 * FeatureCollection or single Feature through parseGeoJson. For each feature, parseGeometry adds
 * the geometry column, addProperties adds the attribute columns and flushMultiPoints expands any
 * stored MultiPoint positions, all writing into the one shared DataSetBuilder. expectedType is
 * mutable state: once it is set, by parameter or by the first feature, it filters every later
 * feature to one geometry family.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.geometry.Crs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.ParseException;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

public final class GeoJsonDataSource extends AbstractDataSource {

    private final DataSetBuilder builder;
    private final String url;
    private final String datasetName;
    private final String encoding;
    /**
     * Geometry family filter (Point, LineString or Polygon), or null to let the first accepted
     * feature choose it; it is compared by suffix, so each family also admits its Multi form.
     */
    private String expectedType = null;
    private final String geometryName;

    /**
     * Temporary buffer used to store coordinates belonging to a
     * MultiPoint GeoJSON object.
     */
    private ArrayList<Object> multiPoints;

    /**
     * Constructs a new GeoJSON dataset.
     *
     * @param params The map of dataset parameters.
     * @param context The data source context.
     * @throws ServerException If a required parameter is missing.
     */
    public GeoJsonDataSource(Map<String, String> params, DataSourceContext context)
            throws ServerException {

        super(params, context);
        this.builder = new DataSetBuilder(params.get("keyField"), context);
        this.url = requireParam("url", params, "GeoJSON dataset");
        this.datasetName = params.get("_datasetName");
        // For example, _datasetName roads gives the column roads_Geometry; without a name the
        // column is plain Geometry.
        this.geometryName = this.datasetName == null ? "Geometry" : this.datasetName + "_" + "Geometry";
        this.encoding = optionalParam("encoding", params, "UTF-8");
        // Values other than point, line or polygon, in any case, leave expectedType null, so the
        // first feature's geometry decides the filter.
        final String expectedGeomType = optionalParam("expectedGeomType", params, null);
        if ("point".equalsIgnoreCase(expectedGeomType)) {
            this.expectedType = "Point";
        } else if ("line".equalsIgnoreCase(expectedGeomType)) {
            this.expectedType = "LineString";
        } else if ("polygon".equalsIgnoreCase(expectedGeomType)) {
            this.expectedType = "Polygon";
        }
    }

    /*
     *  Load the file into a DataSet object.
     */
    @Override
    public final DataSet load() throws ServerException {

        try {
            URLConnection conn = UrlConnections.openConnection2(url, this.context);
            // The stream is length-capped by openLimitedStream and is closed by try-with-resources
            // after parsing, whether parsing succeeds or throws.
            try (InputStream in = UrlConnections.openLimitedStream(conn)) {
                // Buffering supplies the mark/reset support that skipUtf8Bom needs to push back
                // bytes that are not a BOM.
                BufferedInputStream is = new BufferedInputStream(in);
                UrlConnections.skipUtf8Bom(is, encoding);
                return parseStream(is);
            }
        } catch (IOException e) {
            // I/O failures, such as a resource that is too big or too many redirects, are
            // rewrapped as a DataSetException naming the URL.
            throw new DataSetException("Failed to load " + url + ". " + e.getMessage());
        }
    }

    private DataSet parseStream(InputStream inputStream) throws ServerException {

        try {
            Object res = GeoJsonParser.parseReader(new InputStreamReader(inputStream, encoding));
            HashMap<String, Object> json = GeoJsonParser.asMap(res);
            if (shouldReadCrs()) {
                HashMap<String, Object> crs = GeoJsonParser.asMap(json.get("crs"));
                if (null != crs) {
                    Object crsType = crs.get("type");
                    // A crs member with no type, or with type name, is read as a named CRS; both
                    // CRS84 spellings are mapped to EPSG:4326.
                    if (crsType == null || "name".equals(crsType)) {
                        HashMap<String, Object> properties = GeoJsonParser.asMap(crs.get("properties"));
                        this.crs = Crs.normalizeName((String) properties.get("name"));
                        if (this.crs.equals("OGC:CRS84") || this.crs.equals("CRS:84")) {
                            this.crs = "EPSG:4326";
                        }
                    } else {
                        // Any other crs type stops the load with an unchecked exception that is
                        // not wrapped in DataSetException.
                        throw new RuntimeException("CRS links are not supported");
                    }
                }
            }
            parseGeoJson(json);
            DataSet dataSet = this.builder.build(this.datasetName);
            dataSet.attributes = this.settings;
            return dataSet;
        } catch (IOException | ParseException e) {
            // Only IOException and ParseException are wrapped here; RuntimeExceptions from the
            // helpers propagate unchanged.
            throw new DataSetException("Failed to parse GeoJSON file " + this.url + ": " + e);
        }
    }

    private void parseGeoJson(HashMap<String, Object> node) throws DataSetException {
        // Only FeatureCollection and Feature are handled; any other top-level type, such as a bare
        // geometry, adds no rows.
        String type = (String) node.get("type");
        if (type == null) {
            throw new RuntimeException("Invalid GeoJSON, object missing attribute \"type\".");
        }
        switch (type) {
            case "FeatureCollection":

                ArrayList<Object> features = GeoJsonParser.asList(node.get("features"));
                parseFeatures(features);
                break;
            case "Feature":

                Object geometry = node.get("geometry");
                // A feature with a null or missing geometry is dropped together with its
                // properties, and GeometryCollection geometries are skipped as well.
                if (geometry != null) {
                    HashMap<String, Object> geometryMap = GeoJsonParser.asMap(geometry);
                    String geomType = (String) geometryMap.get("type");
                    if (!geomType.equals("GeometryCollection")) {
                        // Suffix matching in both directions lets a family admit its Multi form;
                        // for example, expectedType Polygon accepts MultiPolygon but skips
                        // LineString features.
                        if (expectedType == null || geomType.endsWith(expectedType) || expectedType.endsWith(geomType)) {
                            if (expectedType == null) {
                                // The first accepted feature fixes the family with the Multi
                                // prefix removed; for example, MultiLineString sets LineString, so
                                // later features of other families are skipped.
                                expectedType = geomType.startsWith("Multi") ? geomType.substring(5)
                                        : geomType;
                            }
                            // Called once per accepted feature before its columns are added, and
                            // again in flushMultiPoints before each extra point row.
                            builder.reset();
                            parseGeometry(geometryMap);
                            HashMap<String, Object> properties = GeoJsonParser.asMap(node.get("properties"));
                            if (properties != null) {
                                addProperties(properties);
                            }
                            // Runs after addProperties so that the first MultiPoint row already
                            // holds the feature's attributes; it leaves its last row open for the
                            // endRow that follows.
                            flushMultiPoints();
                            builder.endRow();
                        }
                    }
                }
                break;

        }

    }

    /**
     * Add positions previously stored in {@link #multiPoints} into the table
     * builder.
     */
    private void flushMultiPoints() throws DataSetException {

        // Example with three positions: position 0 joins the feature's current row, which is ended
        // inside the loop; positions 1 and 2 each get reset, addPoint and fillRow, and row 1 is
        // ended here while row 2 is ended by the caller. An empty list adds no point, so the
        // caller ends a row that has properties only.
        if (multiPoints != null) {
            for (int i = 0; i < multiPoints.size(); i++) {
                if (i > 0) {
                    builder.reset();
                }
                builder.addPoint(geometryName, GeoJsonParser.toPoint(multiPoints.get(i), GeometryFactoryHolder.geometryFactory));
                if (i > 0) {
                    builder.fillRow();
                }
                if (i < multiPoints.size() - 1) {
                    builder.endRow();
                }
            }
        }
        // Clearing the buffer keeps one feature's positions from reappearing in the next feature.
        multiPoints = null;
    }

    private void parseGeometry(Map<String, Object> geometry) throws DataSetException {
        String type = (String) geometry.get("type");
        if (type == null) {
            throw new RuntimeException("Invalid GeoJSON geometry, missing attribute \"type\".");
        }
        // Types without a case add no geometry, but the feature's properties still form a row.
        switch (type) {
            case "Point":
                builder.addPoint(geometryName, GeoJsonParser.toPoint(geometry.get("coordinates"), GeometryFactoryHolder.geometryFactory));
                break;
            case "MultiPoint":

                // the points are added one row each in flushMultiPoints
                multiPoints = GeoJsonParser.asList(geometry.get("coordinates"));

                break;
            case "LineString":
            // Both line types go through toMultiLineString, which wraps a single line, so the
            // column receives a MultiLineString in either case.
            case "MultiLineString":

                MultiLineString mls = GeoJsonParser.toMultiLineString(geometry.get("coordinates"), GeometryFactoryHolder.geometryFactory);

                builder.addLine(geometryName, mls);

                break;
            case "Polygon":

                // A single polygon is wrapped into a one-element MultiPolygon, so Polygon and
                // MultiPolygon features both reach addPolygon as a MultiPolygon.
                MultiPolygon mp = GeometryFactoryHolder.geometryFactory.createMultiPolygon(new Polygon[]{GeoJsonParser.toPolygon(geometry.get("coordinates"), GeometryFactoryHolder.geometryFactory)});
                builder.addPolygon(geometryName, mp);
                break;
            case "MultiPolygon":

                MultiPolygon multiPolygon = GeoJsonParser.toMultiPolygon(geometry.get("coordinates"), GeometryFactoryHolder.geometryFactory);

                builder.addPolygon(geometryName, multiPolygon);

                break;
        }
    }

    private void addProperties(HashMap<String, Object> properties) throws DataSetException {
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                builder.addString(key, (String) value);
            } else if (value instanceof Number) {
                builder.addNumber(key, GeoJsonParser.toDouble(value));
            } else if (value instanceof Boolean) {
                builder.addBoolean(key, GeoJsonParser.toBoolean(value));
            } else if (value == null) {
                // A null value reuses the type the column already has, and defaults to STRING when
                // the key has not been seen yet.
                DataSet.FieldType type = builder.getFieldType(key);
                if (type == null) {
                    type = DataSet.FieldType.STRING;
                }
                builder.addNull(key, type);
            } else if (value instanceof Collection<?> || value instanceof Map) {
                // nested values are stored as empty strings
                builder.addString(key, "");
            } else {
                throw new RuntimeException("Unknown type of property " + key + " in GeoJSON.");
            }
        }
    }

    private void parseFeatures(ArrayList<Object> features) throws DataSetException {
        // Features are processed in document order, so the first accepted one sets expectedType
        // for all the rest.
        for (Object featureObj : features) {
            HashMap<String, Object> feature = GeoJsonParser.asMap(featureObj);
            parseGeoJson(feature);
        }
    }
}
