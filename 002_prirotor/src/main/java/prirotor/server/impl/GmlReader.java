package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.GMLHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Reads a GML data set from a URL: each keyElement (featureMember by default) is a row, its
 * elements with text are string columns and its geometry is read by GMLHandler. The reference
 * system is taken from the srsName of the geometries unless the crs parameter gives one.
 */
public final class GmlReader extends AbstractDataSource {

	private final String url;
	private final String datasetName;
	private final String keyElement;
	private final String geometryName;
	private final String expectedGeomType;
	private final DataSetBuilder builder;

	public GmlReader(Map<String, String> params, DataSourceContext context) throws DataSetException {
		super(params, context);
		this.url = requireParam("url", params, "GML dataset");
		this.datasetName = params.get("_datasetName");
		this.keyElement = optionalParam("keyElement", params, "featureMember");
		// Named as in EsriJsonReader, for example "Roads_Geometry".
		this.geometryName = this.datasetName == null ? "Geometry" : this.datasetName + "_Geometry";
		// Null when the parameter is absent.
		this.expectedGeomType = optionalParam("expectedGeomType", params, null);
		this.builder = new DataSetBuilder(params.get("keyField"), context);
	}

	/**
	 * True for a GEOFILE of type gml, or of type auto whose URL names a GML file.
	 */
	public static boolean accepts(Map<String, String> params) {
		final String mainType = params.get("_mainType");
		if (mainType == null || !mainType.equalsIgnoreCase("GEOFILE"))
			return false;
		final String type = params.get("type");
		if (type == null || type.equalsIgnoreCase("auto")) {
			final String url = params.get("url");
			// Matches "gml" anywhere in the URL, ignoring case, for example "feed.GML" or
			// "/gml/data.xml".
			return url != null && url.toLowerCase(Locale.US).contains("gml");
		}
		return type.equalsIgnoreCase("gml");
	}

	@Override
	public final DataSet load() throws ServerException {
		final GMLHandler handler = new GMLHandler(this.keyElement, this.builder, this.geometryName, shouldReadCrs(), this.expectedGeomType);
		try (InputStream in = UrlConnections.openLimitedStream(UrlConnections.openConnection2(this.url, this.context))) {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// External entities and external DTDs are turned off, so the document cannot make the
			// parser fetch other files or URLs.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(in, handler);
		} catch (IOException | SAXException | ParserConfigurationException | RuntimeException e) {
			throw new DataSetException("Failed to read the GML file " + this.url + ". " + e.getMessage());
		}
		// A srsName of "AUTO" leaves crs unchanged, as does a missing srsName.
		if (shouldReadCrs() && handler.srsName != null && !handler.srsName.equals("AUTO"))
			this.crs = handler.srsName;
		final DataSet dataSet = this.builder.build(this.datasetName);
		dataSet.attributes = this.settings;
		return dataSet;
	}
}
