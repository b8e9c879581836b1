package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.parser.ParseException;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

/**
 * Reads an Esri JSON feature set from a URL: one row per feature, its attributes as columns and
 * its point, polyline (paths) or polygon (rings, clockwise shells and counter-clockwise holes)
 * as the geometry. The reference system is the wkid of the spatialReference unless the crs
 * parameter gives one.
 */
public final class EsriJsonReader extends AbstractDataSource {

	private final String url;
	private final String datasetName;
	private final String geometryName;
	private final String encoding;
	private final DataSetBuilder builder;

	public EsriJsonReader(Map<String, String> params, DataSourceContext context) throws DataSetException {
		super(params, context);
		this.url = requireParam("url", params, "EsriJSON dataset");
		this.datasetName = params.get("_datasetName");
		// For example, a data set named Roads gets the column "Roads_Geometry". A data set without
		// a name gets "Geometry".
		this.geometryName = this.datasetName == null ? "Geometry" : this.datasetName + "_Geometry";
		this.encoding = optionalParam("encoding", params, "UTF-8");
		this.builder = new DataSetBuilder(params.get("keyField"), context);
	}

	@Override
	public final DataSet load() throws ServerException {
		final HashMap<String, Object> json;
		try (InputStream in = new BufferedInputStream(UrlConnections.openLimitedStream(UrlConnections.openConnection2(this.url, this.context)))) {
			// The BOM is skipped before the reader is made, so the JSON parser never sees it as a
			// character.
			UrlConnections.skipUtf8Bom(in, this.encoding);
			json = GeoJsonParser.asMap(GeoJsonParser.parseReader(new InputStreamReader(in, this.encoding)));
		} catch (IOException | ParseException e) {
			// Read and parse failures both become a DataSetException that names the URL. Only the
			// message of the original error is kept.
			throw new DataSetException("Failed to load " + this.url + ". " + e.getMessage());
		}
		final HashMap<String, Object> reference = GeoJsonParser.asMap(json.get("spatialReference"));
		if (shouldReadCrs() && reference != null) {
			// latestWkid is used before wkid, so {"wkid":A,"latestWkid":B} gives "EPSG:B". If
			// neither is present, crs stays as it was.
			Object wkid = reference.get("latestWkid");
			if (wkid == null)
				wkid = reference.get("wkid");
			if (wkid != null)
				this.crs = "EPSG:" + GeoJsonParser.toInteger(wkid);
		}
		final ArrayList<Object> features = GeoJsonParser.asList(json.get("features"));
		// A missing features member fails the load. An empty array gives an empty data set.
		if (features == null)
			throw new DataSetException("The EsriJSON file " + this.url + " has no features.");
		for (Object feature : features) {
			final HashMap<String, Object> featureMap = GeoJsonParser.asMap(feature);
			final HashMap<String, Object> geometry = GeoJsonParser.asMap(featureMap.get("geometry"));
			// A feature without geometry is skipped whole, attributes included.
			if (geometry == null)
				continue;
			// The builder is reset per feature, so no values carry over from the previous row.
			this.builder.reset();
			addGeometry(geometry);
			final HashMap<String, Object> attributes = GeoJsonParser.asMap(featureMap.get("attributes"));
			if (attributes != null)
				addAttributes(attributes);
			this.builder.endRow();
		}
		final DataSet dataSet = this.builder.build(this.datasetName);
		dataSet.attributes = this.settings;
		return dataSet;
	}

	private void addGeometry(HashMap<String, Object> geometry) throws DataSetException {
		// A point needs both x and y. Only x is checked for presence.
		if (geometry.containsKey("x")) {
			this.builder.addPoint(this.geometryName, GeometryFactoryHolder.geometryFactory.createPoint(
					new Coordinate(GeoJsonParser.toDouble(geometry.get("x")), GeoJsonParser.toDouble(geometry.get("y")))));
		} else if (geometry.containsKey("paths")) {
			this.builder.addLine(this.geometryName, GeoJsonParser.toMultiLineString(geometry.get("paths"), GeometryFactoryHolder.geometryFactory));
		} else if (geometry.containsKey("rings")) {
			final ArrayList<LinearRing> shells = new ArrayList<>();
			final ArrayList<LinearRing> holes = new ArrayList<>();
			for (Object ringObject : GeoJsonParser.asList(geometry.get("rings"))) {
				// Each ring is wrapped alone in a list, so toPolygon builds a polygon whose
				// exterior ring is exactly this ring.
				final ArrayList<Object> ringList = new ArrayList<>();
				ringList.add(ringObject);
				final LinearRing ring = GeoJsonParser.toPolygon(ringList, GeometryFactoryHolder.geometryFactory).getExteriorRing();
				// Esri rings that run counter-clockwise are holes. Clockwise rings are shells.
				if (Orientation.isCCW(ring.getCoordinates()))
					holes.add(ring);
				else
					shells.add(ring);
			}
			// There is one polygon per shell. A hole that ends up in no shell is not used. With no
			// shells, the result is an empty MultiPolygon.
			final Polygon[] polygons = new Polygon[shells.size()];
			for (int i = 0; i < polygons.length; i++) {
				final LinearRing shell = shells.get(i);
				final ArrayList<LinearRing> inner = new ArrayList<>();
				// Walked backwards, so removing hole h does not shift holes not yet visited. A
				// hole given to one shell is never tested against another. A hole's first
				// coordinate decides where it lies.
				for (int h = holes.size() - 1; h >= 0; h--)
					if (PointLocation.isInRing(holes.get(h).getCoordinate(), shell.getCoordinates())
							&& !DataSetWriter.innerShellContains(shells, shell, holes.get(h).getCoordinate()))
						inner.add(holes.remove(h));
				polygons[i] = GeometryFactoryHolder.geometryFactory.createPolygon(shell, inner.toArray(new LinearRing[inner.size()]));
			}
			// Always a MultiPolygon, even for a single shell.
			this.builder.addPolygon(this.geometryName, GeometryFactoryHolder.geometryFactory.createMultiPolygon(polygons));
		} else {
			// One unsupported geometry fails the whole load.
			throw new DataSetException("Unsupported EsriJSON geometry in " + this.url + ".");
		}
	}

	private void addAttributes(HashMap<String, Object> attributes) throws DataSetException {
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			final Object value = entry.getValue();
			if (value instanceof String)
				this.builder.addString(entry.getKey(), (String) value);
			else if (value instanceof Number)
				this.builder.addNumber(entry.getKey(), GeoJsonParser.toDouble(value));
			else if (value instanceof Boolean)
				this.builder.addBoolean(entry.getKey(), (Boolean) value);
			else {
				// A null or other value keeps the column's type from earlier rows. A column not
				// seen yet gets STRING.
				DataSet.FieldType type = this.builder.getFieldType(entry.getKey());
				this.builder.addNull(entry.getKey(), type == null ? DataSet.FieldType.STRING : type);
			}
		}
	}
}
