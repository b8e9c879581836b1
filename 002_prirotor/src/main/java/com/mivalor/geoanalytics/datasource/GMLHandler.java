/*
 * Builds data-set rows from GML through SAX callbacks, one row per element whose simple name
 * matches keyElement (case-insensitively). Inside such a record, each text-bearing element becomes
 * a string column named by its path. The first geometry tag starts capturing the elements beneath
 * it, and at that tag's end buildGeometry turns them into a JTS point, multi-line or multi-polygon
 * stored under dataKey. When the record closes, flushGeometries either commits the row, adding one
 * more row per extra point, or rolls it back if the geometry type differs from the expected one.
 * The name stacks, the text buffer and usedKeys are per record, while srsName and a geometryType
 * learned from the first geometry carry over to later records.
 */
package com.mivalor.geoanalytics.datasource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import prirotor.server.impl.DataSetBuilder;
import prirotor.server.impl.DataSetException;
import prirotor.server.impl.GeometryFactoryHolder;

/**
 * Handles parsing of GML data.
 */
public final class GMLHandler extends DefaultHandler {

    private static final Logger logger = LogManager.getLogger(GMLHandler.class);

    /**
     * A closed element inside a geometry, holding its text, simple name and attributes keyed by
     * qualified name; buildGeometry reads these after the geometry ends.
     */
    static final class ParsedElement {
        public String text;
        public String tagName;
        public HashMap<String, String> attributes;

        public ParsedElement(String text, String tagName, HashMap<String, String> attributes) {
            this.text = text;
            this.tagName = tagName;
            this.attributes = attributes;
        }
    }

    /**
     * Geometry tag names, matched case-insensitively; a Multi* tag here opens capture, but
     * buildGeometry resolves it to the type of its members.
     */
    private static final List<String> geometryTypes = Arrays.asList("Point", "Polygon", "LineString", "MultiPoint", "MultiPolygon", "MultiLineString", "MultiSurface");
    /**
     * Outside a record, inside a record reading attribute columns, or inside a geometry collecting
     * ParsedElements.
     */
    enum State {WAITING_FOR_KEY_ELEMENT, WAITING_FOR_DATA, WAITING_FOR_GEOMETRY}

    private State state;
    /**
     * key element name
     */
    private String keyElement;
    /**
     * Temp hold geometry
     */
    private Stack<ParsedElement> elements;
    /**
     * Temp hold attributes
     */
    private Stack<HashMap<String, String>> attributeStack;
    /**
     * Expected geometry type, or null to take the first one found
     */
    private String geometryType = null;
    /**
     * Geometry name
     */
    private String dataKey;
    /**
     * Text of the element being read, reset at each start tag, so for a leaf element it holds
     * exactly that element's content.
     */
    private StringBuilder text;
    /**
     * Geometry data set builder
     */
    private DataSetBuilder sink;
    /**
     * Simple name of the geometry tag that opened capture; only its end tag triggers
     * buildGeometry.
     */
    private String geometryElement;
    /**
     * Open element names from the key element down; index 0 is the key element itself, which
     * column names leave out.
     */
    private Stack<String> elementNames;
    /**
     * Column names already added in the current record, cleared when the record ends.
     */
    private ArrayList<String> usedKeys;
    /**
     * Points after the first from a multi-point geometry; flushGeometries gives each its own row.
     */
    private Stack<Point> pendingPoints;
    /**
     * Set when a built geometry's type differs from geometryType, so the record is rolled back;
     * cleared when a new record opens.
     */
    private boolean deferred = false;
    /**
     * Spatial reference system name
     */
    public String srsName;

    /**
     * Create GML Handler instance
     * @param keyElement
     * @param sink
     * @param dataKey
     * @param autoSrs
     * @param geometryType
     */
    public GMLHandler(String keyElement, DataSetBuilder sink, String dataKey, boolean autoSrs, String geometryType) {
        this.keyElement = keyElement;
        this.sink = sink;
        this.dataKey = dataKey;
        elements = new Stack<>();
        attributeStack = new Stack<>();
        text = new StringBuilder();
        elementNames = new Stack<>();
        usedKeys = new ArrayList<>();
        pendingPoints = new Stack<>();

        // With "AUTO", the first srsName attribute found is adopted and later ones must match it;
        // with null, CRS attributes are ignored.
        srsName = autoSrs ? "AUTO" : null;

        // Only "point", "line" and "polygon" (any case) fix the expected type; any other value,
        // null included, leaves it null so the first geometry built sets it.
        if ("point".equalsIgnoreCase(geometryType)) {
            this.geometryType = "Point";
        } else if ("line".equalsIgnoreCase(geometryType)) {
            this.geometryType = "LineString";
        } else if ("polygon".equalsIgnoreCase(geometryType)) {
            this.geometryType = "Polygon";
        }

    }

    /**
     * Every document begins outside a record; rows start only at a keyElement tag.
     */
    @Override
    public final void startDocument()
            throws SAXException {
        // entering the GML
        state = State.WAITING_FOR_KEY_ELEMENT;
    }

    @Override
    public final void startElement(String namespaceURI,
                                   String sName, // simple name
                                   String qualifiedName, // qualified name
                                   Attributes attributes) throws SAXException {
        // Dropping earlier text here keeps a parent's trailing whitespace out of a child's value.
        text = new StringBuilder();

        // sName is the SAX local name, which is empty unless the parser is namespace-aware, so all
        // tag matching in this handler depends on that setting.
        if (state == State.WAITING_FOR_KEY_ELEMENT
                && sName.equalsIgnoreCase(keyElement)) {
            state = State.WAITING_FOR_DATA;

            // Starts a fresh row for the record and forgets any mismatch flag from the previous
            // one.
            sink.reset();
            deferred = false;
        }

        // watch for the geometry inside the key element
        if (state != State.WAITING_FOR_GEOMETRY
                && isGeometryType(sName) && state != State.WAITING_FOR_KEY_ELEMENT) {
            // Only the first geometry tag seen in data state starts capture; geometry tags nested
            // in it are collected as ordinary elements.
            geometryElement = sName;
            state = State.WAITING_FOR_GEOMETRY;
        }

        // Every element inside a record, the key element included, is pushed here so endElement's
        // pops stay paired with these pushes.
        if (state != State.WAITING_FOR_KEY_ELEMENT) {
            HashMap<String, String> atts = new HashMap<>();

            for (int i = 0; i < attributes.getLength(); i++) {
                atts.put(attributes.getQName(i), attributes.getValue(i));
            }

            elementNames.push(sName);
            attributeStack.push(atts);
        }
    }

    @Override
    public final void endElement(String namespace,
                                 String sName, // simple name
                                 String qName // qualified name
    ) throws SAXException
    {
        if (state != State.WAITING_FOR_KEY_ELEMENT) {
            String top = elementNames.pop();
            HashMap<String, String> atts = attributeStack.pop();
            String text = this.text.toString();

            if (state == State.WAITING_FOR_DATA) {
                // data extraction...
                String attName = "";

                if (!text.trim().isEmpty()) {
                    // Joins the ancestors below the key element with this tag, e.g. key feature,
                    // then props, then name gives "props_name"; whitespace-only text adds no
                    // column.
                    for (int i = 1; i < elementNames.size(); i++) {
                        String s = elementNames.get(i);
                        attName += s + "_";
                    }
                    attName += top;
                }
                // assign names and values, one by one
                String useName = attName;
                try {
                    if (!text.trim().isEmpty()) {
                        // Repeated paths get numbered suffixes: the second "props_name" becomes
                        // "props_name2", the third "props_name3".
                        boolean used = usedKeys.contains(useName);
                        if (used) {
                            useName = uniqueKey(useName, 2);
                        }
                        usedKeys.add(useName);
                        sink.addString(useName, text);
                    }
                    // Clearing the buffer means a parent only sees text that comes after its last
                    // child closed, not the child's value.
                    this.text = new StringBuilder();
                } catch (DataSetException e) {
                    logger.warn("Failed to parse data.", e);
                }

            } else if (state == State.WAITING_FOR_GEOMETRY) {
                // Elements are pushed in end-tag order, so the geometry element ends up on top
                // with its descendants beneath it.
                elements.push(new ParsedElement(text, sName, atts));

                if (sName.equalsIgnoreCase(geometryElement)) {
                    try {
                        buildGeometry();
                    } catch (DataSetException e) {
                        // Mixed CRS or unreadable coordinates surface as an unchecked exception,
                        // which stops the parse.
                        throw new RuntimeException(e.getMessage());
                    }
                    // Back to data state, so elements after the geometry become columns again.
                    state = State.WAITING_FOR_DATA;
                    elements.clear();
                }
                this.text = new StringBuilder();
            }

            // Closing the record commits or rolls back its row and lets column names start over
            // for the next record.
            if (sName.equalsIgnoreCase(keyElement)) {
                // new record / record type
                flushGeometries();
                usedKeys.clear();
                state = State.WAITING_FOR_KEY_ELEMENT;
            }
        }

    }

    @Override
    public final InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
        // Disables any attempt to download a schema referenced by the XML

        return new InputSource("");
    }

    @Override
    public final void endDocument() throws SAXException {
    }

    /**
     * SAX may deliver an element's text in several chunks, so they are appended rather than
     * stored.
     */
    @Override
    public final void characters(char[] ac, int i, int j) throws SAXException {
        text.append(new String(ac, i, j));
    }

    /**
     * Rolls back the whole record, extra points included, when its geometry was of the wrong type.
     * Otherwise it ends the row, then writes each pending point as a row of its own after a reset.
     */
    private void flushGeometries() {
        if (deferred) {
            // Geometry type differs from the expected one. Roll back the row.
            sink.rollbackRow();
            deferred = false;
            pendingPoints.clear();
            return;
        }
        sink.nextRow();
        // add a row for each remaining point
        while (!pendingPoints.empty()) {
            Point p = pendingPoints.pop();
            sink.reset();
            try {
                sink.addPoint(dataKey, p);
            } catch (DataSetException e) {
                throw new RuntimeException(e.getMessage());
            }
            sink.fillRow();
            sink.nextRow();
        }
    }

    /**
     * Checks if name matches a known GML geometry
     * @param name tag name
     * @return true, if tag is a geometry
     */
    private static boolean isGeometryType(String name) {
        for (String geomType : geometryTypes) {
            if (name.equalsIgnoreCase(geomType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds geometry based on constraints after a successful gml parse.
     * @throws DataSetException
     */
    private void buildGeometry() throws DataSetException {
        // Coordinate arrays in the order the elements are popped, which is reverse document order.
        ArrayList<Coordinate[]> coordList = new ArrayList<>();
        // Marks, for each coordinate array, whether it belongs to an interior ring (a hole).
        ArrayList<Boolean> holeList = new ArrayList<>();
        boolean hole = false;
        int dimension = 2;
        String geomType = "";

        // /////////////////////////////////////////
        // parse the elements and coordinates
        // ////////////////////////////////////////

        while (!elements.isEmpty()) {
            // Popping goes from the outermost element inward, and later siblings come before
            // earlier ones.
            ParsedElement pe = elements.pop();
            // The value left at the end comes from the geometry tag whose end came first in the
            // document, so a MultiPolygon of Polygons is built as "Polygon".
            if (isGeometryType(pe.tagName)) {
                geomType = pe.tagName;
            }
            // The hole flag stays set for the rings popped after a boundary tag until the next
            // boundary tag changes it.
            if (pe.tagName.equalsIgnoreCase("interior") || pe.tagName.equalsIgnoreCase("innerBoundaryIs")) {
                hole = true;
            } else if (pe.tagName.equalsIgnoreCase("exterior") || pe.tagName.equalsIgnoreCase("outerBoundaryIs")) {
                hole = false;
            }

            // An srsDimension stays in force for every element popped after it; without one,
            // coordinates are read in pairs.
            if (pe.attributes.containsKey("srsDimension")) {
                dimension = Integer.parseInt(pe.attributes.get("srsDimension"));
            }
            // Any element with text yields an array here; tags other than the four coordinate tags
            // give an empty one.
            if (!pe.text.trim().isEmpty()) {
                Coordinate[] coordinates = parseCoordinates(pe, dimension, ' ');
                coordList.add(coordinates);
                holeList.add(hole);
            }

            // CRS, check for conflicts
            if (srsName != null) {
                // srsName is a field, so this check also spans records: a later feature with a
                // different CRS fails as well.
                String tag;
                if ((tag = pe.attributes.get("srsName")) != null) {
                    if (srsName.equals("AUTO")) {
                        srsName = tag;
                    } else {
                        if (!tag.equalsIgnoreCase(srsName)) {
                            throw new DataSetException("Does not support GML with mixed CRSes.");
                        }
                    }
                }
            }
        }

        // A mismatch builds nothing, and the record is rolled back when it closes.
        if (geometryType != null) {
            if (!geometryType.equalsIgnoreCase(geomType)) {
                deferred = true;
                return;
            }
        }

        // ////////////////////////
        // build the geometry
        // ////////////////////////
        switch (geomType) {
            // Each array gives one point from its first coordinate. Array 0, the last in the
            // document, goes into this row, and the rest wait in pendingPoints.
            case "Point":
                if (geometryType == null) {
                    geometryType = geomType;
                }
                for (int i = 0; i < coordList.size(); i++) {
                    Point p = GeometryFactoryHolder.geometryFactory.createPoint(coordList.get(i)[0]);

                    if (i == 0) {
                        sink.addPoint(dataKey, p);
                    } else {
                        pendingPoints.push(p);
                    }
                }
                break;

            // Every coordinate array becomes one line, and even a single line is stored as a
            // MultiLineString.
            case "LineString": {
                if (geometryType == null) {
                    geometryType = geomType;
                }
                LineString[] lines = new LineString[coordList.size()];
                for (int i = 0; i < coordList.size(); i++) {
                    lines[i] = GeometryFactoryHolder.geometryFactory.createLineString(coordList.get(i));
                }
                sink.addLine(dataKey, GeometryFactoryHolder.geometryFactory.createMultiLineString(lines));
                break;
            }

            // Each exterior ring takes the holes gathered since the previous exterior, and all
            // polygons are stored as one MultiPolygon; any other geomType adds nothing.
            case "Polygon":
                if (geometryType == null) {
                    geometryType = geomType;
                }
                // Interior rings are read before their exterior ring, so holes are gathered until
                // the shell they belong to is reached.
                ArrayList<Polygon> polygons = new ArrayList<>();
                ArrayList<LinearRing> holes = new ArrayList<>();
                for (int i = 0; i < coordList.size(); i++) {
                    if (holeList.get(i)) {
                        holes.add(GeometryFactoryHolder.geometryFactory.createLinearRing(coordList.get(i)));
                    } else {
                        polygons.add(GeometryFactoryHolder.geometryFactory.createPolygon(
                                GeometryFactoryHolder.geometryFactory.createLinearRing(coordList.get(i)),
                                holes.toArray(new LinearRing[0])));
                        holes.clear();
                    }
                }
                sink.addPolygon(dataKey, GeometryFactoryHolder.geometryFactory.createMultiPolygon(polygons.toArray(new Polygon[0])));
                break;
        }
    }

    /**
     * pos and posList hold space-separated numbers grouped by dimension. coordinates and coord
     * hold space-separated "x,y" pairs.
     */
    private static Coordinate[] parseCoordinates(ParsedElement pe, int dimension,
                                                 char separator) throws DataSetException {
        int dimensionCount = 0;
        ArrayList<Coordinate> coordList = new ArrayList<>();
        String coordinates;
        coordinates = "";
        String text = pe.text.trim().replace("\r", " ").replace("\n", " ");

        switch (pe.tagName) {
            // consume
            case "pos":
            case "posList":
                // Counts a value at each space or at the last character, and emits a coordinate
                // once dimension values are gathered. With dimension 3, "1 2 3 4 5 6" gives (1,2)
                // and (4,5).
                for (int i = 0; i < text.length(); i++) {
                    coordinates += text.charAt(i);
                    boolean condition = (text.charAt(i) == ' ' || i == text.length() - 1);
                    if (condition) {
                        dimensionCount++;

                        if (dimensionCount == dimension || i == text.length() - 1) {
                            try {
                                // Only x and y are kept, and any third value is dropped.
                                String[] coords = coordinates.split(" ");
                                double xValue = Double.parseDouble(coords[0]);
                                double yValue = Double.parseDouble(coords[1]);

                                coordList.add(new Coordinate(xValue, yValue));
                                coordinates = "";
                                dimensionCount = 0;
                            } catch (Exception e) {
                                // A group with fewer than two numbers fails here with the text
                                // gathered so far.
                                throw new DataSetException("Failed to read coordinates. " + coordinates);
                            }
                        }
                    }
                }
                break;

            case "coordinates":
            case "coord":

                // "1,2 3,4" gives (1,2) and (3,4); a pair without a comma throws.
                String[] posList = text.split(" ");
                for (String pair : posList) {
                    try {
                        String[] coords = pair.split(",");
                        double xValue = Double.parseDouble(coords[0]);
                        double yValue = Double.parseDouble(coords[1]);

                        coordList.add(new Coordinate(xValue, yValue));
                    } catch (Exception e) {
                        throw new DataSetException("Failed to read coordinate. " + pair);
                    }
                }
                break;
        }

        Coordinate[] coordData = new Coordinate[coordList.size()];
        coordData = coordList.toArray(coordData);

        return coordData;
    }

    /**
     * Appends the smallest unused number from i upward, e.g. "name" with "name2" taken gives
     * "name3".
     */
    private String uniqueKey(String attName, int i) {
        while (true) {
            if (usedKeys.contains(attName + i)) {
                i++;
                continue;
            }
            break;
        }
        return attName + i;
    }

}
