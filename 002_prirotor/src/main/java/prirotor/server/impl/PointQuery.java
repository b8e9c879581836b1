/*
 * Looks up point records in a database table, either by an item id or by distance from a
 * coordinate, and turns each row into an AddressItem with typeCode 10000, its location and any
 * configured custom attributes. The constructor reads the CustomAttribute config nodes into
 * attribute names and a comma-prefixed list of their source columns, which is passed to every
 * statement so attribute values come back after the fixed columns. useGridIndex chooses between
 * statements 16/17 and 18/19. queryNearby searches grid cells in growing circles and keeps the
 * closest results.
 */
package prirotor.server.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.IntArray;
import prirotor.RaveException;
import prirotor.misc.ConfigNode;

public final class PointQuery {

    private final @NonNull ConnectionPool database;
    private final @NonNull String tableName = "points", crs;
    private final @NonNull GridParameters grid;
    private final boolean useGridIndex;

    private final @NonNull String extraColumns;
    private final @NonNull String[] customAttributes;

    public PointQuery(@NonNull ConfigNode config, @NonNull ConnectionPool database,
        int bitScale, boolean useGridIndex) throws ConfigException2
    {
        this.database = database;
        this.crs = config.getValue("crs", "EPSG:4326");
        this.useGridIndex = useGridIndex;
        String attrNodeName = "CustomAttribute";
        ConfigNode[] inputs = config.getSubNodes(attrNodeName);
        this.customAttributes = new String[inputs.length];
        String extraColumnList = "";
        for (int i = 0; i < inputs.length; i++) {
            ConfigNode attr = inputs[i];
            String attrName = attr.getValue("name");
            customAttributes[i] = attrName;
            // The source column defaults to the attribute name. Example: attributes phone (no
            // column) and hours (column open_hours) give extraColumns ",phone,open_hours" and
            // customAttributes {phone, hours}; with no attributes the list is empty.
            String sourceName = attr.getValue("column", attrName);
            extraColumnList += ',' + sourceName;
        }
        extraColumns = extraColumnList;

        this.grid = new GridParameters(bitScale);
    }

    /**
     * Appends to matches every row of the partition whose title scores above the partial weight
     * against queryKey, and returns true when any row's title scored exactly 1.0. Result columns
     * are title, two coordinates, then the custom attributes.
     */
    boolean queryByItemId(@NonNull String queryKey, @NonNull String nodeId, int typeCode,
        @NonNull GeoPartition part, @NonNull SearchParams params,
        @NonNull ArrayList<AddressItem> matches) throws RaveException
    {
        boolean isPerfectMatch = false;
        int statementId = useGridIndex ? 16 : 18;
        PreparedStatement stmt = database.prepareCachedStatement(statementId, tableName,
            part.name, extraColumns);
        try {
            stmt.setInt(1, typeCode);
            stmt.setString(2, nodeId);
            ResultSet rs = stmt.executeQuery();
            try {
                int counter = 0;
                while (rs.next()) {
                    // The 1000th row throws GeocodeException, so at most 999 rows are examined;
                    // items already appended stay in matches.
                    if (++counter >= 1000) {
                        throw new GeocodeException(tableName);
                    }
                    String title = rs.getString(1);
                    float similarity = RankCalculator.computeSimilarity(title, queryKey, params);
                    if (similarity == 1.0f) {
                        isPerfectMatch = true;
                    }
                    if (similarity > params.getPartialWeight()) {
                        AddressItem item = new AddressItem(0, title, null, typeCode, similarity,
                            (short) 16383);
                        item.partition = part;
                        item.typeCode = (short) 10000;
                        item.setLocation(rs.getDouble(2), rs.getDouble(3), params);
                        // Attribute values start at result column 4, right after title and
                        // coordinates, in the order of customAttributes.
                        readAttributes(item, rs, 4);
                        matches.add(item);
                    }
                }
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            throw new RaveException("Failed to execute query: POINTS_BY_ITEM_ID"
                + " (" + e.getMessage() + ")");
        } finally {
            database.release(stmt);
        }
        return isPerfectMatch;
    }

    /**
     * Reads one string per custom attribute from consecutive columns starting at col, so the
     * statement must list the extra columns after the fixed ones and in the same order.
     */
    private void readAttributes(@NonNull AddressItem item, @NonNull ResultSet rs, int col) throws SQLException {
        String[] attrValues = new String[customAttributes.length];
        for (int n = 0; n < customAttributes.length; n++) {
            attrValues[n] = rs.getString(col + n);
        }
        item.labels = new StringArrayPair(customAttributes, attrValues);
    }

    /**
     * Appends the points within nMaxDist of (xCoord, yCoord), at most nMaxResults new ones, scored
     * by closeness; then sorts the whole list and cuts it to nMaxResults entries, which can also
     * drop items that were there before the call.
     */
    public final void queryNearby(double xCoord, double yCoord, int nMaxDist,
        int nMaxResults, @NonNull GeoPartition partition, @NonNull SearchParams params,
        @NonNull ArrayList<AddressItem> matches) throws RaveException
    {
        // The radius grows as 20, 140, 380, ... by doubling plus 100, clamped to nMaxDist, until
        // enough results are found or nMaxDist itself has been searched.
        int nMinRange = 20; // starting radius
        // Items from this index on belong to the current call; each wider pass discards them and
        // fetches again.
        int matchesBefore = matches.size();

        // Scale applied to every x difference before it is measured in meters; it depends only on
        // yCoord, so it is computed once.
        double longitudeScale = grid.units.latitudeCosine(yCoord);

        // Example with nMaxDist 300: passes use radii 20, 140 and 300 (380 clamped), and the loop
        // stops after the 300 pass even if too few results were found. With nMaxDist or
        // nMaxResults 0 or less no pass runs, and only the final sort and cut happen.
        for (int nRadius = Math.min(nMinRange, nMaxDist), nSearched = 0; matches.size() - matchesBefore < nMaxResults && nSearched < nMaxDist; nSearched = nRadius, nRadius = Math.min((nRadius << 1) + 100, nMaxDist)) {
            // Compute the radius in all four directions
            double fMaxRangeLat = grid.units.metersToUnit((double)nRadius,
                grid.units.unitIndex);
            // Dividing by the same factor that later scales x differences widens the east-west
            // reach so the box still spans the whole circle.
            double fMaxRangeLong = fMaxRangeLat / grid.units.latitudeCosine(yCoord);

            // Find the grid bounding box of the current location
            int minX = GridParameters.floorToInt((xCoord - fMaxRangeLong) / grid.rangeX * 32768.0);
            int minY = GridParameters.floorToInt((yCoord - fMaxRangeLat) / grid.rangeY * 32768.0);
            int centerX = GridParameters.floorToInt(xCoord / grid.rangeX * 32768.0);
            int centerY = GridParameters.floorToInt(yCoord / grid.rangeY * 32768.0);
            int maxX = GridParameters.floorToInt((xCoord + fMaxRangeLong) / grid.rangeX * 32768.0);
            int maxY = GridParameters.floorToInt((yCoord + fMaxRangeLat) / grid.rangeY * 32768.0);

            // Find the grid that in the circle with the given radius and collect it into an Integer array
            IntArray relevantGridList = new IntArray();
            double minDist2 = (double)nRadius * (double)nRadius;
            for (int posY = minY; posY <= maxY; posY++) {
                for (int posX = minX; posX <= maxX; posX++) {
                    double dx = 0;
                    if (posX != centerX) {
                        // a cell lying before the center is measured from its far x edge
                        double rectMinX = (double)posX * grid.scaleX;
                        double rectMaxX = rectMinX + grid.scaleX / 2;
                        if (rectMaxX < xCoord) {
                            rectMinX += grid.scaleX;
                        }
                        dx = grid.units.unitToMeters((xCoord - rectMinX) * longitudeScale,
                            grid.units.unitIndex);
                    }
                    double dy = 0;
                    if (posY != centerY) {
                        // a cell lying before the center is measured from its far y edge
                        double rectMinY = (double)posY * grid.scaleY;
                        double rectMaxY = rectMinY + grid.scaleY / 2;
                        if (rectMaxY < yCoord) {
                            rectMinY += grid.scaleY;
                        }
                        dy = grid.units.unitToMeters((yCoord - rectMinY), grid.units.unitIndex);
                    }
                    // Keeps cells whose measured offset lies within the radius; the cell holding
                    // the point itself gets zero offsets on both axes.
                    if (dx * dx + dy * dy <= minDist2) {
                        // Add the grid on the map
                        int grid = (posX << 16) | (posY & 0xFFFF);
                        relevantGridList.add(grid);
                    }
                }
            }
            if (relevantGridList.size() == 0) { // this happens if radius is small
                int posX = GridParameters.floorToInt(xCoord / grid.rangeX * 32768.0);
                int posY = GridParameters.floorToInt(yCoord / grid.rangeY * 32768.0);
                int grid = (posX << 16) | (posY & 0xFFFF);
                relevantGridList.add(grid);
            }

            // prepare GId list
            StringBuilder gridListBuilder = new StringBuilder();
            // The cell ids are joined with commas, such as "262143,262144", and handed to
            // prepareStatement as text along with the table, partition and extra columns.
            gridListBuilder.append(relevantGridList.get(0));
            for (int i = 1; i < relevantGridList.size(); i++) {
                gridListBuilder.append(',');
                gridListBuilder.append(relevantGridList.get(i));
            }
            PreparedStatement stmt = null;
            // The connection is acquired outside the try; the finally hands back the statement
            // when one was prepared and otherwise the bare connection, so a failed prepare still
            // releases it.
            ConnectionPool.PooledConnection connection = database.acquire();
            try {
                int statementId = useGridIndex ? 17 : 19;
                stmt = connection.prepareStatement(statementId, gridListBuilder.toString(),
                    tableName, partition.name, extraColumns);
                // Drops the previous pass's items now, since this wider pass returns those points
                // again.
                truncate(matches, matchesBefore);
                ResultSet rs = stmt.executeQuery();
                int counter = 0;
                while (rs.next()) {
                    double longitude = rs.getDouble(3);
                    double latitude = rs.getDouble(4);
                    double dy = grid.units.toMeters(latitude - yCoord);
                    double dx = grid.units.toMeters(longitude - xCoord) * longitudeScale;
                    double distance2 = dx * dx + dy * dy;
                    // The cell test is coarse, so each row is checked against the exact radius,
                    // and rows outside it are skipped before they count toward the limit.
                    if (distance2 > minDist2) {
                        continue;
                    }
                    // Only rows inside the radius are counted; the 8000th of them throws
                    // GeocodeException.
                    if (++counter >= 8000) {
                        throw new GeocodeException(tableName);
                    }
                    int typeCode = rs.getInt(1);
                    String title = rs.getString(2);
                    // Score is the inverse distance: a distance of 100 gives about 0.01, and the
                    // tiny added term turns a zero distance into about 1,000,000 instead of a
                    // division by zero.
                    float fScore = 1.0f / ((float) Math.sqrt(distance2) + 0.000001f);
                    AddressItem item = new AddressItem(0, title, null, typeCode,
                        fScore, (short) 16383);
                    item.partition = partition;
                    item.typeCode = (short) 10000;
                    item.setLocation(longitude, latitude, params);
                    item.setBaseScore(fScore);
                    // Attributes start at result column 5, after type code, title, longitude and
                    // latitude.
                    readAttributes(item, rs, 5);
                    matches.add(item);
                }
            } catch (SQLException e) {
                throw new RaveException("Failed to execute query: POINTS_BY_SPATIAL_INDEX"
                    + " (" + e.getMessage() + ")");
            } finally {
                if (stmt != null) {
                    database.closeAndRelease(stmt);
                } else {
                    database.releaseConnection(connection.connection);
                }
            }
        }
        // Sorts by AddressItem's own ordering across the whole list, not only this call's items.
        Collections.sort(matches);
        truncate(matches, nMaxResults);
    }

    /**
     * Removes trailing items until at most length remain; a length of 0 or less empties the list.
     */
    private static void truncate(@NonNull ArrayList<AddressItem> list, int length) {
        while (list.size() > length) {
            list.remove(list.size() - 1);
        }
    }
}
