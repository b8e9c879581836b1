/*
 * Assigns each input point to a rectangular or hexagonal grid cell of a requested size and returns
 * the cells as a polygon table linked back to the source dataset. The constructor validates the
 * request parameters and reads the points and index values. execute then takes one of two paths
 * depending on the global mode. In the default mode it produces one cell polygon per point, or one
 * per hexagon-point match. Otherwise it builds a table mapping each id to a bin id, plus a table
 * of distinct bins. buildResult returns an empty table and, in script mode, attaches a load script
 * that does the binning from coordinate or geometry text columns; ids and centerPoints are shared
 * state that generateHexGrid and buildResult overwrite before buildCellsResult reads them.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public final class BinningOperation extends BaseOperation {

    /**
     * Used only to record a failing geometry lookup while matching points to hexagons.
     */
    private static final Logger LOGGER = LogManager.getLogger("com.mivalor.geoanalytics.operations.BinningOperation");

    /**
     * One point per input row, in the same order as the dataset index values, so points[i] pairs
     * with ids[i] until ids is replaced.
     */
    private final Point[] points;
    private final String idField;

    /**
     * Set from the validated parameters as cellHeight times the width-height ratio, so both are
     * finite and positive.
     */
    private final double cellWidth;
    private final double cellHeight;
    private boolean rectangular = true;

    /**
     * Starts as the dataset index values, one per point. generateHexGrid replaces it with one
     * entry per hexagon-point match and buildResult replaces it with an empty array. Its length
     * must equal the geometry array handed to buildCellsResult.
     */
    private String[] ids;
    /**
     * Parallel to ids when includeCenter is set; read by buildCellsResult as the center column.
     */
    private Point[] centerPoints;

    /**
     * Decides whether buildCellsResult adds the center point column; the bin table built by
     * buildCellTable carries that column regardless.
     */
    private final boolean includeCenter;
    /**
     * When true, buildResult appends a load script that bins the rows itself, reading the table
     * and column names captured below.
     */
    private final boolean scriptMode;
    /**
     * Default name comes from the grid name, but a requested column ending in CenterPoint replaces
     * it in the constructor.
     */
    private String centerPointField;

    /**
     * Geometry text column read by the script when no separate latitude column is mapped; null
     * outside script mode.
     */
    private final String sourceName;
    private String tableName;
    /**
     * yColumn being null selects the script variant that parses coordinates out of the geometry
     * text column.
     */
    private String xColumn;
    private String yColumn;

    private DataSet dataSet;

    public BinningOperation(OperationRequest request) throws ServerException {

        // The dataset also serves as the link target for every result table and as the spatial
        // index source in generateHexGrid.
        dataSet = requireDataSet("dataset", request);
        boolean isInlineMode = "inline".equalsIgnoreCase(dataSet.attributes.get("_mainType"));

        // All four conditions must hold: default mode, an inline main type, a geometry type other
        // than LOCATIONNAMEDPOINT, and a crs attribute that is present and either "auto" or empty.
        // The null test comes before equalsIgnoreCase and isEmpty, so a missing crs yields false
        // instead of a NullPointerException.
        scriptMode = GlobalSettings.getMode() == GlobalSettings.MODE_DEFAULT && isInlineMode &&
                !"LOCATIONNAMEDPOINT".equalsIgnoreCase(dataSet.attributes.get("geometryType")) &&
                dataSet.attributes.get("crs") != null &&
                (dataSet.attributes.get("crs").equalsIgnoreCase("auto") || dataSet.attributes.get("crs").isEmpty());
        // sourceName is final, so both branches must assign it; tableName and the coordinate
        // columns stay null outside script mode.
        if (scriptMode) {
            tableName = dataSet.attributes.get("tableName");
            FieldMapping fieldMapping = new FieldMapping(dataSet.attributes);
            sourceName = fieldMapping.geometryColumn;
            xColumn = fieldMapping.longitudeColumn;
            yColumn = fieldMapping.latitudeColumn;
        } else {
            sourceName = null;
        }

        ids = dataSet.getIndexValues();
        idField = dataSet.getIndexColumnName();
        // Any failure while reading the geometry column as points, whatever its type, becomes an
        // InvalidRequestException with a fixed message.
        try {
            this.points = dataSet.getPointColumn(dataSet.requireGeometryColumn());
        } catch (Exception e) {
            throw new InvalidRequestException("The dataset in the binning operation must have point geometries.");
        }
        double gridSide;
        try {
            gridSide = GeoUtils.parseDecimal(request.getParameter("gridSize"));
        } catch (NumberFormatException nfe) {
            throw new InvalidRequestException("The Side length parameter in the binning operation must be a number.");
        }
        // Writing !(gridSide > 0) rejects zero, negative values and NaN in one test, since every
        // comparison with NaN is false; infinity is checked separately.
        if (!(gridSide > 0) || Double.isInfinite(gridSide)) {
            throw new InvalidRequestException("The Side length parameter in the binning operation must be a positive number.");
        }

        double cwhRatio;
        try {
            // A missing ratio defaults to 1.5, so gridSize 2 gives cells 3 wide and 2 high.
            cwhRatio = GeoUtils.parseDecimal(request.getParameterOrDefault("gridWidthHeightRatio", "1.5"));
        } catch (NumberFormatException nfe) {
            throw new InvalidRequestException("The Cell width-height-ratio parameter in the binning operation must be a number.");
        }
        // The product check keeps cellWidth finite even when each factor is finite, e.g. gridSize
        // 1e200 with ratio 1e200 would overflow to infinity.
        if (!(cwhRatio > 0) || Double.isInfinite(cwhRatio) || Double.isInfinite(gridSide * cwhRatio)) {
            throw new InvalidRequestException("The Cell width-height-ratio parameter in the binning operation must be a positive number.");
        }

        // The lowercasing makes the check case-insensitive: "RECT", "Rect" and "rectangular"
        // select rectangles, "hex" and "hexagonal" select hexagons, and anything else is rejected.
        String type = request.getParameterOrDefault("type", "RECT").toLowerCase();
        rectangular = "rect".equals(type) || "rectangular".equals(type);
        if (!(rectangular || type.equals("hexagonal") || type.equals("hex"))) {
            throw new InvalidRequestException("Illegal value in parameter \"type\" in Binning operation. Allowed values are \"rectangular\" and \"hexagonal\".");
        }

        this.cellHeight = gridSide;
        this.cellWidth = this.cellHeight * cwhRatio;
        ColumnFilter filter = request.context;
        // Computed before the filter check so it holds a value even when the filter is null or
        // unrestricted.
        centerPointField = qualifyName("CenterPoint", gridName(cellWidth, cellHeight, rectangular));
        if (filter == null) {
            includeCenter = false;
        } else if (filter.unrestricted) {
            includeCenter = true;
        } else {
            // The first name ending in CenterPoint, in the filter's column order, wins; when none
            // exists the center column is left out entirely.
            Optional<String> cpName = filter.getColumnNames().stream().filter(x -> x.endsWith("CenterPoint")).findFirst();
            if (cpName.isPresent()) { // use the requested column name ending with CenterPoint
                centerPointField = cpName.get();
            }
            includeCenter = cpName.isPresent();
        }

    }

    @Override
    public final String getOperationName() {
        return "Binning";
    }

    /**
     * Puts a cell size into a column name by swapping the decimal dot for an underscore, e.g. 0.5
     * becomes "0_5".
     */
    private static String toIdentifier(double value) {
        return formatNumber(value).replace('.', '_');
    }

    /**
     * Rounds to eight significant digits with HALF_DOWN, prints without exponent and strips
     * trailing fractional zeros. For example 0.1, whose exact double value is slightly above 0.1,
     * rounds to 0.10000000 and is returned as "0.1". 100.0 prints as "100" and is returned
     * unchanged.
     */
    static String formatNumber(double value) {
        BigDecimal d = new BigDecimal(value, new MathContext(8, RoundingMode.HALF_DOWN));
        String s = d.toPlainString();
        // A string without a dot has no fractional zeros to strip.
        if (s.indexOf('.') <= 0) {
            return s;
        }
        // Walks back from the end, dropping zeros; a nonzero digit keeps everything up to it, and
        // reaching the dot drops the dot as well.
        for (int i = s.length() - 1; i > 0; i--) {
            if (s.charAt(i) == '.') {
                return s.substring(0, i);
            }
            if (s.charAt(i) != '0') {
                return s.substring(0, i + 1);
            }
        }
        // Not reached in practice, because the dot sits after index 0 and ends the loop.
        return s.substring(0, 1);
    }

    /**
     * Encodes the cell shape and size into a column name: R or H, then H with the height and W
     * with the width, e.g. a 3-wide, 2-high rectangle gives "RHH2W3"... in fact "R" + 'H' + "2" +
     * 'W' + "3", which is "RH2W3".
     */
    private static String gridName(double cellWidth, double cellHeight, boolean rectangular) {
        return (rectangular ? "R" : "H") + 'H' + toIdentifier(cellHeight) + 'W' + toIdentifier(cellWidth);
    }

    /**
     * ids, geometries and, when included, centerPoints are passed as parallel columns, so they
     * must have the same length. The cells table is linked to the source dataset through idField.
     */
    private OperationResult buildCellsResult(String geometryColumnName, MultiPolygon[] geometries) throws DataSetException {
        DataSet cellsTable;
        if (includeCenter) {
            cellsTable = new DataSet(geometryColumnName + "BinningTable",
                    new String[]{idField, geometryColumnName, centerPointField},
                    new FieldType[]{FieldType.STRING, FieldType.POLYGON, FieldType.POINT},
                    idField,
                    new Object[]{ids, geometries, centerPoints}
            );
        } else {
            cellsTable = new DataSet(geometryColumnName + "BinningTable",
                    new String[]{idField, geometryColumnName},
                    new FieldType[]{FieldType.STRING, FieldType.POLYGON},
                    idField,
                    new Object[]{ids, geometries}
            );
        }
        OperationResult result = new OperationResult(cellsTable);
        result.addLink(cellsTable, idField, dataSet);
        return result;
    }

    @Override
    public final OperationResult execute() throws ServerException {
        // The default mode yields one polygon per result row; every other mode yields a per-point
        // mapping plus a table of distinct bins.
        if (GlobalSettings.getMode() == GlobalSettings.MODE_DEFAULT) {
            String geometryColumnName = gridName(cellWidth, cellHeight, rectangular);

            MultiPolygon[] polys;

            if (rectangular) {
                // Each point gets its own cell polygon, so points in the same cell produce equal
                // but separate polygons.
                polys = new MultiPolygon[ids.length];
                // Allocated at full length even when includeCenter is false; the entries then stay
                // null, but that column is not written.
                centerPoints = new Point[ids.length];
                for (int i = 0, l = ids.length; i < l; i++) {
                    Point pt = points[i];
                    // Floor snaps the coordinate to the cell's lower-left corner, also for
                    // negatives. With width 3 and height 2, point (7.5, -1) gives floor(2.5)*3 = 6
                    // and floor(-0.5)*2 = -2, so the cell spans x 6 to 9 and y -2 to 0.
                    double shiftX = Math.floor(pt.getX() / cellWidth) * cellWidth;
                    double shiftY = Math.floor(pt.getY() / cellHeight) * cellHeight;

                    Coordinate coordinate0 = new Coordinate(shiftX, shiftY);
                    // JTS requires a closed ring, so the first corner is repeated at the end.
                    Coordinate[] pc = {
                            coordinate0,
                            new Coordinate(shiftX, shiftY + cellHeight),
                            new Coordinate(shiftX + cellWidth, shiftY + cellHeight),
                            new Coordinate(shiftX + cellWidth, shiftY),
                            coordinate0
                    };
                    // Using the point's own factory keeps the cell in the same precision model and
                    // SRID as the input geometry.
                    Polygon polygon = pt.getFactory().createPolygon(pc);
                    polys[i] = pt.getFactory().createMultiPolygon(new Polygon[]{polygon});

                    if (includeCenter) {
                        Coordinate coordinate = new Coordinate(shiftX + cellWidth / 2, shiftY + cellHeight / 2);
                        Point centerPoint = pt.getFactory().createPoint(coordinate);
                        centerPoints[i] = centerPoint;
                    }
                }
            } else {
                // Replaces ids and centerPoints as a side effect, so the result may have more or
                // fewer rows than there are input points.
                polys = generateHexGrid();
            }

            return buildCellsResult(geometryColumnName, polys);
        } else {
            String binGeomNameColumn = "BinPolygon";
            // binIdsColumn gets one bin id per point in input order; binCells holds each distinct
            // bin once, keyed by that id.
            ArrayList<String> binIdsColumn = new ArrayList<>();
            HashMap<String, Cell> binCells = new HashMap<>();

            if (rectangular) {
                mapRectCells(binIdsColumn, binCells);
            } else {
                mapHexCells(binIdsColumn, binCells);
            }

            // Pairs every input id with its bin id; the two links below join this table to the
            // source rows and to the bin polygons.
            DataSet cellsTable = new DataSet("BinMappingTable",
                    new String[]{idField, "BinId"},
                    new FieldType[]{FieldType.STRING, FieldType.STRING},
                    idField,
                    new Object[]{ids, binIdsColumn.toArray(new String[binIdsColumn.size()])}
            );
            OperationResult result = new OperationResult(cellsTable);

            DataSet binOutputTable = buildCellTable(binGeomNameColumn, binCells);
            result.addDataSet(binOutputTable);

            result.addLink(cellsTable, idField, dataSet);
            result.addLink(cellsTable, "BinId", binOutputTable);

            return result;
        }
    }

    /**
     * Hexagon centers lie on two interleaved rectangular lattices: lattice A at
     * ((q+0.5)·distanceX, (r+0.5)·distanceY) and lattice B at (q·distanceX, r·distanceY). Each
     * point takes the nearer of its candidate A and B centers. Because x distances are divided by
     * the width-height ratio, the comparison is made in a space where cells are regular hexagons.
     */
    private void mapHexCells(ArrayList<String> binIdsColumn, HashMap<String, Cell> binCells) {
        final double distanceX = cellWidth;
        final double hHalfX = distanceX / 2;
        // x distances are scaled by the cell width-height ratio
        final double ratio = cellWidth / cellHeight;

        final double angleStart = Math.PI / 6;

        // R is the distance from center to the top vertex; with cellHeight 2 it is about 1.1547,
        // so distanceY = 3R is about 3.464 and hHalfY = R/2 is about 0.577.
        final double R = cellHeight / Math.cos(angleStart) / 2;
        final double distanceY = 1.5 * R * 2;
        final double hHalfY = R * Math.sin(angleStart);

        for (Point pt : points) {
            final double X = pt.getX();
            final double Y = pt.getY();

            // Floor finds the lattice A cell whose center is offset by half a step. Round finds
            // the nearest lattice B center below.
            final int qA = (int) Math.floor(X / distanceX);
            final int rA = (int) Math.floor(Y / distanceY);

            // Example with width 3, height 2 (ratio 1.5) and point (1, 0). A center (1.5, 1.732)
            // gives dX = -0.333 and dY = -1.732, so sqDistA is about 3.11. B center (0, 0) gives
            // dX = 0.667 and dY = 0, so sqDistB is about 0.44, and the point goes to "H2|0|0".
            double dX = (X - (qA + 0.5) * distanceX) / ratio;
            double dY = Y - (rA + .5) * distanceY;

            final double sqDistA = dX * dX + dY * dY;

            final int qB = (int) Math.round(X / distanceX);
            final int rB = (int) Math.round(Y / distanceY);

            dX = (X - qB * distanceX) / ratio;
            dY = Y - rB * distanceY;

            final double sqDistB = dX * dX + dY * dY;

            // The comparison is strict, so a point equally distant from both centers goes to
            // lattice B.
            boolean isA = sqDistA < sqDistB;

            // Both lattices use the same integer indices, so the 1 or 2 prefix keeps an A cell and
            // a B cell with equal q and r apart.
            String cellId = "H" + (isA ? "1|" + qA + "|" + rA : "2|" + qB + "|" + rB);

            binIdsColumn.add(cellId);
            Cell cell = binCells.get(cellId);

            // Geometry is built only the first time an id appears; later points with that id reuse
            // the stored Cell.
            if (cell == null) {
                final double cx = isA ? (qA + 0.5) * distanceX : qB * distanceX;
                final double cy = isA ? (rA + 0.5) * distanceY : rB * distanceY;

                // Top and bottom vertices sit R above and below the center, and the side vertices
                // sit half a cell width out at a height of ±R/2; the first vertex is repeated to
                // close the ring.
                final Coordinate[] coords = {
                        new Coordinate(cx + hHalfX, cy + hHalfY),
                        new Coordinate(cx, cy + R),
                        new Coordinate(cx - hHalfX, cy + hHalfY),
                        new Coordinate(cx - hHalfX, cy - hHalfY),
                        new Coordinate(cx, cy - R),
                        new Coordinate(cx + hHalfX, cy - hHalfY),
                        new Coordinate(cx + hHalfX, cy + hHalfY)
                };
                Polygon polygon = GeometryFactoryHolder.geometryFactory.createPolygon(coords);
                MultiPolygon multiPolygon = GeometryFactoryHolder.geometryFactory.createMultiPolygon(new Polygon[]{polygon});
                Point center = GeometryFactoryHolder.geometryFactory.createPoint(new Coordinate(cx, cy));
                cell = new Cell(multiPolygon, center);

                binCells.put(cellId, cell);
            }
        }
    }

    /**
     * Bin ids have the form R|q|r with floored column and row indices. With width 3 and height 2,
     * point (4, -1.5) gives "R|1|-1" and center (4.5, -1).
     */
    private void mapRectCells(ArrayList<String> binIdsColumn, HashMap<String, Cell> binCells) {
        for (Point pt : points) {
            final double X = pt.getX();
            final double Y = pt.getY();

            final int qA = (int) Math.floor(X / cellWidth);
            final int rA = (int) Math.floor(Y / cellHeight);

            String cellId = "R|" + qA + "|" + rA;

            binIdsColumn.add(cellId);
            Cell cell = binCells.get(cellId);

            if (cell == null) {
                final double cx = (qA + 0.5) * cellWidth;
                final double cy = (rA + 0.5) * cellHeight;

                final Coordinate[] coords = {
                        new Coordinate(cx + cellWidth / 2, cy + cellHeight / 2),
                        new Coordinate(cx - cellWidth / 2, cy + cellHeight / 2),
                        new Coordinate(cx - cellWidth / 2, cy - cellHeight / 2),
                        new Coordinate(cx + cellWidth / 2, cy - cellHeight / 2),
                        new Coordinate(cx + cellWidth / 2, cy + cellHeight / 2)
                };
                Polygon polygon = GeometryFactoryHolder.geometryFactory.createPolygon(coords);
                MultiPolygon multiPolygon = GeometryFactoryHolder.geometryFactory.createMultiPolygon(new Polygon[]{polygon});
                Point center = GeometryFactoryHolder.geometryFactory.createPoint(new Coordinate(cx, cy));
                cell = new Cell(multiPolygon, center);

                binCells.put(cellId, cell);
            }
        }
    }

    /**
     * Geometry of one distinct bin, shared by every point mapped to it.
     */
    final static class Cell {
        MultiPolygon polygon;
        Point center;

        Cell(MultiPolygon polygon, Point center) {
            this.polygon = polygon;
            this.center = center;
        }
    }

    /**
     * The three arrays are filled in one pass over the map, so they stay parallel. Their order is
     * the HashMap iteration order, which follows no sorting.
     */
    private DataSet buildCellTable(String geometryColumnName, HashMap<String, Cell> binCells) throws DataSetException {
        MultiPolygon[] finPolygons = new MultiPolygon[binCells.size()];
        Point[] finCenters = new Point[binCells.size()];
        String[] finBinIds = new String[binCells.size()];

        int i = 0;
        for (Map.Entry<String, Cell> entry : binCells.entrySet()) {
            finBinIds[i] = entry.getKey();
            finPolygons[i] = entry.getValue().polygon;
            finCenters[i] = entry.getValue().center;
            i++;
        }

        return new DataSet("BinTable",
                new String[]{"BinId", geometryColumnName, centerPointField},
                new FieldType[]{FieldType.STRING, FieldType.POLYGON, FieldType.POINT},
                "BinId",
                new Object[]{finBinIds, finPolygons, finCenters}
        );
    }

    /**
     * Lays a staggered hexagon grid over the dataset envelope. The spatial index and a contains
     * test then pair each hexagon with every point inside it. Each pair becomes one row, so the
     * shared ids and centerPoints are rebuilt to match the returned polygons. A hexagon holding
     * three points appears three times, and a hexagon with no points is dropped.
     */
    private MultiPolygon[] generateHexGrid() throws DataSetException {
        List<MultiPolygon> finPolys = new ArrayList<>();
        List<Point> finPoints = new ArrayList<>();

        Envelope envelope = dataSet.getEnvelope();

        // rX0 = rX·cos(π/6) equals half the cell width, and rY is simply half the cell height
        // because sin(π/2) is 1.
        double rX = cellWidth / 2 / Math.cos(Math.PI / 6);
        double rY = cellHeight / 2 / Math.sin(Math.PI / 2);

        // Vertex offsets from the center at six angles. With the angle π/6·3, rX1 is close to zero
        // and rY1 equals rY, so that vertex sits at the top.
        double rX0 = rX * Math.cos(Math.PI / 6 * 1);
        double rX1 = rX * Math.cos(Math.PI / 6 * 3);
        double rX2 = rX * Math.cos(2.6179938779914944);
        double rX3 = rX * Math.cos(3.6651914291880923);
        double rX4 = rX * Math.cos(4.71238898038469);
        double rX5 = rX * Math.cos(5.759586531581287);
        double rY0 = rY * Math.sin(Math.PI / 6 * 1);
        double rY1 = rY * Math.sin(Math.PI / 6 * 3);
        double rY2 = rY * Math.sin(2.6179938779914944);
        double rY3 = rY * Math.sin(3.6651914291880923);
        double rY4 = rY * Math.sin(4.71238898038469);
        double rY5 = rY * Math.sin(5.759586531581287);

        // dETOP holds the minimum Y and dEBOTTOM the maximum Y. Both axes are padded by one radius
        // so hexagons around points on the envelope edge are generated.
        double dELEFT = envelope.getMinX();
        double dETOP = envelope.getMinY();
        double dERIGHT = envelope.getMaxX();
        double dEBOTTOM = envelope.getMaxY();
        dELEFT -= rX;
        dETOP -= rY;
        dERIGHT += rX;
        dEBOTTOM += rY;
        double dEWIDTH = dERIGHT - dELEFT;
        double dEHEIGHT = dEBOTTOM - dETOP;

        List<Polygon> polygons = new ArrayList<>();
        List<Point> gridCenters = new ArrayList<>();
        // Columns are one cell width apart and rows three quarters of a cell height apart; odd
        // rows shift half a width. A padded width of 10 with width 3 gives columns 0 to 3, since
        // the loop runs while i is below 3.33.
        for (int i = 0; i < dEWIDTH / cellWidth; i++) {
            for (int j = 0; j < dEHEIGHT / (cellHeight * 0.75); j++) {
                double cellCenterX = dELEFT + i * cellWidth + (j % 2) * cellWidth * 0.5;
                double cellCenterY = dETOP + j * cellHeight * 0.75;

                Coordinate[] coords = {
                        new Coordinate(cellCenterX + rX0, cellCenterY + rY0),
                        new Coordinate(cellCenterX + rX1, cellCenterY + rY1),
                        new Coordinate(cellCenterX + rX2, cellCenterY + rY2),
                        new Coordinate(cellCenterX + rX3, cellCenterY + rY3),
                        new Coordinate(cellCenterX + rX4, cellCenterY + rY4),
                        new Coordinate(cellCenterX + rX5, cellCenterY + rY5),
                        new Coordinate(cellCenterX + rX0, cellCenterY + rY0)
                };
                Polygon polygon = GeometryFactoryHolder.geometryFactory.createPolygon(coords);
                polygons.add(polygon);
                Point centerPoint = GeometryFactoryHolder.geometryFactory.createPoint(new Coordinate(cellCenterX, cellCenterY));
                gridCenters.add(centerPoint);
            }
        }

        List<String> finIds = new ArrayList<>();

        for (int i = 0; i < polygons.size(); i++) {
            Polygon polygon = polygons.get(i);
            Point polygonCenter = gridCenters.get(i);
            // The index query narrows candidates to points whose entries hit the hexagon's
            // bounding box, before the exact contains test.
            Iterator<Integer> it = dataSet.queryIndex(polygon.getEnvelopeInternal()).iterator();
            while (it.hasNext()) {
                int index = it.next().intValue();
                try {
                    // JTS contains excludes the boundary, so a point lying exactly on a hexagon
                    // edge matches neither neighbor and gets no row.
                    if (polygon.contains(dataSet.getGeometries()[index])) {
                        finIds.add(dataSet.getIndexValues()[index]);
                        finPolys.add(GeometryFactoryHolder.geometryFactory.createMultiPolygon(new Polygon[]{polygon}));
                        finPoints.add(polygonCenter);
                    }
                } catch (DataSetException e) {
                    LOGGER.error(e);
                }
            }
        }

        // Must run before buildCellsResult, which reads these fields as the id and center columns.
        ids = finIds.toArray(new String[finIds.size()]);
        centerPoints = finPoints.toArray(new Point[finPoints.size()]);
        return finPolys.toArray(new MultiPolygon[finPolys.size()]);
    }

    @Override
    public final OperationResult buildResult() throws ServerException {
        // chooseName picks the polygon column name; the empty arrays give a result table with the
        // column layout but no rows.
        final String baseName = gridName(cellWidth, cellHeight, rectangular);
        final String polygonColumnName = chooseName(baseName, baseName + "Polygon");
        this.ids = new String[]{};
        this.centerPoints = new Point[]{};
        OperationResult result = buildCellsResult(polygonColumnName, new MultiPolygon[]{});

        if (scriptMode) {
            // Keeps the part after the first dot; without a dot indexOf returns -1 and the whole
            // name is kept.
            String idField = this.idField.substring(this.idField.indexOf('.') + 1);
            String script;
            if (yColumn != null) {
                if (rectangular) {
                    // get from XY columns
                    script = String.format(Locale.US, "[GridTempTable]:\n" +
                                    "Load\n" +
                                    "  [%2$s],\n" +
                                    "  Floor([%3$s]/%5$s) * %5$s as x,\n" +
                                    "  Floor([%4$s]/%6$s) * %6$s as y\n" +
                                    "resident [%1$s]\n",
                            tableName, idField, xColumn, yColumn, formatNumber(cellWidth), formatNumber(cellHeight));
                    String geometryColumnName = gridName(cellWidth, cellHeight, true);
                    script += buildRectScript(idField, cellWidth, cellHeight, geometryColumnName);
                    script += buildTagScript(idField, geometryColumnName);
                } else {
                    // get from XY columns
                    String geometryColumnName = gridName(cellWidth, cellHeight, false);
                    // These radii scale x and y separately, so the script's hexagon grid follows
                    // the cell width-height ratio.
                    double xRadius = cellWidth / (2 * Math.cos(Math.PI / 6));
                    double yRadius = cellHeight / (2 * Math.cos(Math.PI / 6));
                    // qq and rr are fractional axial hexagon coordinates; %f writes each radius
                    // with six decimals.
                    script = String.format(Locale.US, "[HexTemp1]:\n" +
                                    "Load\n" +
                                    "  %2$s,\n" +
                                    "  sqrt(3)/3 * %3$s/%5$f - 1/3 * %4$s/%6$f as qq,\n" +
                                    "  2/3 * %4$s/%6$f as rr\n" +
                                    "Resident '%1$s'\n",
                            tableName, idField, xColumn, yColumn, xRadius, yRadius);
                    script += buildHexScript(idField, xRadius, yRadius, geometryColumnName);
                    script += buildTagScript(idField, geometryColumnName);
                }
            } else {
                // get from geometry column
                if (rectangular) {
                    String geometryColumnName = gridName(cellWidth, cellHeight, true);
                    // Geometry text has the form "[x,y]": TextBetween takes what lies between the
                    // brackets, and subfield picks the first or second comma-separated part as x
                    // or y.
                    script = String.format(Locale.US, "[GridTempTable]:\n" +
                                    "Load\n" +
                                    "  [%2$s],\n" +
                                    "  Floor(subfield(TextBetween([%3$s], '[', ']'), ',' ,1)/%4$s) * %4$s as x,\n" +
                                    "  Floor(subfield(TextBetween([%3$s], '[', ']'), ',' ,2)/%5$s) * %5$s as y\n" +
                                    "resident [%1$s]\n",
                            tableName, idField, sourceName, formatNumber(cellWidth), formatNumber(cellHeight));
                    script += buildRectScript(idField, cellWidth, cellHeight, geometryColumnName);
                    script += buildTagScript(idField, geometryColumnName);
                } else {
                    String geometryColumnName = gridName(cellWidth, cellHeight, false);
                    double xRadius = cellWidth / (2 * Math.cos(Math.PI / 6));
                    double yRadius = cellHeight / (2 * Math.cos(Math.PI / 6));
                    script = String.format(Locale.US, "[HexTemp1]:\n" +
                                    "Load\n" +
                                    "  %2$s,\n" +
                                    "  sqrt(3)/3 * subfield(TextBetween(%3$s, '[', ']'), ',' ,1)/%4$f - 1/3 * subfield(TextBetween(%3$s, '[', ']'), ',' ,2)/%5$f as qq,\n" +
                                    "  2/3 * subfield(TextBetween(%3$s, '[', ']'), ',' ,2)/%5$f as rr\n" +
                                    "Resident '%1$s'\n",
                            tableName, idField, sourceName, xRadius, yRadius);
                    script += buildHexScript(idField, xRadius, yRadius, geometryColumnName);
                    script += buildTagScript(idField, geometryColumnName);
                }
            }
            // Attached with REPLACE mode to the otherwise empty result.
            result.addScript(script, OperationResult.ScriptMode.REPLACE);
        }

        return result;
    }

    /**
     * Turns each snapped corner (x, y) into polygon text with five corners, the first repeated to
     * close it, plus a center at half a cell width and height. Argument positions: 2 and 3 are
     * width and height, 4 and 5 their halves, 6 the column name. The temporary table is dropped at
     * the end.
     */
    private static String buildRectScript(String idField, double cellWidth, double cellHeight, String geometryColumnName) {
        return String.format(Locale.US, ";\n" +
                        "\n" +
                        "[%6$sGridTable]:\n" +
                        "Load\n" +
                        "  [%1$s],\n" +
                        "  '[[[[' & Num(x,'########','.') & ',' & Num(y,'########','.') & '],['\n" +
                        "    & Num(x,'########','.') & ',' & Num(y+%3$s,'########','.') & '],['\n" +
                        "    & Num(x+%2$s,'########','.') & ',' & Num(y+%3$s,'########','.') & '],['\n" +
                        "    & Num(x+%2$s,'########','.') & ',' & Num(y,'########','.') & '],['\n" +
                        "    & Num(x,'########','.') & ',' & Num(y,'########','.') & ']]]]' as %6$s,\n" +
                        "    '[' & Num(x+%4$s,'########','.') & ',' & Num(y+%5$s,'########','.') & ']' as %6$s_CenterPoint\n" +
                        "resident [GridTempTable]\n" +
                        ";\n" +
                        "\n" +
                        "drop tables GridTempTable;\n",
                idField, formatNumber(cellWidth), formatNumber(cellHeight), formatNumber(cellWidth / 2), formatNumber(cellHeight / 2), geometryColumnName);
    }

    /**
     * Emits a chain of script tables, each dropping its predecessor once loaded. First ss = -qq -
     * rr gives cube coordinates, each of which is then rounded. The rounded cell is converted back
     * to a center (lon, lat) using the radii, and six vertex offsets are added around that center.
     * Arguments 5 to 10 are the x offsets and 11 to 16 the y offsets.
     */
    private static String buildHexScript(String idField, double xRadius, double yRadius, String geometryColumnName) {
        double rX0 = xRadius * Math.cos(Math.PI / 6 * 1);
        double rX1 = xRadius * Math.cos(Math.PI / 6 * 3);
        double rX2 = xRadius * Math.cos(2.6179938779914944);
        double rX3 = xRadius * Math.cos(3.6651914291880923);
        double rX4 = xRadius * Math.cos(4.71238898038469);
        double rX5 = xRadius * Math.cos(5.759586531581287);

        double rY0 = yRadius * Math.sin(Math.PI / 6 * 1);
        double rY1 = yRadius * Math.sin(Math.PI / 6 * 3);
        double rY2 = yRadius * Math.sin(2.6179938779914944);
        double rY3 = yRadius * Math.sin(3.6651914291880923);
        double rY4 = yRadius * Math.sin(4.71238898038469);
        double rY5 = yRadius * Math.sin(5.759586531581287);

        // In HexRoundTable3 the coordinate with the largest rounding error is rebuilt from the
        // other two rounded ones, so rq + rr + rs stays zero.
        return String.format(Locale.US, ";\n" +
                        "\n" +
                        "[HexRoundTable1]:\n" +
                        "Load\n" +
                        "  %1$s,\n" +
                        "  qq,\n" +
                        "  rr,\n" +
                        "  -qq - rr as ss\n" +
                        "Resident [HexTemp1]\n" +
                        ";\n" +
                        "drop table [HexTemp1];\n" +
                        "\n" +
                        "[HexRoundTable2]:\n" +
                        "Load\n" +
                        "  %1$s,\n" +
                        "  qq,\n" +
                        "  rr,\n" +
                        "  ss,\n" +
                        "  fabs(Round(qq) - qq) as qDiff,\n" +
                        "  fabs(Round(rr) - rr) as rDiff,\n" +
                        "  fabs(Round(ss) - ss) as sDiff\n" +
                        "Resident [HexRoundTable1]\n" +
                        ";\n" +
                        "drop table [HexRoundTable1];\n" +
                        "\n" +
                        "[HexRoundTable3]:\n" +
                        "Load\n" +
                        "  %1$s,\n" +
                        "  If(qDiff > rDiff and qDiff > sDiff, -Round(rr) - Round(ss), Round(qq)) as rq,\n" +
                        "  If(rDiff > sDiff and (qDiff <= rDiff or qDiff <= sDiff), -Round(qq) - Round(ss), Round(rr)) as rr,\n" +
                        "  If((qDiff <= rDiff or qDiff <= sDiff) and (rDiff <= sDiff), -Round(qq) - Round(rr), Round(ss)) as rs\n" +
                        "Resident [HexRoundTable2]\n" +
                        ";\n" +
                        "drop table [HexRoundTable2];\n" +
                        "\n" +
                        "[HexToCoordTable]:\n" +
                        "Load\n" +
                        "  %1$s,\n" +
                        "  (sqrt(3) * rq + sqrt(3)/2 * rr) * %3$f as lon,\n" +
                        "  (3/2 * rr) * %4$f as lat\n" +
                        "Resident [HexRoundTable3]\n" +
                        ";\n" +
                        "drop table [HexRoundTable3];\n" +
                        "\n" +
                        "[%2$sGridTable]:\n" +
                        "Load\n" +
                        "  %1$s,\n" +
                        "  '[[[['\n" +
                        "    & Num(lon + %5$f,'########','.') & ',' & Num(lat + %11$f,'########','.') & '],['\n" +
                        "    & Num(lon + %6$f,'########','.') & ',' & Num(lat + %12$f,'########','.') & '],['\n" +
                        "    & Num(lon + %7$f,'########','.') & ',' & Num(lat + %13$f,'########','.') & '],['\n" +
                        "    & Num(lon + %8$f,'########','.') & ',' & Num(lat + %14$f,'########','.') & '],['\n" +
                        "    & Num(lon + %9$f,'########','.') & ',' & Num(lat + %15$f,'########','.') & '],['\n" +
                        "    & Num(lon + %10$f,'########','.') & ',' & Num(lat + %16$f,'########','.') & '],['\n" +
                        "    & Num(lon + %5$f,'########','.') & ',' & Num(lat + %11$f,'########','.')\n" +
                        "    & ']]]]' as %2$s,\n" +
                        "    '[' & Num(lon,'########','.') & ',' & Num(lat,'########','.') & ']' as %2$s_CenterPoint\n" +
                        "Resident [HexToCoordTable]\n" +
                        ";\n" +
                        "drop table [HexToCoordTable];\n",
                idField, geometryColumnName, xRadius, yRadius, rX0, rX1, rX2, rX3, rX4, rX5, rY0, rY1, rY2, rY3, rY4, rY5);
    }

    /**
     * Tags the polygon column and its _CenterPoint column so they are read as geometry.
     */
    private static String buildTagScript(String idField, String geometryColumnName) {
        return String.format(Locale.US, "" +
                        "tag field [%2$s] with '$geopolygon';\n" +
                        "tag field [%2$s_CenterPoint] with '$geopoint';\n",
                idField, geometryColumnName);
    }

}
