/*
 * Loads DXF drawings from a local file, a directory of .dxf files or a remote URL, and turns
 * entities of one chosen geometry kind into data set rows. load parses every document, registers
 * its blocks in a shared name-to-block map, then walks each layer's entity types: wanted entities
 * go through parseEntity with a neutral transform, while INSERT entities expand their referenced
 * block through processBlock, which recurses via processInsert for nested inserts. Each row gets
 * the geometry plus fileName, layerName, entityType and entityId strings, gathered in one
 * DataSetBuilder that is reset before and committed after each entity.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.kabeja.dxf.DXFArc;
import org.kabeja.dxf.DXFBlock;
import org.kabeja.dxf.DXFCircle;
import org.kabeja.dxf.DXFDocument;
import org.kabeja.dxf.DXFEntity;
import org.kabeja.dxf.DXFInsert;
import org.kabeja.dxf.DXFLWPolyline;
import org.kabeja.dxf.DXFLayer;
import org.kabeja.dxf.DXFLine;
import org.kabeja.dxf.DXFMLine;
import org.kabeja.dxf.DXFMText;
import org.kabeja.dxf.DXFPoint;
import org.kabeja.dxf.DXFPolyline;
import org.kabeja.dxf.DXFSpline;
import org.kabeja.dxf.DXFText;
import org.kabeja.parser.ParseException;
import org.kabeja.parser.Parser;
import org.kabeja.parser.ParserBuilder;
import org.locationtech.jts.geom.GeometryFactory;

public final class DxfDataSetReader extends AbstractDataSource {

    /**
     * Per-entity parse failures are logged at trace level; builder errors inside parseEntity are
     * logged at warn.
     */
    private static final Logger logger = LogManager.getLogger("com.mivalor.geoanalytics.datasource.DXFReader");

    /**
     * isWantedType upper-cases a type before looking it up in these sets, and expectedGeomType
     * picks the set. ELLIPSE and XLINE among the line names, and all four polygon names, reach
     * parseEntity's unsupported case, which throws, so such entities are logged and add no row.
     */
    private static final String[] pointTypes = {"POINT", "TEXT", "MTEXT"};
    private static final String[] lineTypes = {"ARC", "CIRCLE", "LINE",
            "POLYLINE", "ELLIPSE", "MLINE", "SPLINE", "XLINE", "LWPOLYLINE"};
    private static final String[] polygonTypes = {"3DFACE", "SOLID", "3DSOLID",
            "HATCH"};

    private static final String[] unsupportedTypes = {"ATTRIB", "DIMENSION",
            "INSERT", "SHAPE", "TRACE", "VIEWPORT", "BODY", "LEADER", "RAY",
            "REGION", "TOLERANCE", "IMAGE"};

    private static final HashSet<String> pointTypeSet = new HashSet<String>(
            Arrays.asList(pointTypes));

    private static final HashSet<String> lineTypeSet = new HashSet<String>(
            Arrays.asList(lineTypes));

    private static final HashSet<String> polygonTypeSet = new HashSet<String>(
            Arrays.asList(polygonTypes));

    private static final HashSet<String> unsupportedTypeSet = new HashSet<String>(
            Arrays.asList(unsupportedTypes));

    /**
     * Prefixed by the data set name when one is given, e.g. "roads" gives "roads_Geometry";
     * without a name it is "Geometry".
     */
    private final String geometryField;

    /**
     * Shared by load, processBlock and parseEntity: each entity resets it, adds fields and commits
     * with nextRow, so these steps must not interleave between entities.
     */
    private final DataSetBuilder dataSetBuilder;

    private final GeometryFactory geometryFactory;

    private final String url;
    private final String datasetName;
    private final String encoding;

    /**
     * Filled from every document's blocks, keyed by block name; a later document overwrites a
     * block of the same name.
     */
    private final HashMap<String, DXFBlock> blocks;

    /**
     * Compared with equals, so it must be exactly "point", "line" or "polygon" in lower case; any
     * other value makes isWantedType reject every type and the load yields no rows.
     */
    private final String expectedGeomType;

    /**
     * Grows with each type name isWantedType is asked about, in the case given, and with the
     * upper-cased name of each type parseEntity rejects.
     */
    private final HashSet<String> seenEntityTypes;

    public DxfDataSetReader(Map<String, String> attributes, DataSourceContext ctx) throws DxfParseException {

        super(attributes, ctx);

        this.geometryFactory = GeometryFactoryHolder.geometryFactory;

        // Column setup
        this.dataSetBuilder = new DataSetBuilder(attributes.get("keyField"), ctx);

        // dataset parameters
        this.url = requireParam("url", attributes, "DXF dataset");
        // Optional; it names the built data set and prefixes the geometry column.
        this.datasetName = attributes.get("_datasetName");
        geometryField = (datasetName == null) ? "Geometry" : (datasetName + "_" + "Geometry");

        // When no encoding is set, an empty string is handed to the parser.
        this.encoding = optionalParam("encoding", attributes, "");

        blocks = new HashMap<String, DXFBlock>();

        String modeOrType = optionalParam("expectedGeomType", attributes, "line");
		// "auto" in any letter case falls back to line mode, so "AUTO", "auto" and an absent value
		// all give "line".
		if (modeOrType.equalsIgnoreCase("auto")) {
			modeOrType = "line";
		}
		expectedGeomType = modeOrType; // point, line or polygon

        seenEntityTypes = new HashSet<String>();
    }

    /**
     * Builds the whole data set in one pass over all documents and returns it with the reader's
     * settings attached as attributes.
     */
    @Override
    public DataSet load() throws DxfParseException {
        // source data
		HashMap<String, DXFDocument> filesData = loadDocuments();

		// Documents are visited in HashMap order. Because each document's blocks are registered
		// before its layers are walked, its inserts see its own definition of a shared block name.
		for (Map.Entry<String, DXFDocument> file : filesData.entrySet()) {

			DXFDocument doc = file.getValue();

			// collect all blocks from document and add to global catalog
			Iterator<?> itBlocks = doc.getDXFBlockIterator();
			while (itBlocks.hasNext()) {
				DXFBlock blk = (DXFBlock) itBlocks.next();
				blocks.put(blk.getName(), blk);
			}

			String currentFileName = file.getKey();

			// get the layers; only DXFLayer instances are kept
			Iterator<?> it = doc.getDXFLayerIterator();

			ArrayList<DXFLayer> layers = new ArrayList<DXFLayer>();
			while (it.hasNext()) {
				Object object = it.next();
				// Non-layer objects from the iterator are dropped.
				if (object instanceof DXFLayer) {
					layers.add((DXFLayer) object);
				}
			}

			for (DXFLayer layer : layers) {

				// entity types of this layer
				Iterator<?> entit = layer.getDXFEntityTypeIterator();
				// Only String elements of the type iterator are kept.
				List<String> layer_entityTypes = toStringList(entit);

				// we go through all entity types found in this layer
				for (String type : layer_entityTypes) {
					// decide if wanted entity
					if (isWantedType(type)) {
						List<?> entities = layer.getDXFEntities(type);
						for (Object entity1 : entities) {
							DXFEntity entity = (DXFEntity) entity1;
							try {
								// Resetting first discards any fields left by an earlier entity
								// whose parse threw before nextRow.
								dataSetBuilder.reset();
								// Built from zero offset, unit scales and zero rotation, so
								// entities placed directly on a layer get the root transform with
								// no parent.
								CoordinateTransform2 identityTransform = new CoordinateTransform2(0, 0, 1.0, 1.0, 0.0);
								parseEntity(entity1, type, identityTransform);
								dataSetBuilder.addString("fileName", currentFileName);
								dataSetBuilder.addString("layerName", entity.getLayerName());
								dataSetBuilder.addString("entityType", type);
								dataSetBuilder.addString("entityId", entity.getID());
								// Reached only when parseEntity did not throw, so a failed entity
								// adds no row.
								dataSetBuilder.nextRow();
							} catch (DxfParseException e) {
								// The failure is logged and the loop continues with the next
								// entity.
								logger.trace("Failed to parse geometry." + e.getMessage());
							}

						}

					} else if (type.equalsIgnoreCase("insert")) {
						// the insert entities of this layer, each referencing a block
						List<?> entit2 = layer.getDXFEntities(type);
						// cycle through insert references (inner blocks)
						for (Object object : entit2) {
							// Layer-level inserts are expanded without a visibility check, unlike
							// entities inside blocks.
							String refBlockName = ((DXFInsert) object).getBlockID();
							DXFBlock refBlock = blocks.get(refBlockName);
							double offX = ((DXFInsert) object).getPoint().getX();
							double offY = ((DXFInsert) object).getPoint().getY();
							double scaleX = ((DXFInsert) object).getScaleX();
							double scaleY = ((DXFInsert) object).getScaleY();
							double scaleZ = ((DXFInsert) object).getScaleZ();
							double rotation = ((DXFInsert) object).getRotate();

						    // Built without a parent, so this transform starts the chain that
						    // nested inserts extend.
						    CoordinateTransform2 localTransform = new CoordinateTransform2(offX, offY, scaleX, scaleY, rotation);
							processBlock(refBlock, currentFileName, localTransform);
						}
					}

				}// for types
			}// for layers

		}// for docs

		DataSet ds = dataSetBuilder.build(datasetName);
		ds.attributes = this.settings;

		return ds;
	}
    
	/**
	 * Reads the same insert data as the layer-level branch in load, but builds the new transform
	 * with the enclosing one as its parent, so nested inserts are placed through the whole chain;
	 * processBlock and this method call each other once per nesting level.
	 */
	private void processInsert(Object object, String currentFileName, CoordinateTransform2 transform) {
		
		DXFInsert insert = (DXFInsert) object;
		String refBlockName = insert.getBlockID();
		DXFBlock refBlock = blocks.get(refBlockName);

		double offX = insert.getPoint().getX();
		double offY = insert.getPoint().getY();
		double scaleX = insert.getScaleX();
		double scaleY = insert.getScaleY();
		double rotation = insert.getRotate();

		CoordinateTransform2 localTransform = new CoordinateTransform2(offX,	offY, scaleX, scaleY, rotation, transform);
		processBlock(refBlock, currentFileName, localTransform);
		
	}
    
    /**
     * Processes a block recursively. Nested inserts are placed relative to the
     * given transform.
     *
     * @param block
     * @param currentFileName
     * @param transform
     */
    private void processBlock(DXFBlock block, String currentFileName, CoordinateTransform2 transform) {
        Iterator<?> blkit = block.getDXFEntitiesIterator();

        while (blkit.hasNext()) {
            Object entity = blkit.next();
            String type = ((DXFEntity) entity).getType();
            DXFEntity dxfEntity = (DXFEntity) entity;

            // Invisible wanted entities are skipped, while nested INSERTs are expanded whatever
            // their visibility.
            if (isWantedType(type) && dxfEntity.isVisibile()) {
                try {
                    dataSetBuilder.reset();
                    // The chained transform places block entities where the insert puts them
                    // instead of at block-local coordinates.
                    parseEntity(entity, type, transform);
                    dataSetBuilder.addString("fileName", currentFileName);
                    // The layer name comes from the entity itself, not from the layer that held
                    // the insert.
                    dataSetBuilder.addString("layerName", dxfEntity.getLayerName());
                    dataSetBuilder.addString("entityType", type);
                    dataSetBuilder.addString("entityId", dxfEntity.getID());
                    dataSetBuilder.nextRow();
                } catch (DxfParseException e) {
            		logger.trace("Failed to parse geometry." + e.getMessage());
            	}
            } else if (type.equalsIgnoreCase("INSERT")) {
                     processInsert(entity, currentFileName, transform);
            }

        }

    }

    /**
     * Records the type as seen, then accepts it only if its upper-cased name is in the set
     * matching expectedGeomType; with "line", "lwpolyline" is accepted and "TEXT" is not. INSERT
     * is in no set, so callers fall through to their insert branch.
     */
    private boolean isWantedType(String type) {

        seenEntityTypes.add(type);

        if (pointTypeSet.contains(type.toUpperCase()) && expectedGeomType.equals("point")) {
        	return true;
        }

        if (lineTypeSet.contains(type.toUpperCase()) && expectedGeomType.equals("line")) {
            return true;
        }

    	if (polygonTypeSet.contains(type.toUpperCase()) && expectedGeomType.equals("polygon")) {
            return true;
        }
    	
        return false;
    }

    /**
     * Converts one entity through the matching GeoUtils method and the given transform, storing
     * the result under geometryField; TEXT and MTEXT also store their text in a "TEXT" column.
     * Callers pass only types isWantedType accepted, and each has a case here.
     */
    private void parseEntity(Object entity, String type, CoordinateTransform2 transform) throws DxfParseException {

        final String upperType = type.toUpperCase();
        try {
            switch (upperType) {
                case "POINT":
                    DXFPoint point = (DXFPoint) entity;

                    dataSetBuilder.addGeometry(geometryField, GeoUtils.pointToPoint(point, geometryFactory, transform));
                    break;

                case "TEXT":
                    DXFText text = (DXFText) entity;
                    dataSetBuilder.addString("TEXT", text.getText());
                    dataSetBuilder.addGeometry(geometryField, GeoUtils.textToPoint(text, geometryFactory, transform));
                    break;

                case "MTEXT":
                    DXFMText mtext = (DXFMText) entity;
                    dataSetBuilder.addString("TEXT", mtext.getText());
                    dataSetBuilder.addGeometry(geometryField, GeoUtils.mTextToPoint(mtext, geometryFactory, transform));
                    break;

                case "ARC":
                    DXFArc arc = (DXFArc) entity;

                    dataSetBuilder.addGeometry(geometryField, GeoUtils.arcToLine(arc, geometryFactory, transform));
                    break;

                case "CIRCLE":
                    DXFCircle circle = (DXFCircle) entity;

                    dataSetBuilder.addGeometry(geometryField, GeoUtils.circleToLine(circle, geometryFactory, transform));
                    break;

                case "LINE":
                    DXFLine line = (DXFLine) entity;

                    dataSetBuilder.addGeometry(geometryField, GeoUtils.lineToLine(line, geometryFactory, transform));
                    break;

                case "POLYLINE":
                    DXFPolyline polyLine = (DXFPolyline) entity;

                    dataSetBuilder.addGeometry(geometryField, GeoUtils.polylineToLine(polyLine, geometryFactory, transform));
                    break;

                case "LWPOLYLINE":
                    DXFLWPolyline lwPolyline = (DXFLWPolyline) entity;

                    dataSetBuilder.addGeometry(geometryField, GeoUtils.lwPolylineToLine(lwPolyline, geometryFactory, transform));
                    break;

                case "SPLINE":
                    DXFSpline spline = (DXFSpline) entity;

                    dataSetBuilder.addGeometry(geometryField, GeoUtils.splineToLine(spline, geometryFactory, transform));
                    break;

                case "MLINE":
                    DXFMLine mline = (DXFMLine) entity;

                    dataSetBuilder.addGeometry(geometryField, GeoUtils.mLineToLine(mline, geometryFactory, transform));

                    break;
                // known but unsupported entity types
                case "XLINE":
                case "ELLIPSE":
                case "3DFACE":
                case "3DSOLID":
                case "HATCH":
                case "SOLID":
                case "SHAPE":
                case "TRACE":
                case "VIEWPORT":
                case "RAY":
                case "REGION":
                case "TOLERANCE":
                case "IMAGE":
                case "BODY":
                case "LEADER":
                case "ATTRIB":
                case "DIMENSION":
                    // The rejection is recorded upper-cased and thrown, which callers catch so
                    // that no row is committed.
                    seenEntityTypes.add(upperType);
                    throw new DxfParseException("Entity type '" + upperType + "' is not supported.");
                default:
                    // Returns without adding any field; callers would still add the metadata
                    // strings and commit a row.
                    return;
            }

        } catch (DataSetException e) {
            // The builder error is swallowed, so the caller still adds the metadata strings and
            // commits the row, possibly without a geometry.
            logger.warn("Could not parse entity.", e);
        }
    }

    /**
     * Keeps only String elements, skipping any other object the iterator returns.
     */
    private static ArrayList<String> toStringList(Iterator<?> iterator) {
        ArrayList<String> array = new ArrayList<String>();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof String) {
                array.add((String) object);
            }
        }
        return array;
    }

    /**
     * Returns documents keyed by file name without extension for local sources, or by the original
     * url string for remote ones.
     */
    private HashMap<String, DXFDocument> loadDocuments() throws DxfParseException {
    	
        HashMap<String, DXFDocument> docs = new HashMap<String, DXFDocument>();

		if (url.contains("file://")) {

			File location = new File(url.replace("file://", ""));

			if (location.isDirectory()) {

				// listFiles returns null when the directory cannot be read, which yields an empty
				// map.
				File[] files = location.listFiles();

				if (files != null) {

					for (File file : files) {
						// Only direct children whose names end in ".dxf", in any letter case, are
						// parsed; subdirectories are not searched.
						if (file.isFile() && file.getName().toLowerCase().endsWith(".dxf")) {
							// The last four characters are cut, so "Site.DXF" is stored as "Site".
							String name = file.getName().substring(0, file.getName().length() - 4);
							// A parse failure in any one file throws and aborts the whole load.
							DXFDocument doc = parseFile(file, encoding);
							docs.put(name, doc);
						}
					}

				}

			} else {
				// A single file always loses its last four characters whatever its extension, so
				// "plan.dxf" becomes "plan".
				String name = location.getName().substring(0, location.getName().length() - 4);
				DXFDocument doc = parseFile(location, encoding);
				docs.put(name, doc);
			}

        } else {
            try {
                // Decoding then rebuilding through the multi-part URI constructor re-encodes
                // illegal characters, so "plan%20a.dxf" becomes "plan a.dxf" and then
                // "plan%20a.dxf" again.
                URL url1 = new URL(URLDecoder.decode(url, "UTF-8"));
                // rebuild the URL from its parts so that they are encoded again
                URI uri1 = new URI(url1.getProtocol(), url1.getUserInfo(), url1.getHost(), url1.getPort(), url1.getPath(), url1.getQuery(), url1.getRef());
                url1 = uri1.toURL();
                DXFDocument doc = parseUrl(url1, encoding);
                docs.put(url, doc);
            } catch (MalformedURLException | UnsupportedEncodingException | URISyntaxException murle) {
                // All three URL errors map to the same message.
                throw new DxfParseException("Invalid URL");
            }
        }
        return docs;
    }

    /**
     * Parses a local file with the given encoding and returns the parser's document.
     */
    private static DXFDocument parseFile(File file, String encoding) throws DxfParseException {
        Parser parser = ParserBuilder.createDefaultParser();
        try (InputStream is = new FileInputStream(file)) {
            parser.parse(is, encoding);
        } catch (ParseException | IOException pe) {
            // This parser message is reported as a file not in DXF format; other messages are
            // passed through as they are.
            if (pe.getMessage().contains("Resetting to invalid mark")) {
                throw new DxfParseException("The file " + file.getName()
                        + " does not seem to be in the expected DXF format.");
            } else {
                throw new DxfParseException(pe.getMessage());
            }
        } catch (NumberFormatException nfe) {
            throw new DxfParseException("The file " + file.getName()
                    + " does not seem to be in the expected DXF format.");
        }
        return parser.getDocument();
    }

    /**
     * Reads through UrlConnections using the data source context; any IOException, including a
     * failed connection, becomes "Invalid URL", and parse failures other than the invalid-mark
     * case become "Bad file".
     */
    private DXFDocument parseUrl(URL url, String encoding) throws DxfParseException {
        Parser parser = ParserBuilder.createDefaultParser();
        try (InputStream is = UrlConnections.openLimitedStream(UrlConnections.openHttpConnection(url, context))) {
            parser.parse(is, encoding);
        } catch (IOException ioe) {
            throw new DxfParseException("Invalid URL " + url.toString());
        } catch (ParseException pe) {
            if (pe.getMessage().contains("Resetting to invalid mark")) {
                throw new DxfParseException("The file " + url.getFile()
                        + " does not seem to be in the expected DXF format.");
            } else {
                throw new DxfParseException("Bad file " + url.toString());
            }
        } catch (NumberFormatException nfe) {
            throw new DxfParseException("The file " + url.getFile()
                    + " does not seem to be in the expected DXF format.");
        }
        return parser.getDocument();
    }

    /**
     * Accepts only attributes whose _mainType is GEOFILE in any case; an explicit type must then
     * equal "dxf", and with no type or "auto" the url is inspected.
     */
    public static boolean canHandle(Map<String, String> attributes) throws DataSetException {
        final String mainType = attributes.get("_mainType");
        if ((mainType != null) && mainType.equalsIgnoreCase("GEOFILE")) {
            // check sub type
            final String subType = attributes.get("type");
            if ((subType == null) || subType.equalsIgnoreCase("auto")) {
                // type detection is enabled, check URL
                final String url = attributes.get("url");
                if (url == null) {
                    // During detection a missing url is an error rather than a plain false.
                    throw new DataSetException("There needs to be a url parameter pointing at the DXF file(s).");
                }
                if (url.contains("file://")) {

                    File location = new File(url.replace("file://", ""));

                    if (location.isDirectory()) {

                        File[] files = location.listFiles();

                        if (files != null) {

                            for (File file : files) {

                                if (file.isFile() && file.getName().toLowerCase().endsWith(".dxf")) {
                                    return true;
                                }
                            }
                        }
                        // A directory qualifies only if at least one direct child file ends in
                        // ".dxf".
                        return false;
                    }
                    return url.toLowerCase().contains("dxf");
                } else {
                    // we're not going to download a file and actually check
                    // if it is .DXF, so simply inspect name
                    return url.toLowerCase().contains("dxf");
                }
            } else {
                // sub type was explicitly set, accept it
                return "dxf".equalsIgnoreCase(subType);
            }
        }
        return false;
    }
}
